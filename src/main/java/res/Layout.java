package res;

import kr.co.talladex.newapp.R;

public final class Layout {
    public static final int dialog_force = R.layout.dialog_force;
    public static final int item_force_list = R.layout.item_force_list;
    public static final int dialog_foreground = R.layout.dialog_foreground;
    public static final int activity_offline = R.layout.activity_offline;
}
