/*
 * Forwards sync, cancel and deletion requests to SyncClientService over a Messenger. Message what
 * codes are 1 for a sync with an "account" extra, 2 for a cancel and 3 for a deletion with a
 * "name" extra. A request made while unbound is stored and starts binding; onServiceConnected
 * replays it in a fixed order: the sync, then the deletions in order, then the cancel.
 */
package com.zalvevik.gba.sync;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;

public class SyncServiceClient implements ServiceConnection {
    private final Context context;

    /**
     * Null whenever the service is not bound; each request method checks it to decide whether to
     * send now or queue.
     */
    private Messenger messenger;

    // Requests made before the service is bound
    private String pendingAccount;
    /**
     * Deletion names queued in arrival order until the service connects.
     */
    private ArrayList<String> pendingNames;
    private boolean cancelRequested;

    public SyncServiceClient(Context context) {
        this.context = context;
    }

    private void bindSyncService() {
        // BIND_AUTO_CREATE starts the service if needed. Each queued request calls this again, and
        // all pending requests are sent on the first connection.
        context.bindService(new Intent(context, SyncClientService.class), this, Context.BIND_AUTO_CREATE);
    }

    public void unbindSyncService() {
        context.unbindService(this);
        // No disconnect callback follows an unbind, so later requests must bind again
        messenger = null;
    }

    public void requestSync(String account) {
        if (messenger == null) {
            // Only the latest account is kept, so several syncs requested while unbound become
            // one.
            pendingAccount = account;
            // The pending cancel is replayed last, so a later sync request drops it
            cancelRequested = false;
            bindSyncService();
        } else {
            Message message = Message.obtain(null, 1);
            Bundle data = new Bundle();
            data.putString("account", account);
            message.setData(data);

            try {
                // If send fails, the failure is only printed and the request is lost.
                messenger.send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void requestCancel() {
        if (messenger == null) {
            cancelRequested = true;
            bindSyncService();
        } else {
            Message message = Message.obtain(null, 2);

            try {
                messenger.send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void requestDeletion(String name) {
        if (messenger == null) {
            if (pendingNames == null) {
                pendingNames = new ArrayList<>();
            }
            pendingNames.add(name);
            bindSyncService();
        } else {
            Message message = Message.obtain(null, 3);
            Bundle data = new Bundle();
            data.putString("name", name);
            message.setData(data);

            try {
                messenger.send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // With messenger set, the replay calls below send their messages directly instead of
        // queuing again.
        messenger = new Messenger(service);

        if (pendingAccount != null) {
            requestSync(pendingAccount);
            pendingAccount = null;
        }

        if (pendingNames != null) {
            for (String name : pendingNames) {
                requestDeletion(name);
            }
            pendingNames = null;
        }

        if (cancelRequested) {
            requestCancel();
            cancelRequested = false;
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        // Cleared so later requests queue and bind again.
        messenger = null;
    }
}
