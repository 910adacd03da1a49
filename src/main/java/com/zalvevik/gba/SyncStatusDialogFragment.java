/*
 * Shows sync progress in an alert dialog. onCreate binds SyncClientService, and once it is
 * connected, request 4 registers the fragment's messenger as a listener. Each status message it
 * then receives becomes the dialog's text. onDestroy sends request 5 while still connected and
 * then unbinds. A dismissal by the user is passed on to the host activity.
 */
package com.zalvevik.gba;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.DialogFragment;

import com.zalvevik.gba.sync.SyncClientService;

import gba.app.R;

/**
 * Shows the status of the sync as the sync adapter reports it to SyncClientService's listeners.
 */
public class SyncStatusDialogFragment extends DialogFragment implements ServiceConnection {

    /**
     * The host activity must implement this: onDismiss casts getActivity() to it, so any other
     * host gets a ClassCastException when a resumed dialog is dismissed.
     */
    public interface OnDismissListener {
        void onDialogDismissed();
    }

    /**
     * Passed as replyTo of both requests, so the service knows this fragment by it; the Handler
     * takes the looper of the thread that constructs the fragment, so statuses are handled there.
     */
    private final Messenger messenger = new Messenger(new Handler() {
        @Override
        public void handleMessage(Message message) {
            // A status sent before the dialog unregistered may arrive after it went
            if (!isAdded()) {
                return;
            }
            // 0: finished with the result in arg1, 1: started, 2: downloading, 3: uploading
            switch (message.what) {
                case 0:
                    // arg1 indexes the sync_results array, so result 0 shows its first string; a
                    // result past the array's end throws.
                    setStatus(getResources().getStringArray(R.array.sync_results)[message.arg1]);
                    break;
                case 1:
                    setStatus(getString(R.string.sync_status_started));
                    break;
                case 2:
                    setStatus(getString(R.string.sync_status_downloading, message.getData().getString("file")));
                    break;
                case 3:
                    setStatus(getString(R.string.sync_status_uploading, message.getData().getString("file")));
                    break;
                default:
                    // Any other code goes to Handler's default, which does nothing.
                    super.handleMessage(message);
            }
        }
    });

    private Messenger service;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // BIND_AUTO_CREATE starts the service if it is not running; the matching unbindService is
        // in onDestroy.
        getActivity().bindService(new Intent(getActivity(), SyncClientService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.sync_status_title)
                .setMessage(R.string.sync_status_waiting)
                .setPositiveButton(R.string.close, null)
                .create();
    }

    private void setStatus(CharSequence status) {
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            dialog.setMessage(status);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = new Messenger(binder);
        // Until this registration is handled, the dialog keeps showing the waiting text.
        send(4);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // send dereferences service, so it is only called while connected; request 5 removes the
        // listener so the service stops messaging a destroyed fragment.
        if (service != null) {
            send(5);
            service = null;
        }
        getActivity().unbindService(this);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // A dialog that goes with a configuration change comes back in the new activity
        if (isResumed()) {
            ((OnDismissListener) getActivity()).onDialogDismissed();
        }
    }

    /**
     * Sends a request to SyncClientService with this dialog's messenger as the listener.
     */
    private void send(int what) {
        // No target handler is needed because the Messenger delivers it; a RemoteException is only
        // printed, and the request is lost.
        Message message = Message.obtain(null, what);
        message.replyTo = messenger;
        try {
            service.send(message);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
