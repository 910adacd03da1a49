/*
 * Hosts the sync status dialog fragment in an otherwise empty activity, and closes the activity
 * when the fragment reports its dismissal through the listener interface.
 */
package com.zalvevik.gba.settings;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.zalvevik.gba.SyncStatusDialogFragment;

public class SyncStatusDialogActivity extends FragmentActivity
        implements SyncStatusDialogFragment.OnDismissListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a configuration change the fragment manager brings back the dialog
        if (savedInstanceState == null)
            new SyncStatusDialogFragment().show(getSupportFragmentManager(), null);
    }

    @Override
    public void onDialogDismissed() {
        // Without this, the empty host activity would stay on screen after the dialog closes.
        finish();
    }
}
