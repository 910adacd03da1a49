/*
 * Fills a list preference with shader choices read from the array resources of a separately
 * installed shader package, always putting a "none" choice first. Each time the dialog is
 * prepared, loadShaderEntries rebuilds the entries and values. When only the "none" choice
 * results, the dialog gets a neutral button that opens the store page for that package. Loading
 * has to run before the base class builds the dialog list.
 */
package com.zalvevik.gba.settings;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.preference.ListPreference;
import android.util.AttributeSet;

import gba.app.R;

public class ShaderListPreference extends ListPreference {

    public ShaderListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        loadShaderEntries();
        // A length of 1 means only the "none" choice exists: the package is missing, has no usable
        // "shaders" array, or that array is empty.
        if (getEntries().length == 1) {
            builder.setNeutralButton(R.string.install_shaders,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://details?id=" +
                                    "com.zalvevik.shaderpack"));
                            try {
                                // If no activity can handle the market link, the exception is
                                // swallowed and the button does nothing.
                                getContext().startActivity(intent);
                            } catch (ActivityNotFoundException e) {}
                        }
                    });
        }
        // Called after loading so the base class builds its list from the freshly set arrays.
        super.onPrepareDialogBuilder(builder);
    }

    private void loadShaderEntries() {
        CharSequence[] values = null;
        CharSequence[] names = null;

        Context context = getContext();
        PackageManager packageManager = context.getPackageManager();
        try {
            // Throws NameNotFoundException when the package is not installed, leaving values and
            // names null.
            Resources resources = packageManager.getResourcesForApplication(
                    "com.zalvevik.shaderpack");
            int resId = resources.getIdentifier(
                    "shaders", "array", "com.zalvevik.shaderpack");
            // getIdentifier returns 0 when the package has no such array, so that array is
            // skipped.
            if (resId != 0) {
                values = resources.getTextArray(resId);
            }
            resId = resources.getIdentifier(
                    "shader_names", "array", "com.zalvevik.shaderpack");
            if (resId != 0) {
                names = resources.getTextArray(resId);
            }
        } catch (PackageManager.NameNotFoundException e) {}

        CharSequence[] entryValues;
        CharSequence[] entries;
        if (values != null) {
            // Names fall back to the raw values when missing or mismatched, so both arrays stay
            // the same length; for example, 3 values and 2 names gives labels equal to the 3
            // values.
            if (names == null || names.length != values.length) {
                names = values;
            }
            // Index 0 is reserved for "none", so 3 shader values give 4 entries.
            entryValues = new CharSequence[values.length + 1];
            entryValues[0] = "none";
            System.arraycopy(values, 0, entryValues, 1, values.length);

            entries = new CharSequence[names.length + 1];
            entries[0] = context.getText(R.string.shader_none);
            System.arraycopy(names, 0, entries, 1, names.length);
        } else {
            entryValues = new CharSequence[] { "none" };
            entries = new CharSequence[] { context.getText(R.string.shader_none) };
        }
        setEntryValues(entryValues);
        setEntries(entries);
    }
}
