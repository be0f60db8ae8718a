package res;

import kr.co.talladex.newapp.R;

public final class Drawable {
    public static final int notification_icon = R.drawable.notification_icon;
}
