/*
 * Stand-in for the support library's dialog fragment (DialogFragment), ProGuard-renamed: hands on
 * to android.app.DialogFragment; a(manager, tag) shows it.
 */
package android.support.a.a;

import android.app.DialogFragment;
import android.app.FragmentManager;

public class h extends DialogFragment {
    public void a(FragmentManager manager, String tag) {
        show(manager, tag);
    }
}
