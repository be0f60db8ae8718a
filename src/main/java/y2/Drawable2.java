package y2;

import kr.co.talladex.newapp.R;

public final class Drawable2 {
    public static final int ic_train_type = R.drawable.ic_train_type;
}
