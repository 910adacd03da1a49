/*
 * Runs the app's main flow once under Robolectric and prints what a user would see. First come the
 * shader choices from the settings screen, then sync is enabled for an account through
 * SyncClientService and optional save files are copied into the sync folder. Next it prints the
 * status dialog's text after each main-looper task while the adapter syncs, and finally the Drive
 * folder's files with their MD5s. The order matters: sync is enabled and the files are in place
 * before the adapter runs, and the dialog is opened first so it is listening.
 */
package com.zalvevik.gba;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.google.api.services.drive.Drive;
import com.zalvevik.gba.settings.SettingsActivity;
import com.zalvevik.gba.settings.SyncStatusDialogActivity;
import com.zalvevik.gba.sync.DriveSyncAdapter;
import com.zalvevik.gba.sync.SyncClientService;
import com.zalvevik.gba.sync.SyncService;
import com.zalvevik.gba.sync.SyncServiceClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Starts the code as Android would, with Robolectric as the host and the stand-ins of stubs/ for
 * Google Drive and sign-in: mvn -B test -Dtest=AppExample [-Daccount=NAME] [-Dsaves=DIR]
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        Account account = new Account(System.getProperty("account", "player@example.com"), "com.google");
        // The account must be listed under type com.google to sign in; otherwise the sync ends
        // with the sign-in failure result.
        shadowOf(AccountManager.get(app)).addAccount(account);

        // Position 0 is the shader preference, which ShaderListPreferenceTest also relies on; idle
        // lets its dialog show.
        Robolectric.buildActivity(SettingsActivity.class).setup().get().getListView().performItemClick(null, 0, 0);
        looper.idle();
        AlertDialog shaders = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("Shader choices: " + Arrays.toString(shadowOf(shaders).getItems()));
        shaders.dismiss();

        // The system binds SyncClientService for its clients
        IBinder binder = Robolectric.setupService(SyncClientService.class).onBind(null);
        // Robolectric starts no services itself, so bindService for SyncClientService is routed to
        // this binder; the idle below then runs the connection and the queued request.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SyncClientService.class), binder);
        new SyncServiceClient(app).requestSync(account.name);
        looper.idle();
        System.out.println("Sync enabled for " + account.name);

        String saves = System.getProperty("saves", "");
        // An empty property copies nothing; subdirectories are skipped below.
        File[] files = saves.isEmpty() ? new File[0] : new File(saves).listFiles();
        for (File file : files) {
            if (file.isFile()) {
                Files.copy(file.toPath(), new File(AppFolders.getSyncFolder(), file.getName()).toPath());
            }
        }

        Robolectric.buildActivity(SyncStatusDialogActivity.class).setup();
        looper.idle();
        AlertDialog status = ShadowAlertDialog.getLatestAlertDialog();
        // The system binds SyncService and runs its adapter
        Robolectric.setupService(SyncService.class).onBind(null);
        // The adapter runs on the test thread; its status messages wait on the main looper until
        // the loop below runs them one at a time.
        DriveSyncAdapter.getInstance(app).onPerformSync(account, new Bundle(), "com.zalvevik.sync.provider", null,
                new SyncResult());
        while (!looper.isIdle()) {
            looper.runOneTask();
            System.out.println("Status dialog: " + shadowOf(status).getMessage());
        }

        Drive drive = new Drive.Builder(null, null, DriveSyncAdapter.getCredential(app).setSelectedAccount(account)).setApplicationName("example").build();
        // The adapter keeps the synced folder's Drive ID here; only the first page of the listing
        // is printed.
        String folderId = app.getSharedPreferences("sync", Context.MODE_PRIVATE).getString("folderId", null);
        System.out.println("On Drive:");
        for (com.google.api.services.drive.model.File file : drive.files().list().setQ("'" + folderId + "' in parents and trashed=false").execute().getFiles()) {
            System.out.println("  " + file.getName() + "  " + file.getMd5Checksum());
        }
    }
}
