package y2;

import kr.co.talladex.newapp.R;

public final class Layout {
    public static final int sroffline_detail_fragment = R.layout.sroffline_detail_fragment;
    public static final int offline_detail_item = R.layout.offline_detail_item;
    public static final int sr_widget = R.layout.sr_widget;
}
