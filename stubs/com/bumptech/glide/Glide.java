// Stand-in for Glide, the image-loading library (served only as an AAR): Glide.with(activity).load(drawableId).into(imageView)
// loads a drawable into an ImageView.
package com.bumptech.glide;

import android.app.Activity;

public class Glide {
    /** The request manager of an activity. */
    public static RequestManager with(Activity activity) {
        // A new manager on each call; Glide reuses one per activity.
        return new RequestManager(activity);
    }
}
