// Stand-in for androidx.core's ResourcesCompat.getDrawable (Google's repository only).
package androidx.core.content.res;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public class ResourcesCompat {
    public static Drawable getDrawable(Resources res, int id, Resources.Theme theme) {
        // Needs API 21 here; androidx also works earlier.
        return res.getDrawable(id, theme);
    }
}
