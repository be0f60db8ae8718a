// Stand-in for the renamed androidx ContextCompat.checkSelfPermission.
package compat;

import android.content.Context;

public class PermissionHelper {
    public static int checkPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
