/*
 * Keeps a local folder and a Drive folder in two-way sync as an Android sync adapter.
 * onPerformSync checks that the account is the one saved in the "sync" preferences and then calls
 * performSync. performSync finds the remote folder, pulls remote state and pushes local work.
 * Pulling is either a full listing (syncFull, listRemoteFiles) or a replay of changes from a saved
 * page token (syncChanges); pushing is done by uploadChanges. The SQLite files table holds the
 * state both sides last agreed on: Drive id, local name, recorded local modification time and
 * server revision. Registered Messengers get progress messages, and the volatile cancelled flag is
 * checked between files.
 */
package com.zalvevik.gba.sync;

import android.accounts.Account;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.zalvevik.gba.AppFolders;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.Change;
import com.google.api.services.drive.model.ChangeList;
import com.google.api.services.drive.model.FileList;
import com.google.common.io.Files;

import gba.app.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class DriveSyncAdapter extends AbstractThreadedSyncAdapter {

    /**
     * Pairs a Drive file id with a local file name; a null id marks a local file that has no
     * remote copy yet, which uploadChanges creates rather than updates.
     */
    private static class FileEntry {
        FileEntry(String fileId, String fileName) {
            this.fileId = fileId;
            this.fileName = fileName;
        }

        String fileId;
        String fileName;
    }

    /**
     * Created lazily by getInstance, so the database helper, Drive client and messenger list are
     * shared by every caller.
     */
    private static DriveSyncAdapter instance;

    /**
     * Application scope.
     */
    private static final String[] SCOPES = {"https://www.googleapis.com/auth/drive.file"};

    /**
     * Hex digits lookup for MD5 calculations.
     */
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Opens sync.db at schema version 1; any version change, up or down, drops all recorded state
     * and forces a full sync.
     */
    private final SQLiteOpenHelper dbHelper;

    /**
     * Cached Drive client and the account name it was built for; onPerformSync rebuilds both when
     * a different account syncs.
     */
    private Drive driveService;
    private String accountName;

    /**
     * Set by onSyncCanceled from outside the sync thread. It is polled between files and before
     * the changes token is saved, and cleared at the end of onPerformSync.
     */
    private volatile boolean cancelled;

    /**
     * Guarded by the instance lock through the synchronized add, remove and notify methods.
     */
    private final ArrayList<Messenger> messengers = new ArrayList<>();

    private DriveSyncAdapter(Context context) {
        // Passing true asks the framework to auto-initialize this adapter.
        super(context, true);

        dbHelper = new SQLiteOpenHelper(getContext(), "sync.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // File table, id is Drive file ID, name is local file name, last modified is based on the local file,
                // revision is the Drive server revision
                db.execSQL("CREATE TABLE files(id VARCHAR PRIMARY KEY, name VARCHAR COLLATE NOCASE NOT NULL, last_modified DATETIME NOT NULL, revision VARCHAR NOT NULL)");
                // Together with the NOCASE collation, this index stops two rows from having names
                // that differ only by case. Inserting the second such row throws
                // SQLiteConstraintException, which both sync paths catch and log as a duplicate.
                db.execSQL("CREATE UNIQUE INDEX filename_idx ON files(name)");

                // Deletions table, file IDs for files that were deleted locally but need to be deleted remotely
                db.execSQL("CREATE TABLE deletions(id VARCHAR PRIMARY KEY)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // The saved changes token describes the dropped tables, so it is removed; the next
                // sync then rebuilds the tables with a full listing.
                SharedPreferences preferences = getContext().getSharedPreferences("sync", Context.MODE_PRIVATE);
                preferences.edit().remove("changesPageToken").apply();

                db.execSQL("DROP TABLE IF EXISTS files");
                db.execSQL("DROP TABLE IF EXISTS deletions");

                onCreate(db);
            }

            @Override
            public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // A downgrade gets the same drop-and-recreate treatment as an upgrade.
                onUpgrade(db, oldVersion, newVersion);
            }
        };
    }

    /**
     * Synchronized so racing callers get one instance; the context from the first call is kept for
     * the life of the process.
     */
    public static synchronized DriveSyncAdapter getInstance(Context context) {
        if (instance == null) {
            instance = new DriveSyncAdapter(context);
        }
        return instance;
    }

    /**
     * Credential limited to the drive.file scope; buildDriveService adds backoff and the account
     * on top of it.
     */
    public static GoogleAccountCredential getCredential(Context context) {
        return GoogleAccountCredential.usingOAuth2(context, Arrays.asList(SCOPES));
    }

    synchronized void addMessenger(Messenger messenger) {
        messengers.add(messenger);
    }

    synchronized void removeMessenger(Messenger messenger) {
        messengers.remove(messenger);
    }

    /**
     * Sends a fresh Message to each messenger, with what set to the state (1 started, 2
     * downloading, 3 uploading, 0 finished) and arg1 set to the result code. The loop walks
     * backwards so that removing index i does not skip the next messenger.
     */
    private synchronized void notifyMessengers(int state, String file, int result) {
        for (int i = messengers.size() - 1; i >= 0; --i) {
            Message message = Message.obtain(null, state, result, 0);

            if (file != null) {
                Bundle data = new Bundle();
                data.putString("file", file);
                message.setData(data);
            }

            try {
                messengers.get(i).send(message);
            } catch (RemoteException e) {
                // A RemoteException means the receiving process is gone, so its messenger is
                // dropped for good.
                messengers.remove(i);
            }
        }
    }

    private Drive buildDriveService(Account account) {
        // ExponentialBackOff makes the credential retry token requests with growing delays instead
        // of failing at once.
        GoogleAccountCredential credential = getCredential(getContext()).setBackOff(new ExponentialBackOff()).setSelectedAccount(account);

        return new Drive.Builder(AndroidHttp.newCompatibleTransport(), AndroidJsonFactory.getDefaultInstance(), credential).setApplicationName("myboy").build();
    }

    @Override
    public void onSyncCanceled() {
        // Only raises the flag; the sync loops notice it at their next check and stop early.
        cancelled = true;
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        int result = 0;

        // Syncs only the account saved under "account"; when none is saved, equals(null) is false
        // and the method returns without sending any message.
        if (!account.name.equals(getContext().getSharedPreferences("sync", Context.MODE_PRIVATE).getString("account", null)))
            return;

        Log.d("myboy-sync", "Performing sync for account: " + account.name);

        // Reuses the client when the same account syncs again.
        if (driveService == null || !account.name.equals(accountName)) {
            driveService = buildDriveService(account);
            accountName = account.name;
        }

        // State 1 tells listeners a sync has started; state 0 below always follows it, even after
        // an exception.
        notifyMessengers(1, null, 0);

        try {
            performSync(account, syncResult, extras);

            // Result codes: 0 success, 1 cancelled, 2 unexpected error, 3 I/O error, 4 sign-in
            // needed, 5 Drive error.
            if (cancelled)
                result = 1;
        } catch (UserRecoverableAuthIOException e) {
            // UserRecoverableAuthIOException and HttpResponseException are both IOExceptions, so
            // they must be caught before IOException to get their own codes.
            result = 4;
        } catch (HttpResponseException e) {
            result = 5;
        } catch (IOException e) {
            result = 3;
        } catch (Throwable e) {
            e.printStackTrace();
            result = 2;
        }

        Log.d("myboy-sync", "Sync finished: " + result);

        notifyMessengers(0, null, result);
        // Reset because the single instance serves later syncs; a cancel raised during this run
        // must not stop the next one.
        cancelled = false;
    }

    /**
     * The extras pick the phases: SYNC_EXTRAS_UPLOAD skips the remote-to-local phase, and
     * "downloadOnly" skips the local-to-remote phase. IOExceptions are counted into syncResult and
     * rethrown so onPerformSync can map them to result codes.
     */
    private void performSync(Account account, SyncResult syncResult, Bundle extras) throws IOException {
        String changesPageToken = null;
        SharedPreferences preferences = getContext().getSharedPreferences("sync", Context.MODE_PRIVATE);

        try {
            // Looked up on every sync so a folder that was deleted remotely is recreated, which
            // gives it a new id.
            String folderId = findOrCreateFolder("MyBoy");

            // Clear the token if the sync folder changes
            changesPageToken = preferences.getString("changesPageToken", null);
            // On the first sync, or when the folder id changed, the saved token refers to the
            // wrong folder, so it is dropped and a full sync follows.
            if (!folderId.equals(preferences.getString("folderId", null))) {
                preferences.edit().remove("changesPageToken").putString("folderId", folderId).apply();
                changesPageToken = null;
            }

            if (cancelled)
                return;

            File localFolder = AppFolders.getSyncFolder();

            // Upload-only syncs skip the pull phase and keep the saved token as it is.
            if (!extras.getBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, false)) {
                String newChangesPageToken;

                if (changesPageToken == null) {
                    // Full sync, list the remote files and make sure the local files exist and are identical
                    clearTables(dbHelper.getWritableDatabase());

                    // Get the token before syncing so changes made during sync can be tracked
                    newChangesPageToken = driveService.changes().getStartPageToken().execute().getStartPageToken();

                    syncFull(folderId, localFolder, syncResult);
                } else {
                    // Incremental sync, process the remote changes
                    newChangesPageToken = syncChanges(folderId, localFolder, changesPageToken, syncResult);
                }

                // Don't store the token if the sync was cancelled, otherwise we risk missing modifications
                if (cancelled)
                    return;

                // Stored only after the pull phase finishes, so a failure or an exception leaves
                // the old token and the same changes are replayed next time.
                preferences.edit().putString("changesPageToken", newChangesPageToken).apply();
            }

            if (!extras.getBoolean("downloadOnly", false))
                uploadChanges(folderId, localFolder);
        } catch (UserRecoverableAuthIOException e) {
            e.printStackTrace();
            // Notification id 1 is reused, so repeated auth failures replace one notification. The
            // exception is rethrown so onPerformSync reports result 4.
            ++syncResult.stats.numAuthExceptions;
            showAuthNotification(getContext(), account.name, e.getIntent(), 1);

            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            ++syncResult.stats.numIoExceptions;

            throw e;
        }
    }

    /**
     * Searches the Drive root for a non-trashed folder with the given name and returns the first
     * match when there are several. Otherwise it creates one; with no parents set, Drive places
     * the new folder in the root.
     */
    private String findOrCreateFolder(String folderName) throws IOException {
        // Check to see if the given folder exists
        String queryParams = String.format("'root' in parents and name='%s' and mimeType='application/vnd.google-apps.folder' and trashed=false", folderName);
        FileList response = driveService.files().list().setQ(queryParams).setFields("files(id)").execute();
        List<com.google.api.services.drive.model.File> files = response.getFiles();

        String folderId;

        // If not create the folder
        if (!files.isEmpty()) {
            folderId = files.get(0).getId();
        } else {
            com.google.api.services.drive.model.File file = new com.google.api.services.drive.model.File();
            file.setName(folderName);
            file.setMimeType("application/vnd.google-apps.folder");
            folderId = driveService.files().create(file).setFields("id").execute().getId();
        }

        return folderId;
    }

    /**
     * Used by syncChanges to treat a file that moved out of the sync folder as deleted.
     */
    private static boolean hasParent(com.google.api.services.drive.model.File file, String parentId) {
        for (String id : file.getParents()) {
            if (parentId.equals(id)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The intent from the auth exception asks the user for consent. FLAG_ACTIVITY_NEW_TASK is
     * needed to start an activity from a non-activity context. FLAG_UPDATE_CURRENT with request
     * code 0 refreshes the extras of an earlier pending intent.
     */
    private static void showAuthNotification(Context context, String account, Intent intent, int notificationId) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .addFlags(Intent.FLAG_FROM_BACKGROUND);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setContentText(context.getString(R.string.sync_failed_message_auth, account))
                .setContentTitle(context.getString(R.string.sync_failed_title))
                .setSmallIcon(android.R.drawable.ic_dialog_alert);

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * Accepts only names that resolve directly inside the folder. For example, "../x.sav" resolves
     * to a file whose parent is the folder's parent, and "sub/x.sav" resolves to one whose parent
     * is folder/sub; both return false.
     */
    private static boolean isInFolder(File folder, String name) throws IOException {
        File file = new File(folder, name);
        return folder.getCanonicalFile().equals(file.getCanonicalFile().getParentFile());
    }

    /**
     * Used before a full sync. Queued deletions are dropped too, because the file ids they refer
     * to are re-read from the remote listing.
     */
    private static void clearTables(SQLiteDatabase db) {
        db.delete("files", null, null);
        db.delete("deletions", null, null);
    }

    /**
     * Appends the modification time in milliseconds, so "game.sav" last modified at 1000 is backed
     * up as "game.sav.1000" in the backup folder.
     */
    private static File getBackupFile(File file) {
        return new File(AppFolders.getBackupFolder(), file.getName() + '.' + file.lastModified());
    }

    /**
     * Returns the lowercase hex MD5 of the file (32 characters), or null if the file can't be read
     * or MD5 is unavailable. A null result never matches a remote checksum in syncLastModified.
     */
    private static String computeMd5(File file) {
        FileInputStream inputStream = null;
        String md5 = null;

        try {
            inputStream = new FileInputStream(file);
            MessageDigest md = MessageDigest.getInstance("MD5");

            byte[] bytes = new byte[8192];
            int read;
            // read returns -1 at end of stream, which ends the loop.
            while ((read = inputStream.read(bytes)) > 0) {
                md.update(bytes, 0, read);
            }

            byte[] md5Bytes = md.digest();
            StringBuilder hexValue = new StringBuilder(md5Bytes.length * 2);
            for (byte b : md5Bytes) {
                // The high nibble goes first; the & 0xf masks remove sign extension, so byte -1
                // (0xff) becomes "ff".
                hexValue.append(HEX_DIGITS[(b >> 4) & 0xf]);
                hexValue.append(HEX_DIGITS[b & 0xf]);
            }
            md5 = hexValue.toString();
        } catch (IOException e) {
            // Ignore
        } catch (NoSuchAlgorithmException e) {
            // Ignore
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return md5;
    }

    /**
     * Downloads the remote file over localFile when needed and returns the time to record as
     * last_modified. A missing local file has lastModified 0, so it always falls through to the
     * download. For example, with local time 5000, recorded 3000, remote 4000 and different
     * checksums, the method returns 4000 and skips the download. compareLocalFiles then sees 5000
     * > 4000 and uploads the local file. With a remote time of 6000 instead, the local copy is
     * backed up and overwritten.
     */
    private long syncLastModified(com.google.api.services.drive.model.File file, File localFile, long localLastModified) throws IOException {
        // If the local copy changed since the recorded time, check whether we need to upload to remote
        // or overwrite local copy
        long lastModified = localFile.lastModified();
        if (lastModified > localLastModified) {
            // Equal checksums mean the content already matches, so the current local time is
            // recorded and nothing is transferred.
            if (file.getMd5Checksum() != null && file.getMd5Checksum().equalsIgnoreCase(computeMd5(localFile))) {
                // The local file matches the remote file (either created or downloaded previously),
                // no sync is necessary
                return lastModified;
            }

            if (lastModified > file.getModifiedTime().getValue()) {
                // The local file has more recent changes, attempt to upload the file first.
                // Don't sync modification time, save for local => remote sync
                return file.getModifiedTime().getValue();
            } else {
                // Back up the local file before it is overwritten
                try {
                    // A failed backup is only logged; the download still overwrites the local
                    // file.
                    Files.copy(localFile, getBackupFile(localFile));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // The local copy does not exist or is outdated, download the remote file
        downloadFile(file.getId(), localFile);

        // Records the time after the download so the fresh copy does not look locally modified to
        // compareLocalFiles.
        return localFile.lastModified();
    }

    /**
     * Writes to a ".crdownload" file in the download folder, then renames it over the target, so
     * an interrupted transfer never replaces the local file. If the rename fails, an IOException
     * is thrown. An HTTP 416 response is tolerated and whatever was written is kept.
     */
    private void downloadFile(String fileId, File localFile) throws IOException {
        notifyMessengers(2, localFile.getName(), 0);

        File downloadFile = new File(AppFolders.getDownloadFolder(), localFile.getName() + ".crdownload");
        FileOutputStream outputStream = new FileOutputStream(downloadFile);
        try {
            driveService.files().get(fileId).executeMediaAndDownloadTo(outputStream);
        } catch (HttpResponseException e) {
            // Ignore out of range error
            if (e.getStatusCode() != 416) {
                throw e;
            }
        } finally {
            outputStream.close();
        }

        if (!downloadFile.renameTo(localFile)) {
            throw new IOException("Error creating file: " + localFile.getName());
        }

        Log.i("myboy-sync", "Download file: " + localFile.getName());
    }

    /**
     * Pages through all non-folder, non-trashed children of the remote folder. For each file with
     * a valid name it brings the local copy up to date and inserts a row. A cancel returns
     * mid-page; syncFull then leaves the transaction uncommitted.
     */
    private void listRemoteFiles(SQLiteDatabase db, String folderId, File localFolder, SyncResult syncResult) throws IOException {
        String queryParams = String.format("'%s' in parents and mimeType!='application/vnd.google-apps.folder' and trashed=false",
                folderId);
        SQLiteStatement statement = db.compileStatement("INSERT INTO files VALUES(?, ?, ?, ?)");

        try {
            String nextPageToken = null;
            do {
                FileList response = driveService.files().list().
                        setQ(queryParams).
                        setFields("nextPageToken, files(id, name, modifiedTime, headRevisionId, md5Checksum)").
                        setPageToken(nextPageToken).
                        execute();
                for (com.google.api.services.drive.model.File file : response.getFiles()) {
                    if (cancelled)
                        return;

                    if (!isInFolder(localFolder, file.getName())) {
                        Log.w("myboy-sync", "Invalid file name: " + file.getName());
                        continue;
                    }

                    File localFile = new File(localFolder, file.getName());

                    statement.clearBindings();

                    statement.bindString(1, file.getId());
                    statement.bindString(2, file.getName());
                    // 0 is passed because the tables were just cleared, so any existing local file
                    // is compared by checksum and time.
                    statement.bindLong(3, syncLastModified(file, localFile, 0));
                    statement.bindString(4, file.getHeadRevisionId());
                    try {
                        statement.executeInsert();
                        ++syncResult.stats.numInserts;
                    } catch (SQLiteConstraintException e) {
                        // Ignore unique constraint failure, file is duplicated, ignore same name duplicate
                        Log.w("myboy-sync", "Duplicated file: " + file.getName());
                    }
                }

                nextPageToken = response.getNextPageToken();
            } while (nextPageToken != null);
        } finally {
            statement.close();
        }
    }

    /**
     * All inserts from the listing share one transaction; it is committed only if nothing threw
     * and no cancel was seen, and otherwise rolled back. Files already downloaded stay on disk
     * either way.
     */
    private void syncFull(String folderId, File localFolder, SyncResult syncResult) throws IOException {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.beginTransaction();
        try {
            listRemoteFiles(db, folderId, localFolder, syncResult);

            if (!cancelled)
                db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Replays change pages from the saved token and updates the files table row by row, outside
     * any transaction. Returns the newStartPageToken from the last page, or the input token if
     * none arrived. Returns null on cancel, and the caller checks cancelled before storing
     * anything.
     */
    private String syncChanges(String folderId, File localFolder, String changesPageToken, SyncResult syncResult) throws IOException {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        String newStartPageToken = changesPageToken;

        String[] projections = new String[]{
                "name",
                "last_modified",
                "revision",
        };
        String[] selectionArgs = new String[1];
        ContentValues values = new ContentValues();

        do {
            ChangeList response = driveService.changes().list(changesPageToken).
                    setFields("nextPageToken, newStartPageToken, changes(fileId, removed, file(id, name, parents, trashed, modifiedTime, headRevisionId, md5Checksum))").
                    execute();

            for (Change change : response.getChanges()) {
                if (cancelled)
                    return null;

                String fileId = change.getFileId();
                com.google.api.services.drive.model.File remoteFile = change.getFile();

                // Consider the remote file deleted if remote deleted it, remote trashed it or
                // the parent folder changed
                boolean remoteDeleted = change.getRemoved() || remoteFile.getTrashed() || !hasParent(remoteFile, folderId);

                // Check if there is a local version of the file
                selectionArgs[0] = fileId;
                Cursor cursor = database.query("files", projections, "id = ?", selectionArgs, null, null, null);

                // No row means this file has never been synced locally.
                if (!cursor.moveToNext()) {
                    // The local file doesn't exist
                    cursor.close();

                    if (remoteDeleted)
                        continue;

                    if (!isInFolder(localFolder, remoteFile.getName())) {
                        Log.w("myboy-sync", "Invalid file name: " + remoteFile.getName());
                        continue;
                    }

                    File localFile = new File(localFolder, remoteFile.getName());

                    values.clear();
                    values.put("id", fileId);
                    values.put("name", remoteFile.getName());
                    // 0 makes syncLastModified compare any same-named local file by checksum
                    // before overwriting it.
                    values.put("last_modified", syncLastModified(remoteFile, localFile, 0));
                    values.put("revision", remoteFile.getHeadRevisionId());

                    try {
                        database.insertOrThrow("files", null, values);
                        ++syncResult.stats.numInserts;
                    } catch (SQLiteConstraintException e) {
                        // Ignore unique constraint failure, file is duplicated, ignore same name duplicate
                        Log.w("myboy-sync", "Duplicated file: " + remoteFile.getName());
                    }

                    continue;
                }

                // The local file exists
                String fileName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                long localLastModified = cursor.getLong(cursor.getColumnIndexOrThrow("last_modified"));
                String localRevision = cursor.getString(cursor.getColumnIndexOrThrow("revision"));
                cursor.close();

                File localFile = new File(localFolder, fileName);

                if (remoteDeleted) {
                    // The remote file was deleted, delete local
                    selectionArgs[0] = fileId;
                    // The row is removed even when the local file is kept. A kept file then has no
                    // row, and compareLocalFiles uploads it as a new file.
                    database.delete("files", "id = ?", selectionArgs);

                    // Keep the local file if it changed since the last sync
                    if (localFile.lastModified() <= localLastModified) {
                        // The local file is moved into the backup folder rather than deleted, and
                        // only when it has not changed since the recorded time.
                        localFile.renameTo(getBackupFile(localFile));
                        ++syncResult.stats.numDeletes;
                        Log.i("myboy-sync", "Delete local file: " + localFile.getName());
                    }

                    continue;
                }

                if (!isInFolder(localFolder, remoteFile.getName())) {
                    Log.w("myboy-sync", "Invalid file name: " + remoteFile.getName());
                    continue;
                }

                // Remote rename
                boolean remoteRenamed = !fileName.equals(remoteFile.getName());
                if (remoteRenamed) {
                    File newLocalFile = new File(localFolder, remoteFile.getName());

                    localFile.renameTo(newLocalFile);
                    Log.i("myboy-sync", "Rename local file: " + localFile.getName());
                    localFile = newLocalFile;
                }

                // Unchanged name and revision mean the change only touched metadata this code
                // ignores, so the row is left alone.
                if (remoteRenamed || !localRevision.equals(remoteFile.getHeadRevisionId())) {
                    // The remote file was either renamed or changed, check if need to update local
                    values.clear();
                    values.put("name", remoteFile.getName());
                    // The recorded time is passed so local edits made since the last sync are
                    // detected and not overwritten.
                    values.put("last_modified", syncLastModified(remoteFile, localFile, localLastModified));
                    values.put("revision", remoteFile.getHeadRevisionId());
                    selectionArgs[0] = fileId;
                    database.update("files", values, "id = ?", selectionArgs);
                    ++syncResult.stats.numUpdates;
                }
            }

            // Only the last page of a change list carries newStartPageToken; earlier pages carry
            // nextPageToken instead.
            if (response.getNewStartPageToken() != null) {
                newStartPageToken = response.getNewStartPageToken();
            }
            changesPageToken = response.getNextPageToken();
        } while (changesPageToken != null);

        return newStartPageToken;
    }

    /**
     * Trashes remote copies of locally deleted files first, then walks the folder against the
     * files table. It uploads new or newer local files and then re-downloads files that are
     * recorded but missing locally. Each step is followed by a cancel check.
     */
    private void uploadChanges(String folderId, File localFolder) throws IOException {
        processDeletions(localFolder);

        // Get the new or modified local files to upload, and the files missing locally to download
        ArrayList<FileEntry> toUpload = new ArrayList<>();
        ArrayList<FileEntry> toDownload = new ArrayList<>();
        compareLocalFiles(localFolder, toUpload, toDownload);

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        for (FileEntry fileEntry : toUpload) {
            if (cancelled)
                return;

            notifyMessengers(3, fileEntry.fileName, 0);

            File localFile = new File(localFolder, fileEntry.fileName);
            // A null content type is passed, leaving the type of the uploaded file to the library
            // and Drive.
            FileContent mediaContent = new FileContent(null, localFile);

            // Sending the local modification time as the remote modified time keeps the two
            // aligned for the later comparisons in syncLastModified.
            com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File()
                    .setName(localFile.getName())
                    .setModifiedTime(new DateTime(localFile.lastModified()));

            // A new file gets the sync folder as its parent, and a row is inserted with the Drive
            // id and revision from the response. An existing file keeps its id, and only its time
            // and revision are updated.
            if (fileEntry.fileId == null) {
                fileMetadata.setParents(Arrays.asList(folderId));

                com.google.api.services.drive.model.File file = driveService.files().create(fileMetadata, mediaContent).setFields("id, headRevisionId").execute();

                ContentValues values = new ContentValues();
                values.put("id", file.getId());
                values.put("name", localFile.getName());
                values.put("last_modified", localFile.lastModified());
                values.put("revision", file.getHeadRevisionId());
                db.insert("files", null, values);
            } else {
                com.google.api.services.drive.model.File file = driveService.files().update(fileEntry.fileId, fileMetadata, mediaContent).setFields("headRevisionId").execute();

                ContentValues values = new ContentValues();
                values.put("last_modified", localFile.lastModified());
                values.put("revision", file.getHeadRevisionId());
                db.update("files", values, "id = ?", new String[]{fileEntry.fileId});
            }

            Log.i("myboy-sync", "Upload file: " + localFile.getName());
        }

        // Only last_modified is refreshed after a re-download; the revision stays as recorded.
        for (FileEntry fileEntry : toDownload) {
            if (cancelled)
                return;

            File localFile = new File(localFolder, fileEntry.fileName);
            downloadFile(fileEntry.fileId, localFile);

            ContentValues values = new ContentValues();
            values.put("last_modified", localFile.lastModified());
            db.update("files", values, "id = ?", new String[] {fileEntry.fileId});
        }
    }

    /**
     * Queues the Drive id of the row whose name matches (case-insensitively, through the column's
     * collation) for remote deletion. If no row matches, nothing is inserted. sqlEscapeString
     * wraps the name in quotes and escapes it for the SQL literal.
     */
    public void recordDeletion(String fileName) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL("INSERT INTO deletions SELECT id FROM files WHERE name = " + DatabaseUtils.sqlEscapeString(fileName));
    }

    /**
     * Each queued id is handled once and then removed from the queue. The remote file is trashed,
     * not permanently deleted, only when its row still exists and the local file is still absent.
     * If the file was recreated locally, only the queue entry is dropped.
     */
    private void processDeletions(File localFolder) throws IOException {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Left join to get the name for deleted file; the id comes from deletions, since the files
        // row may be gone
        Cursor cursor = db.rawQuery("SELECT deletions.id, name FROM deletions LEFT JOIN files ON files.id = deletions.id", null);

        try {
            while (cursor.moveToNext()) {
                String fileId = cursor.getString(0);
                // Name might be null because of left join for deleted file
                String name = cursor.getString(1);

                String[] selectionArgs = new String[]{fileId};

                // Name is not null and the local file no longer exists, delete from Drive
                if (name != null && !new File(localFolder, name).exists()) {
                    driveService.files().update(fileId, new com.google.api.services.drive.model.File().setTrashed(true)).execute();
                    db.delete("files", "id = ?", selectionArgs);

                    Log.i("myboy-sync", "Delete remote file: " + name);
                }

                db.delete("deletions", "id = ?", selectionArgs);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Merges two sorted sequences: local names sorted case-insensitively and rows sorted by name
     * under NOCASE collation. For example, with local [a, C] and rows [b, c]: "b" is after "a", so
     * a is a new upload; "b" is before "C", so b is downloaded; "c" equals "C", so the times are
     * compared. If list() returns null, nothing is queued.
     */
    private void compareLocalFiles(File localFolder, List<FileEntry> toUpload, List<FileEntry> toDownload) {
        String[] files = localFolder.list();

        if (files != null) {
            // Do case insensitive comparison since DB uses case insensitive collation
            Arrays.sort(files, new Comparator<String>() {
                @Override
                public int compare(String name1, String name2) {
                    return name1.compareToIgnoreCase(name2);
                }
            });
            Cursor cursor = dbHelper.getReadableDatabase().query("files", new String[]{"id", "name", "last_modified"}, null, null, null, null, "name ASC");

            // Positions on the first row; on an empty table the cursor is immediately after the
            // last row and the merge loop is skipped.
            cursor.moveToNext();

            int fileIndex = 0;
            while (fileIndex < files.length && !cursor.isAfterLast()) {
                String cursorFileName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                int compareFileName = cursorFileName.compareToIgnoreCase(files[fileIndex]);
                if (compareFileName == 0) {
                    // File exists in DB and local, check whether there are local modifications
                    long cursorLastModified = cursor.getLong(cursor.getColumnIndexOrThrow("last_modified"));
                    // A local time newer than the recorded one means a local edit, so the file is
                    // uploaded under its existing id.
                    if (new File(localFolder, files[fileIndex]).lastModified() > cursorLastModified) {
                        String cursorFileId = cursor.getString(cursor.getColumnIndexOrThrow("id"));
                        toUpload.add(new FileEntry(cursorFileId, cursorFileName));
                    }

                    ++fileIndex;
                    cursor.moveToNext();
                } else if (compareFileName > 0) {
                    // File not in DB but exists locally (new file)
                    toUpload.add(new FileEntry(null, files[fileIndex]));
                    ++fileIndex;
                } else {
                    // File in DB but missing locally
                    String cursorFileId = cursor.getString(cursor.getColumnIndexOrThrow("id"));
                    toDownload.add(new FileEntry(cursorFileId, cursorFileName));
                    cursor.moveToNext();
                }
            }

            // Rows left over once local names run out are all missing locally.
            while (!cursor.isAfterLast()) {
                // File in DB but missing locally
                String fileId = cursor.getString(cursor.getColumnIndexOrThrow("id"));
                String cursorFileName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                toDownload.add(new FileEntry(fileId, cursorFileName));
                cursor.moveToNext();
            }

            cursor.close();

            // Names left over once rows run out have no record and are uploaded as new files.
            while (fileIndex < files.length) {
                toUpload.add(new FileEntry(null, files[fileIndex]));
                ++fileIndex;
            }
        }
    }
}
