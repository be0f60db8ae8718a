// Stand-in for androidx.core's ContextCompat.checkSelfPermission (Google's repository only).
package androidx.core.content;

import android.content.Context;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        // Needs API 23, unlike androidx, which also works on earlier releases.
        return context.checkSelfPermission(permission);
    }
}
