package res;

import kr.co.talladex.newapp.R;

public final class StringIds {
    public static final int push_host = R.string.push_host;
    public static final int push_company_code = R.string.push_company_code;
    // Passed to the push broker as it is (not through getString): the app's code at the broker.
    public static final String push_app_code = "SRT";
}
