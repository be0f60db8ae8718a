// Stand-in for the renamed androidx ContextCompat.checkSelfPermission.
package permission;

import android.content.Context;

public class PermissionHelper {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
