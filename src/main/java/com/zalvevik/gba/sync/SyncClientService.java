/*
 * Runs a bound service whose Messenger takes numbered commands from clients. The commands turn
 * sync on for a named Google account or off, record a deletion by name, or register and unregister
 * a client's reply messenger with the shared DriveSyncAdapter. Enabling and disabling both first
 * switch sync off for every Google account on the device. They then store or clear the chosen
 * account in the private "sync" preferences. Enabling then marks only the chosen account syncable
 * with automatic sync.
 */
package com.zalvevik.gba.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

public class SyncClientService extends Service {

    private final Messenger messenger = new Messenger(new Handler() {
        @Override
        public void handleMessage(Message message) {
            // 1: enable sync, 2: disable sync, 3: record deletion,
            // 4: register status listener, 5: unregister status listener
            switch(message.what) {
                case 1:
                    // The account name arrives in the message bundle under the key "account".
                    enableSync(message.getData().getString("account"));
                    break;
                case 2:
                    disableSync();
                    break;
                case 3:
                    DriveSyncAdapter
                            .getInstance(getApplicationContext())
                            .recordDeletion(message.getData().getString("name"));
                    break;
                case 4:
                    DriveSyncAdapter
                            .getInstance(getApplicationContext())
                            .addMessenger(message.replyTo);
                    break;
                case 5:
                    DriveSyncAdapter
                            .getInstance(getApplicationContext())
                            .removeMessenger(message.replyTo);
                    break;
                default:
                    // Unknown codes fall through to the base handler and are otherwise ignored.
                    super.handleMessage(message);
            }
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    void enableSync(String accountName) {
        // Clearing every Google account first leaves only the newly chosen account syncable.
        disableAccountSync();
        getSharedPreferences("sync", Context.MODE_PRIVATE)
                .edit()
                .putString("account", accountName)
                .apply();
        // Turns on the device-wide automatic sync switch, since per-account automatic sync depends
        // on it.
        ContentResolver.setMasterSyncAutomatically(true);
        configureSyncAdapter(new Account(accountName, "com.google"));
    }

    void disableSync() {
        disableAccountSync();
        getSharedPreferences("sync", Context.MODE_PRIVATE)
                .edit()
                .remove("account")
                .remove("changesPageToken")
                .apply();
    }

    private void configureSyncAdapter(Account account) {
        ContentResolver.setIsSyncable(account, "com.zalvevik.sync.provider", 1);
        ContentResolver.setSyncAutomatically(account, "com.zalvevik.sync.provider", true);
    }

    private void disableAccountSync() {
        AccountManager manager = AccountManager.get(this);
        // For each Google account, pending syncs are cancelled, and the account is marked not
        // syncable with automatic sync off.
        for (Account account : manager.getAccountsByType("com.google")) {
            ContentResolver.cancelSync(account, "com.zalvevik.sync.provider");
            ContentResolver.setIsSyncable(account, "com.zalvevik.sync.provider", 0);
            ContentResolver.setSyncAutomatically(account, "com.zalvevik.sync.provider", false);
        }
    }
}
