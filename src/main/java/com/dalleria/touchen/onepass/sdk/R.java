package com.dalleria.touchen.onepass.sdk;

/**
 * The SDK's resources: aapt makes them for the app's package, this holder names them where the
 * SDK's classes look for them.
 */
public final class R {

    private R() {
    }

    public static final class layout {
        public static final int op_custom_dialog_layout = kr.co.talladex.newapp.R.layout.op_custom_dialog_layout;
        public static final int op_waiting = kr.co.talladex.newapp.R.layout.op_waiting;
    }

    public static final class id {
        public static final int alertTitle = kr.co.talladex.newapp.R.id.alertTitle;
        public static final int message = kr.co.talladex.newapp.R.id.message;
        public static final int icon = kr.co.talladex.newapp.R.id.icon;
        public static final int titleDivider = kr.co.talladex.newapp.R.id.titleDivider;
        public static final int topPanel = kr.co.talladex.newapp.R.id.topPanel;
        public static final int customPanel = kr.co.talladex.newapp.R.id.customPanel;
    }
}
