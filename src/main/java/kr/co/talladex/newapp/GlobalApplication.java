/*
 * Android application class that runs startup initialization as soon as the base context is
 * attached. In onCreate it publishes itself as the static instance, installs an activity-lifecycle
 * tracker, loads the API key from a string resource, reads the ENV metadata into the static
 * environment field and logs the signing-key hash. The inner tracker counts started activities and
 * updates foregroundState, which isForeground reads. The static fields are shared across the
 * process, and getInstance returns null until onCreate has run.
 */
package kr.co.talladex.newapp;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;

import logging.Logger;
import startup.ApplicationInitializer;

public class GlobalApplication extends Application {
    public static Context appContext;
    private static Activity currentActivity;
    /**
     * Volatile so that the reference assigned in onCreate is visible to other threads that call
     * getInstance.
     */
    private static volatile GlobalApplication instance = null;
    /**
     * Declaration order matters because isForeground compares ordinals: BACKGROUND must stay
     * first, and both later states count as foreground.
     */
    public enum ForegroundState {
        BACKGROUND,
        RETURNED_TO_FOREGROUND,
        FOREGROUND
    }
    private ForegroundState foregroundState = ForegroundState.BACKGROUND;

    private static String packageName;

    // 빌드 환경 전역 변수
    public static String environment = "DEV"; // 해당 변수의 Default는 "DEV"로 셋팅하세요.

    private String senderId = "YOUR_SENDER_ID";
    private String apiKey = "YOUR_API_KEY";

    /**
     * 싱글톤
     */
    public static GlobalApplication getInstance() {
        return instance;
    }

    /**
     * 해쉬키
     */
    public static String getKeyHash(final Context context) {
        // Returns null if the package info lookup throws. Otherwise it hashes each signing
        // certificate with SHA (SHA-1), Base64-encodes it with flag 0 (DEFAULT, which appends a
        // newline), logs it and keeps only the last one. It returns null if hashing failed before
        // any key was set.
        PackageInfo packageInfo = null;

        try {
            PackageManager pm = context.getPackageManager();
            String packageName = context.getPackageName();
            int flags = PackageManager.GET_SIGNATURES;
            packageInfo = pm.getPackageInfo(packageName, flags);
        } catch (Exception e) {
            Logger.error("name not found : " + e.toString());
            return null;
        }

        Signature[] signatures = packageInfo.signatures;

        String key = null;

        try {
            for (Signature signature : signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                key = new String(Base64.encode(md.digest(), 0));

                Logger.info("KeyHash : " + key);
            }

        } catch (Exception e) {
            Logger.error("name not found : " + e.toString());
        }

        if (key != null) {
            return key;
        } else {
            return null;
        }
    }

    /**
     * Bundle String
     */
    public static String getBundleString(Bundle bundle, String key, String defaultValue) {
        // Returns defaultValue when the key has no string mapping; the bundle itself must be
        // non-null.
        return bundle.getString(key, defaultValue);
    }

    public static void setAppContext(Context mAppContext) {
        appContext = mAppContext;
    }

    public static void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    @Override
    protected void attachBaseContext(Context base) { // onCreate 보다 먼저 실행되는 곳이며 Context를 받아옴.
        super.attachBaseContext(base);
        // Runs before onCreate, so the initializer sees this application before instance, apiKey
        // and environment are set.
        ApplicationInitializer.initialize(this);
    }

    public boolean isForeground() {
        return foregroundState.ordinal() > ForegroundState.BACKGROUND.ordinal();
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned before the other steps so that code reached from them can already use
        // getInstance.
        instance = this;

        //싱글톤

        // background에서 앱이 실행된 후 foreground로 오는 상태 추적
        registerActivityLifecycleCallbacks(new ActivityTracker());

        // Replaces the placeholder value with the string resource.
        setApiKey(getString(R.string.apiKey));

        try {
            // packageName
            packageName = this.getPackageName();
            PackageManager packageManager = this.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo
                    (getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = applicationInfo.metaData;
            // Reads the ENV meta-data entry and falls back to "DEV" when it is absent; if the
            // lookup throws NameNotFoundException, environment keeps its previous value.
            environment = getBundleString(metaData, "ENV", "DEV");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // 반환값은 사용하지 않음
        environment.equalsIgnoreCase("DEV");

        // 키해시
        final String keyHash = getKeyHash(this);
        Log.e("K05", "HASHKEY : " + keyHash);
    }

    /**
     * 백그라운드 및 포그라운드 상태 추적
     */
    public class ActivityTracker implements ActivityLifecycleCallbacks {
        /**
         * Number of activities between onStart and onStop. Overlapping activities during a
         * transition keep it above zero, so switching screens does not register as going to the
         * background.
         */
        private int startedCount = 0;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Activity가 생성될 때 호출됩니다.
        }
        @Override
        public void onActivityStarted(Activity activity) {
            startedCount++;
            // Example: the first start takes the count from 0 to 1 and gives
            // RETURNED_TO_FOREGROUND, and an overlapping second start (2) gives FOREGROUND.
            // Stopping one activity (1) leaves FOREGROUND unchanged, and only reaching 0 in
            // onActivityStopped gives BACKGROUND.
            if (startedCount == 1) {
                foregroundState = ForegroundState.RETURNED_TO_FOREGROUND;
            } else if (startedCount > 1) {
                foregroundState = ForegroundState.FOREGROUND;
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Activity가 포그라운드로 갈 때 호출됩니다.
        }
        @Override
        public void onActivityPaused(Activity activity) {
            // Activity가 백그라운드로 갈 때 호출됩니다.
        }
        @Override
        public void onActivityStopped(Activity activity) {
            startedCount--;
            if (startedCount == 0) {
                foregroundState = ForegroundState.BACKGROUND;
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            // Activity의 상태가 저장될 때 호출됩니다.
        }
        @Override
        public void onActivityDestroyed(Activity activity) {
            // Activity가 파괴될 때 호출됩니다.
        }
    }
}
