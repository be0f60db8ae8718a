// Stand-in for androidx.fragment (served only by Google's repository): the framework's fragment under the androidx name.
package androidx.fragment.app;

/**
 * A framework fragment here, unlike androidx's own class.
 */
@SuppressWarnings("deprecation")
public class Fragment extends android.app.Fragment {
}
