/*
 * Hands the Application to GlobalApplication as its app context at startup.
 */
package startup;

import android.app.Application;

import kr.co.talladex.newapp.GlobalApplication;

public class ApplicationInitializer {
    // Runs from GlobalApplication.attachBaseContext, before onCreate.
    public static void initialize(Application application) {
        GlobalApplication.setAppContext(application);
    }
}
