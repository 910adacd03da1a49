/*
 * Checks the shader preference's dialog, opened each time by openShaderChoice from a fresh
 * SettingsActivity. With no shader pack installed, it offers only None and a neutral button that
 * opens the pack's store page. With a pack installed and its resources faked, the pack's shader
 * values follow None and the button is hidden.
 */
package com.zalvevik.gba.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.Looper;
import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The shader choice in SettingsActivity, with and without the shader pack.
 */
@RunWith(RobolectricTestRunner.class)
public class ShaderListPreferenceTest {
    private static final String PACK = "com.zalvevik.shaderpack";

    /**
     * Set by openShaderChoice so a test can look up the preference afterwards.
     */
    private SettingsActivity activity;

    /** Opens the settings and clicks the shader preference; gives the dialog it shows. */
    private AlertDialog openShaderChoice() {
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Idling after setup and again after the click lets posted work finish, so the latest
        // alert dialog is the shader one.
        shadowOf(Looper.getMainLooper()).idle();
        // Position 0 must be the shader preference.
        activity.getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void withoutThePackOnlyNoneAndAnInstallButton() {
        AlertDialog dialog = openShaderChoice();

        assertArrayEquals(new CharSequence[]{"None"}, shadowOf(dialog).getItems());
        assertEquals("Install shaders", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());

        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=" + PACK, intent.getDataString());
    }

    @Test
    public void packShadersFollowNoneShowingValuesWhenNamesDoNotPair() {
        PackageInfo pack = new PackageInfo();
        pack.packageName = PACK;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pack);
        Resources own = RuntimeEnvironment.getApplication().getResources();
        // The pack's resources reuse the app's assets and override only two lookups: getIdentifier
        // gives 1 for shaders, 2 for shader_names and 0, meaning not found, for any other name.
        ShadowPackageManager.resources.put(PACK, new Resources(own.getAssets(), own.getDisplayMetrics(),
                own.getConfiguration()) {
            @Override
            public int getIdentifier(String name, String type, String packageName) {
                return name.equals("shaders") ? 1 : name.equals("shader_names") ? 2 : 0;
            }

            @Override
            public CharSequence[] getTextArray(int id) {
                // Three values against two names don't pair, so the expected entries are None and
                // then the raw values crt, lcd and scale2x.
                return id == 1 ? new CharSequence[]{"crt", "lcd", "scale2x"}
                        : new CharSequence[]{"CRT", "LCD"};
            }
        });

        AlertDialog dialog = openShaderChoice();

        assertArrayEquals(new CharSequence[]{"None", "crt", "lcd", "scale2x"}, shadowOf(dialog).getItems());
        assertFalse(dialog.getButton(AlertDialog.BUTTON_NEUTRAL).isShown());
        ListPreference preference = (ListPreference) activity.findPreference("shader");
        assertArrayEquals(new CharSequence[]{"none", "crt", "lcd", "scale2x"}, preference.getEntryValues());
        // Opening the dialog leaves the value at none, the first entry value.
        assertEquals("none", preference.getValue());
    }
}
