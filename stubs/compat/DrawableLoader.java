// Stand-in for the renamed androidx ResourcesCompat.getDrawable.
package compat;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public class DrawableLoader {
    public static Drawable getDrawable(Resources res, int id, Resources.Theme theme) {
        return res.getDrawable(id, theme);
    }
}
