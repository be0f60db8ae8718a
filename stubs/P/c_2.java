// Stand-in for an image-loading library's request chain under renamed names (served only as an AAR):
// c_2.v(activity).s(drawableId).o0(imageView) loads a drawable into an ImageView.
package P;

import android.app.Activity;
import android.widget.ImageView;

public class c_2 {
    private final Activity activity;
    private int resId;

    private c_2(Activity activity) {
        this.activity = activity;
    }

    /** The request manager of an activity. */
    public static c_2 v(Activity activity) {
        return new c_2(activity);
    }

    /** Loads a drawable resource. */
    public c_2 s(int resId) {
        this.resId = resId;
        return this;
    }

    /** Shows the loaded drawable in the view. */
    public void o0(ImageView view) {
        view.setImageDrawable(activity.getDrawable(resId));
    }
}
