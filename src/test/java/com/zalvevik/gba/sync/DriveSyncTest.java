/*
 * Exercises sync end to end in one process. SyncServiceClient requests reach SyncClientService
 * through the binder Robolectric hands out, and DriveSyncAdapter.onPerformSync is called directly,
 * as the system would, against the in-process Drive client. Results are read from the status
 * messages a listener messenger collects, the sync preferences, the ContentResolver sync flags,
 * the local sync and backup folders, the deletions table and the Drive folder's MD5s. setUp resets
 * the adapter singleton, registers two accounts, binds the service, registers the listener with
 * request 4 and trashes files left in the Drive root, since that store lives as long as the
 * process.
 */
package com.zalvevik.gba.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.google.api.client.http.FileContent;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.zalvevik.gba.AppFolders;
import com.zalvevik.gba.settings.SyncStatusDialogActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SyncServiceClient to SyncClientService, SyncService's adapter against the Drive stand-in, and
 * the status dialog; Robolectric does the system's part.
 */
@RunWith(RobolectricTestRunner.class)
public class DriveSyncTest {
    /**
     * Must equal the authority the client enables, or the ContentResolver flag checks read another
     * authority.
     */
    private static final String AUTHORITY = "com.zalvevik.sync.provider";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Account account = new Account("player@example.com", "com.google");
    private final Account other = new Account("other@example.com", "com.google");
    /**
     * Copies of each status the listener got, in arrival order; sync clears it before each run.
     */
    private final List<Message> statuses = new ArrayList<>();
    private final Messenger listener = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            // A copy is needed because the looper recycles the original once handleMessage
            // returns.
            statuses.add(Message.obtain(message));
        }
    });
    private Messenger service;
    private SyncServiceClient client;
    private Drive drive;

    @Before
    public void setUp() throws Exception {
        // The adapter is a singleton holding the first test's Context
        Field instance = DriveSyncAdapter.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // With the field null, the next getInstance builds a fresh adapter on this test's
        // application.
        instance.set(null, null);

        shadowOf(AccountManager.get(app)).addAccount(account);
        // The second account lets tests check that only the requested account is enabled and that
        // another account's sync does nothing.
        shadowOf(AccountManager.get(app)).addAccount(other);

        // The system binds SyncClientService for its clients
        IBinder binder = Robolectric.setupService(SyncClientService.class).onBind(null);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SyncClientService.class), binder);
        service = new Messenger(binder);
        client = new SyncServiceClient(app);
        // Request 4 registers the listener; send idles so it is in place before the test body
        // runs.
        send(4);

        // The Drive stand-in outlives a test: trash what earlier tests left in its root
        drive = new Drive.Builder(null, null, DriveSyncAdapter.getCredential(app).setSelectedAccount(account)).setApplicationName("test").build();
        // Trashed files stay in the store but no longer match trashed=false, so each test starts
        // with an empty root listing.
        for (com.google.api.services.drive.model.File file : drive.files().list().setQ("'root' in parents and trashed=false").execute().getFiles()) {
            drive.files().update(file.getId(), new com.google.api.services.drive.model.File().setTrashed(true)).execute();
        }
    }

    /**
     * Request 4 adds the listener messenger to SyncClientService and 5 removes it.
     */
    private void send(int what) throws Exception {
        Message message = Message.obtain(null, what);
        message.replyTo = listener;
        service.send(message);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences preferences() {
        return app.getSharedPreferences("sync", Context.MODE_PRIVATE);
    }

    /** Runs a sync as the system does; gives the result that the listener got, or -1. */
    private int sync(Account account, Bundle extras) {
        IBinder binder = Robolectric.setupService(SyncService.class).onBind(null);
        DriveSyncAdapter adapter = DriveSyncAdapter.getInstance(app);
        // The service must hand the system the singleton adapter's binder, the one these tests
        // drive directly.
        assertSame(adapter.getSyncAdapterBinder(), binder);
        statuses.clear();
        // Runs on the test thread; the statuses it sends wait on the main looper until idle().
        adapter.onPerformSync(account, extras, AUTHORITY, null, new SyncResult());
        idle();
        // For example, statuses started, uploading and finished with arg1 0 give 0; no statuses at
        // all, as after request 5 or for an account that is not enabled, give -1.
        return statuses.isEmpty() ? -1 : statuses.get(statuses.size() - 1).arg1;
    }

    private int enableAndSync() {
        // Idle runs the bind and the enable request before the sync starts.
        client.requestSync(account.name);
        idle();
        return sync(account, new Bundle());
    }

    private static File local(String name) {
        return new File(AppFolders.getSyncFolder(), name);
    }

    private static File write(File file, String text, long modified) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // The conflict tests compare these times, so a failed set must stop the test.
        assertTrue(file.setLastModified(modified));
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Writes a file into the synced Drive folder, as another device would. */
    private com.google.api.services.drive.model.File putRemote(String fileId, String name, String text, long modified) throws Exception {
        // Content goes through a temporary file because FileContent reads from a file; the same
        // time is set as the Drive modifiedTime.
        File content = write(File.createTempFile("remote", null), text, modified);
        com.google.api.services.drive.model.File metadata = new com.google.api.services.drive.model.File().setName(name).setModifiedTime(new DateTime(modified));
        // A null ID creates the file in the synced folder, whose ID a sync must first have saved
        // in the preferences; otherwise the given file's name, time and content are replaced.
        if (fileId == null) {
            return drive.files().create(metadata.setParents(Arrays.asList(preferences().getString("folderId", null))),
                    new FileContent(null, content)).execute();
        }
        return drive.files().update(fileId, metadata, new FileContent(null, content)).execute();
    }

    /** The synced Drive folder's files by name. */
    private Map<String, com.google.api.services.drive.model.File> remoteFiles() throws Exception {
        Map<String, com.google.api.services.drive.model.File> files = new HashMap<>();
        String query = "'" + preferences().getString("folderId", null) + "' in parents and trashed=false";
        for (com.google.api.services.drive.model.File file : drive.files().list().setQ(query).execute().getFiles()) {
            // Two files with one name would keep only the last listed.
            files.put(file.getName(), file);
        }
        return files;
    }

    /** The synced Drive folder's files: name to MD5. */
    private Map<String, String> remote() throws Exception {
        Map<String, String> files = new HashMap<>();
        for (com.google.api.services.drive.model.File file : remoteFiles().values()) {
            files.put(file.getName(), file.getMd5Checksum());
        }
        return files;
    }

    private Map<String, String> md5s(String... names) throws Exception {
        Map<String, String> files = new HashMap<>();
        for (String name : names) {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(local(name).toPath()));
            // %032x keeps leading zeros so the hex matches Drive's 32-digit md5Checksum;
            // BigInteger(1, ...) reads the digest as positive.
            files.put(name, String.format("%032x", new BigInteger(1, md5)));
        }
        return files;
    }

    @Test
    public void requestSyncEnablesOnlyThatAccount() {
        // Both requests come before the service binds: the later one wins
        client.requestCancel();
        client.requestSync(other.name);
        idle();
        assertEquals(1, ContentResolver.getIsSyncable(other, AUTHORITY));
        // A request after unbinding binds again
        client.unbindSyncService();
        // Counted after unbinding, so the next request must add exactly one connection.
        int bindings = shadowOf(app).getBoundServiceConnections().size();
        client.requestSync(account.name);
        idle();
        assertEquals(bindings + 1, shadowOf(app).getBoundServiceConnections().size());

        assertEquals(account.name, preferences().getString("account", null));
        assertTrue(ContentResolver.getMasterSyncAutomatically());
        assertEquals(1, ContentResolver.getIsSyncable(account, AUTHORITY));
        assertTrue(ContentResolver.getSyncAutomatically(account, AUTHORITY));
        // Enabling account turns off other, which was enabled earlier: only one account syncs at a
        // time.
        assertEquals(0, ContentResolver.getIsSyncable(other, AUTHORITY));
        assertFalse(ContentResolver.getSyncAutomatically(other, AUTHORITY));
    }

    @Test
    public void requestCancelDisablesSyncAndDropsItsState() {
        // A first full sync succeeds and records a change position for the next one.
        assertEquals(0, enableAndSync());
        assertTrue(preferences().contains("changesPageToken"));

        client.requestCancel();
        idle();

        assertFalse(preferences().contains("account"));
        assertFalse(preferences().contains("changesPageToken"));
        assertEquals(0, ContentResolver.getIsSyncable(account, AUTHORITY));
        assertFalse(ContentResolver.getSyncAutomatically(account, AUTHORITY));
    }

    @Test
    public void listenersGetTheStatusUntilRemoved() throws Exception {
        write(local("a.sav"), "A", 1_000_000_000_000L);
        assertEquals(0, enableAndSync());

        // Worked through: started (1), then uploading a.sav (3) with the name in its data, then
        // finished (0).
        assertEquals(3, statuses.size());
        assertEquals(1, statuses.get(0).what);
        assertEquals(3, statuses.get(1).what);
        assertEquals("a.sav", statuses.get(1).getData().getString("file"));
        assertEquals(0, statuses.get(2).what);

        send(5);
        // After request 5 the sync still runs but no listener hears it, so sync gives -1.
        assertEquals(-1, sync(account, new Bundle()));
    }

    @Test
    public void firstFullSyncGoesBothWays() throws Exception {
        Bundle uploadOnly = new Bundle();
        // SYNC_EXTRAS_UPLOAD marks a sync that only uploads.
        uploadOnly.putBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, true);
        client.requestSync(account.name);
        idle();
        assertEquals(0, sync(account, uploadOnly));
        // An upload-only sync creates the folder but takes no change position
        assertFalse(preferences().contains("changesPageToken"));

        // The folder exists from the upload-only sync, so putRemote can create a file in it; the
        // next full sync must download remote.sav and upload local.sav.
        putRemote(null, "remote.sav", "from Drive", 1_000_000_000_000L);
        write(local("local.sav"), "from here", 1_000_000_000_000L);
        assertEquals(0, sync(account, new Bundle()));

        assertEquals("from Drive", read(local("remote.sav")));
        assertEquals(md5s("remote.sav", "local.sav"), remote());
        assertTrue(preferences().contains("changesPageToken"));
    }

    @Test
    public void incrementalSyncAppliesRemoteChanges() throws Exception {
        // An hour back, so the Drive edit stamped a minute ahead is newer than the local copy.
        long time = System.currentTimeMillis() - 3_600_000;
        write(local("changed.sav"), "old", time);
        write(local("renamed.sav"), "kept", time);
        write(local("trashed.sav"), "gone", time);
        assertEquals(0, enableAndSync());
        Map<String, com.google.api.services.drive.model.File> files = remoteFiles();

        putRemote(files.get("changed.sav").getId(), "changed.sav", "new", System.currentTimeMillis() + 60_000);
        drive.files().update(files.get("renamed.sav").getId(), new com.google.api.services.drive.model.File().setName("moved.sav")).execute();
        drive.files().update(files.get("trashed.sav").getId(), new com.google.api.services.drive.model.File().setTrashed(true)).execute();
        // Read before the sync, because the backup is named after the local file's modified time:
        // trashed.sav.<time>.
        long trashedTime = local("trashed.sav").lastModified();
        write(local("new.sav"), "new here", time);
        Bundle downloadOnly = new Bundle();
        // With downloadOnly the sync applies the Drive changes but leaves new.sav unsent; the next
        // full sync uploads it.
        downloadOnly.putBoolean("downloadOnly", true);
        assertEquals(0, sync(account, downloadOnly));

        assertEquals("new", read(local("changed.sav")));
        assertFalse(local("renamed.sav").exists());
        assertEquals("kept", read(local("moved.sav")));
        assertFalse(local("trashed.sav").exists());
        // A file trashed on Drive moves the local copy into the backup folder instead of deleting
        // it.
        assertEquals("gone", read(new File(AppFolders.getBackupFolder(), "trashed.sav." + trashedTime)));
        assertFalse(remote().containsKey("new.sav"));

        assertEquals(0, sync(account, new Bundle()));
        assertEquals(md5s("changed.sav", "moved.sav", "new.sav"), remote());
    }

    @Test
    public void conflictKeepsTheNewerSideUploadingALocalChangeAndBacksUpAnOverwrittenFile() throws Exception {
        write(local("drive-newer.sav"), "base", 1_000_000_000_000L);
        write(local("local-newer.sav"), "base", 1_000_000_000_000L);
        assertEquals(0, enableAndSync());
        Map<String, com.google.api.services.drive.model.File> files = remoteFiles();

        long now = System.currentTimeMillis();
        // Worked through: drive-newer is edited here at +60 s and on Drive at +120 s, so Drive
        // wins and the local edit is kept as drive-newer.sav.<now+60000>; local-newer has the
        // reverse times, so the local edit is uploaded.
        write(local("drive-newer.sav"), "local edit", now + 60_000);
        putRemote(files.get("drive-newer.sav").getId(), "drive-newer.sav", "drive edit", now + 120_000);
        putRemote(files.get("local-newer.sav").getId(), "local-newer.sav", "drive edit", now + 60_000);
        write(local("local-newer.sav"), "local edit", now + 120_000);
        assertEquals(0, sync(account, new Bundle()));

        assertEquals("drive edit", read(local("drive-newer.sav")));
        assertEquals("local edit", read(new File(AppFolders.getBackupFolder(), "drive-newer.sav." + (now + 60_000))));
        assertEquals("local edit", read(local("local-newer.sav")));
        assertEquals(md5s("drive-newer.sav", "local-newer.sav"), remote());
    }

    @Test
    public void recordedDeletionTrashesTheDriveCopy() throws Exception {
        write(local("deleted.sav"), "A", 1_000_000_000_000L);
        write(local("deleted-both.sav"), "B", 1_000_000_000_000L);
        write(local("kept.sav"), "C", 1_000_000_000_000L);
        assertEquals(0, enableAndSync());

        assertTrue(local("deleted.sav").delete());
        // The client records the deletion so the next sync trashes the Drive copy.
        client.requestDeletion("deleted.sav");
        // Deleted here and trashed on Drive before the next sync
        assertTrue(local("deleted-both.sav").delete());
        client.requestDeletion("deleted-both.sav");
        drive.files().update(remoteFiles().get("deleted-both.sav").getId(), new com.google.api.services.drive.model.File().setTrashed(true)).execute();
        idle();

        assertEquals(0, sync(account, new Bundle()));
        assertEquals(md5s("kept.sav"), remote());
        SQLiteDatabase database = SQLiteDatabase.openDatabase(app.getDatabasePath("sync.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        // An empty deletions table shows that each recorded deletion was cleared, even the one
        // whose Drive copy was already trashed.
        assertEquals(0, DatabaseUtils.queryNumEntries(database, "deletions"));
        database.close();
    }

    @Test
    public void signInFailurePostsANotification() {
        // Not registered with AccountManager, so signing in fails.
        Account unknown = new Account("unknown@example.com", "com.google");
        client.requestSync(unknown.name);
        idle();

        // 4 is the result code for a failed sign-in.
        assertEquals(4, sync(unknown, new Bundle()));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        // Exactly one notification, titled Sync failed, with the account name in its text.
        assertEquals(1, notifications.size());
        assertEquals("Sync failed", notifications.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertTrue(notifications.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString()
                .contains(unknown.name));
    }

    @Test
    public void anotherAccountsSyncIsIgnored() {
        client.requestSync(account.name);
        idle();

        // The adapter is run for other while account is the enabled one, so no status is sent and
        // no folder is created.
        assertEquals(-1, sync(other, new Bundle()));
        assertNull(preferences().getString("folderId", null));
    }

    @Test
    public void statusDialogShowsTheSyncAndFinishesWhenDismissed() throws Exception {
        write(local("a.sav"), "A", 1_000_000_000_000L);
        client.requestSync(account.name);
        idle();
        ActivityController<SyncStatusDialogActivity> controller =
                Robolectric.buildActivity(SyncStatusDialogActivity.class).setup();
        idle();
        // A rotation brings back the one dialog
        controller.recreate();
        idle();
        // Still one fragment after recreate: the restored dialog is reused, not added again.
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().size());
        assertFalse(controller.get().isFinishing());
        // The dialog shown after recreation is the one to watch.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());

        send(5); // only the dialog listens
        DriveSyncAdapter.getInstance(app).onPerformSync(account, new Bundle(), AUTHORITY, null, new SyncResult());
        List<String> shown = new ArrayList<>();
        // Runs main-looper tasks one at a time and records the dialog text after each, so every
        // status is seen, not just the last.
        while (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            shown.add(shadowOf(dialog).getMessage().toString());
        }
        assertArrayEquals(new String[]{"Sync started", "Uploading a.sav", "Sync finished"}, shown.toArray());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Close dismisses the dialog; the fragment tells the activity, which then finishes.
        assertTrue(controller.get().isFinishing());
    }
}
