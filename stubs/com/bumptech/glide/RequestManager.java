// Stand-in for Glide's request manager (see Glide).
package com.bumptech.glide;

import android.app.Activity;

public class RequestManager {
    private final Activity activity;

    RequestManager(Activity activity) {
        this.activity = activity;
    }

    /** Loads a drawable resource. */
    public RequestBuilder load(Integer resId) {
        // A null id throws on unboxing here; Glide treats it as a failed load.
        return new RequestBuilder(activity, resId);
    }
}
