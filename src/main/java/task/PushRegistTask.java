/*
 * Registers this device's stored push token with the push broker on a background thread, then logs
 * the broker's integer result.
 */
package task;

import kr.co.talladex.newapp.R;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;

import com.H2OSystech.SmartBrokerAPIs.ERBAPIs;

import kr.co.talladex.newapp.GlobalApplication;

import logging.Logger;

import res.StringIds;

import util.PrefsManager;

/**
 * "pushRegist": registers the stored push token ("TOKEN") with the push broker, under the same device id that
 * SrtFirebaseMessagingService asks the broker with.
 */
public class PushRegistTask extends AsyncTask<String, Void, Integer> {

    @Override
    protected Integer doInBackground(String... params) {
        // Any command other than "pushRegist" returns 0 without contacting the broker.
        if (!"pushRegist".equals(params[0])) {
            return 0;
        }
        Context context = GlobalApplication.getInstance();
        String token = PrefsManager.getInstance(context).getString("TOKEN");
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Removes colons and hyphens and upper-cases the rest, so "ab-12:cd" becomes "AB12CD". A
        // null id becomes the empty string.
        String deviceId = androidId == null ? "" : androidId.replace(":", "").replace("-", "").toUpperCase();
        return new ERBAPIs().pushRegist(context.getString(R.string.push_host), StringIds.push_app_code, deviceId,
                context.getString(R.string.push_company_code), token, 30);
    }

    @Override
    protected void onPostExecute(Integer result) {
        // Runs on the main thread after doInBackground, and the result is only logged.
        Logger.debug("pushRegist : " + result);
    }
}
