package res;

import kr.co.talladex.newapp.R;

public final class Id {
    public static final int list_view = R.id.list_view;
    public static final int btn_ok = R.id.btn_ok;
    public static final int item_number = R.id.item_number;
    public static final int item_text = R.id.item_text;
    public static final int title_text = R.id.title_text;
    public static final int message_text = R.id.message_text;
    public static final int btn_detail = R.id.btn_detail;
    public static final int btn_close = R.id.btn_close;
    public static final int fragment_container = R.id.fragment_container;
}
