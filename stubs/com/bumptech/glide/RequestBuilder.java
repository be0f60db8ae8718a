// Stand-in for Glide's request builder (see Glide).
package com.bumptech.glide;

import android.app.Activity;
import android.widget.ImageView;

public class RequestBuilder {
    private final Activity activity;
    private final int resId;

    RequestBuilder(Activity activity, int resId) {
        this.activity = activity;
        this.resId = resId;
    }

    /** Shows the loaded drawable in the view. */
    public void into(ImageView view) {
        // Synchronous here; Glide loads asynchronously.
        view.setImageDrawable(activity.getDrawable(resId));
    }
}
