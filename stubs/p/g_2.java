// Stand-in for the renamed (ProGuard-mangled) androidx ContextCompat.checkSelfPermission.
package p;

import android.content.Context;

public class g_2 {
    public static int a(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
