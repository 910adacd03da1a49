/*
 * Stand-in for the support library's fragment activity (FragmentActivity), ProGuard-renamed:
 * hands on to android.app.Activity; e() is its fragment manager.
 */
package android.support.a.a;

import android.app.Activity;
import android.app.FragmentManager;

public class l extends Activity {
    public FragmentManager e() {
        return getFragmentManager();
    }
}
