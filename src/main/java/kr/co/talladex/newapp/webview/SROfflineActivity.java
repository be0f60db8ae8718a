/*
 * Hosts the offline screens in a fragment container and offers static helpers. These format
 * numbers, dates and times, check connectivity, go back to the main screen, manage the fragment
 * back stack and show a "connection restored" dialog. The static activity, context and
 * fragmentManager fields are set in onCreate, and onResume sets the first two again, so that
 * static callers such as the network monitor reach the live instance. While resumed, the screen
 * listens for connectivity changes, through a broadcast receiver before Android N and through a
 * network callback from N on. When connectivity comes back, it offers to return to the main
 * screen.
 */
package kr.co.talladex.newapp.webview;

import kr.co.talladex.newapp.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import kr.co.talladex.newapp.GlobalApplication;
import kr.co.talladex.newapp.main.SRMainActivity;
import kr.co.talladex.newapp.monitor.SRNetworkMonitor;

import logging.Logger;

public class SROfflineActivity extends FragmentActivity {
	
	/**
	 * Set to this activity in onCreate and onResume; showConnectionDialog falls back to the
	 * application context when it is still null.
	 */
	public static Context context = null;
	public static Activity activity = null;
	public static FragmentManager fragmentManager = null;
	public static FragmentTransaction fragmentTransaction = null;
	/**
	 * Kept so that repeated "connected" events show at most one dialog at a time.
	 */
	public static AlertDialog dialog = null;
	
    private SRNetworkMonitor networkMonitor = null;
    private ConnectivityManager.NetworkCallback networkCallback = null;
    
    /**
     * Groups digits with commas, so "1234567" becomes "1,234,567" and "0012" becomes "12". Text
     * that is not a number or does not fit in an int throws NumberFormatException, and "" is
     * returned unchanged.
     */
    public static String formatNumber(String str) {

        if (str.isEmpty()) return str;

        int number = Integer.valueOf(str);
        DecimalFormat decimalFormat = new DecimalFormat("###,###");
        return decimalFormat.format(number);
    }
    
    /**
     * Only the hour before the first ':' is read; minutes and anything after them are ignored.
     */
    public static String getAmPm(String time) {

        if (time.isEmpty()) return time;

        String[] localTime = time.split(":");
        int hour = Integer.valueOf(localTime[0]);

        // Noon and later is "PM"; for example "13:05" gives "PM".
        if (hour >= 12)
            return "PM";
        else
            return "AM";

    }
    
    /**
     * Expects the input as yyyyMMdd. Format 0 gives "yyyy년 MM월 dd일", and any other value adds a
     * '/' after the year. A weekday mark in parentheses is then appended. Input that does not
     * parse returns "".
     */
    public static String formatDate(String sDate, int format) {

        SimpleDateFormat dtFormat;
        if (sDate.isEmpty()) return sDate;

        SimpleDateFormat oldFormat = new SimpleDateFormat("yyyyMMdd");
        oldFormat.setTimeZone(TimeZone.getTimeZone("KST"));

        if (format == 0)
            dtFormat = new SimpleDateFormat("yyyy년 MM월 dd일");
        else
            dtFormat = new SimpleDateFormat("yyyy년 /MM월 dd일");

        try {
            String date = dtFormat.format(oldFormat.parse(sDate));
            Date dt = oldFormat.parse(sDate);

            Calendar cal = Calendar.getInstance();
            cal.setTime(dt);
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, which matches the order of the
            // cases below.
            int day = cal.get(Calendar.DAY_OF_WEEK);
            switch (day) {
                case 1:
                    return date += "(일)";
                case 2:
                    return date += "(월)";
                case 3:
                    return date += "(화)";
                case 4:
                    return date += "(수)";
                case 5:
                    return date += "(목)";
                case 6:
                    return date += "(금)";
                case 7:
                    return date += "(토)";
            }
            return date;
        } catch (ParseException e) {
            return "";
        }
    }

    /**
     * Parses the text as an int and prints it back, so "007" becomes "7" and "000" becomes "0".
     * Non-numeric text throws NumberFormatException.
     */
    public static String stripLeadingZeros(String str) {

        if (str.isEmpty()) return str;

        return String.valueOf(Integer.valueOf(str));
    }

    /**
     * Reads HHmmss and drops the seconds, so "093015" becomes "(09:30)" for format 0 and "09:30"
     * for any other format. Text that does not parse gives "".
     */
    public static String formatTime(String str, int format) {

        if (str.isEmpty()) return str;

        SimpleDateFormat dtFormat = new SimpleDateFormat("HHmmss");
        SimpleDateFormat newFormat;

        if (format == 0)
            newFormat = new SimpleDateFormat("(HH:mm)");
        else
            newFormat = new SimpleDateFormat("HH:mm");

        try {
            return newFormat.format(dtFormat.parse(str));
        } catch (ParseException e) {
            return "";
        }
    }
    
    /**
     * Returns true when any of the mobile, Wi-Fi, WiMAX or Ethernet networks reports itself
     * connected. A missing WiMAX or Ethernet network simply counts as not connected.
     */
    public static boolean isNetworkConnected(Context context) {
        boolean isConnected = false;

        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = conn.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo wimax = conn.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
        NetworkInfo ethernet = conn.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);

        boolean isWimaxConnected = wimax != null && wimax.isConnected();

        if (mobile != null) {
            isConnected = mobile.isConnected() || wifi.isConnected() || isWimaxConnected;
        } else {
            isConnected = wifi.isConnected() || isWimaxConnected;
        }

        // && binds tighter than ||, so this reads as (Ethernet connected) OR the earlier result.
        isConnected = ethernet != null && ethernet.isConnected() || isConnected;

        return isConnected;
    }
    
    /**
     * Starts the main screen and then finishes this one. Each step is skipped on its own when its
     * static field is null.
     */
    public static void returnToMain() {
    	if(context!= null) {
       	 	Intent intent = new Intent(context, SRMainActivity.class);
     	 	context.startActivity(intent);
    	}
    	
    	if(activity!= null) {
       	 	activity.finish();
    	}
    }
    
    /**
     * Pops only when the back stack has entries. The first OfflineFragment was added without a
     * back-stack entry, so it always stays.
     */
    public static void popFragment() {
        if (fragmentManager != null) {
            if (fragmentManager.getBackStackEntryCount() != 0) {
                fragmentManager.popBackStack();
            }
        }
    }
    
    /**
     * Only a "connected" event while the app is in the foreground can show the dialog; a
     * "disconnected" event is only logged. The dialog and showing checks keep repeated events from
     * stacking dialogs.
     */
    public static void showConnectionDialog(final Boolean isConnected) {
        Logger.info("isConnected : " + isConnected);
        if (GlobalApplication.getInstance().isForeground() && isConnected) {

            if (context == null)
                context = GlobalApplication.getInstance().getApplicationContext();

            if (dialog == null || !dialog.isShowing()) {

                if (!activity.isFinishing()) {
                    dialog = new AlertDialog.Builder(context)
                            .setTitle("안내")
                            .setMessage("인터넷 연결상태를 회복했습니다. 초기화면으로 이동할까요?")
                            .setNegativeButton("아니오", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setPositiveButton("이동하기", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Leaves for the main screen first and then dismisses the
                                    // dialog.
                                    returnToMain();
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            }

        }
    }
    
    /**
     * Swaps the detail fragment into the container and records a back-stack entry, so Back or
     * popFragment returns to the list. Does nothing before onCreate has set fragmentManager.
     */
    public static void showDetail(OfflineFragment.OfflineItem item) {
        if (fragmentManager != null) {
            OfflineDetailFragment fragment = OfflineDetailFragment.newInstance(item);
            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.fragment_container, fragment);
            fragmentTransaction.addToBackStack("SROfflineDetailFragment");
            fragmentTransaction.commit();
        }
    }
    
    /**
     * The null checks make repeated calls harmless. Before N, the SRNetworkMonitor receiver routes
     * CONNECTIVITY_ACTION broadcasts back through the static showConnectionDialog. From N on, a
     * network callback does the same job.
     */
    public void registerNetworkListener() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            if (networkMonitor == null) {
                IntentFilter ifilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                networkMonitor = new SRNetworkMonitor();
                registerReceiver(networkMonitor, ifilter);
            }
        } else {
            if (networkCallback == null) {

                NetworkRequest.Builder builder = new NetworkRequest.Builder();
                networkCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(final Network network) {
                    	// Network callbacks arrive off the main thread, so they are posted to the
                    	// main looper before a dialog is built.
                    	new Handler(getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                            	showConnectionDialog(true);
                            }
                        });
                    }

                    @Override
                    public void onLost(final Network network) {
                    	new Handler(getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                            	showConnectionDialog(false);
                            }
                        });
                    }
                };

                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                connectivityManager.registerNetworkCallback(builder.build(), networkCallback);
            }
        }
    }
    
    public void unregisterNetworkListener() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // Clearing the field after unregistering lets the next registerNetworkListener create
            // a new listener.
            if (networkMonitor != null) {
                unregisterReceiver(networkMonitor);
                networkMonitor = null;
            }
        } else {
            if (networkCallback != null) {
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                connectivityManager.unregisterNetworkCallback(networkCallback);
                networkCallback = null;
            }
        }
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before the layout and fragments are created, so static helpers can use this instance
		// during the rest of setup.
		activity = this;
		context = this;
		GlobalApplication.setCurrentActivity(this);
		Logger.info("OfflineActivity - onCreate");
		setContentView(R.layout.activity_offline);
        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        // Added without addToBackStack, so this list fragment is the bottom of the stack that
        // popFragment never removes.
        fragmentTransaction.add(R.id.fragment_container, new OfflineFragment());
        fragmentTransaction.commit();
	}
	
    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so connectivity is watched only while this
        // screen is in front.
        unregisterNetworkListener();
        Logger.info("OfflineActivity - onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerNetworkListener();
        // Assigned again so that, after returning to the front, this instance is once more the one
        // that static calls reach.
        activity = this;
        context = this;
        Logger.info("OfflineActivity - onResume");
    }
	
    @Override
    protected void onStart() {
        super.onStart();
        Logger.info("OfflineActivity - onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.info("OfflineActivity - onStop");
    }
}
