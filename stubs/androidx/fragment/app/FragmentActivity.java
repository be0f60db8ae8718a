// Stand-in for androidx.fragment (served only by Google's repository): an activity that hands out the framework's fragment manager.
package androidx.fragment.app;

import android.app.Activity;

@SuppressWarnings("deprecation")
public class FragmentActivity extends Activity {
    public FragmentManager getSupportFragmentManager() {
        // A new wrapper on each call; androidx returns one manager.
        return new FragmentManager(getFragmentManager());
    }
}
