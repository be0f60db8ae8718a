/*
 * Home-screen widget provider with four buttons. onUpdate calls updateWidget for each widget id,
 * and updateWidget binds each button to a broadcast sent back to this class with its own action.
 * onReceive maps the action. Buttons one and two open SRMainActivity in a fresh task with a btnNo
 * extra of "1" or "2". Buttons three and four launch another app if it is installed, or otherwise
 * open a store page for it.
 */
package kr.co.talladex.newapp.widget;

import kr.co.talladex.newapp.R;

import logging.Logger;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.RemoteViews;

import kr.co.talladex.newapp.main.SRMainActivity;

public class SRWidget extends AppWidgetProvider {

	/**
	 * Treats a package as installed when getPackageInfo does not throw NameNotFoundException. The
	 * GET_ACTIVITIES flag only changes what the returned info contains.
	 */
	private boolean isPackageInstalled(String packageName, Context context) {
		PackageManager pm = context.getPackageManager();
		try {
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			return true;

		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK is needed on both paths because a broadcast receiver's context is not
	 * an activity.
	 */
	private void launchOrMarket(String packageName, Context context) {

		if (isPackageInstalled(packageName, context)) {
			PackageManager pm = context.getPackageManager();
			Intent intent = pm.getLaunchIntentForPackage(packageName);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);

		} else {
			Logger.info("설치 안되어 있음");
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			intent.addCategory("android.intent.category.DEFAULT");
			intent.setData(Uri.parse("market://details?id=" + packageName));
			try {
				// If no installed app handles the store URI, the click only logs a message.
				context.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Logger.info("스토어 앱 없음");
			}
		}
	}

	/**
	 * Same flow as launchOrMarket, but the store fallback is a fixed URI that does not depend on
	 * packageName.
	 */
	private void launchOrOneStore(String packageName, Context context) {

		if (isPackageInstalled(packageName, context)) {
			PackageManager pm = context.getPackageManager();
			Intent intent = pm.getLaunchIntentForPackage(packageName);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);

		} else {
			Logger.info("설치 안되어 있음");
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			intent.addCategory("android.intent.category.DEFAULT");
			intent.setData(Uri.parse("onestore://common/product/0000750778"));
			try {
				context.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Logger.info("스토어 앱 없음");
			}
		}
	}

	static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.sr_widget);

		// All four buttons share request code 0, but their intents differ in action, so each one
		// gets its own PendingIntent instead of reusing one.
		PendingIntent btn1Intent = PendingIntent.getBroadcast(context, 0,
				new Intent(context, SRWidget.class).setAction("kr.co.talladex.newapp.BUTTON1"),
				PendingIntent.FLAG_IMMUTABLE);
		views.setOnClickPendingIntent(R.id.favor_btn, btn1Intent);

		PendingIntent btn2Intent = PendingIntent.getBroadcast(context, 0,
				new Intent(context, SRWidget.class).setAction("kr.co.talladex.newapp.BUTTON2"),
				PendingIntent.FLAG_IMMUTABLE);
		views.setOnClickPendingIntent(R.id.recent_btn, btn2Intent);

		PendingIntent btn3Intent = PendingIntent.getBroadcast(context, 0,
				new Intent(context, SRWidget.class).setAction("kr.co.talladex.newapp.BUTTON3"),
				PendingIntent.FLAG_IMMUTABLE);
		views.setOnClickPendingIntent(R.id.rlp_btn, btn3Intent);

		PendingIntent btn4Intent = PendingIntent.getBroadcast(context, 0,
				new Intent(context, SRWidget.class).setAction("kr.co.talladex.newapp.BUTTON4"),
				PendingIntent.FLAG_IMMUTABLE);
		views.setOnClickPendingIntent(R.id.safe_btn, btn4Intent);

		// Pushes the bound views to this one widget instance.
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		// The superclass dispatches the standard widget broadcasts, such as updates, to onUpdate.
		super.onReceive(context, intent);
		String action = intent.getAction();

		// Built for every broadcast but used only by the first two buttons.
		Intent intent2 = new Intent(context, SRMainActivity.class);

		if (action.equals("kr.co.talladex.newapp.BUTTON1")) {
			intent2.putExtra("btnNo", "1");
			// NEW_TASK together with CLEAR_TASK discards any existing task, so the main activity
			// starts fresh and reads btnNo.
			intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			context.startActivity(intent2);
		}

		if (action.equals("kr.co.talladex.newapp.BUTTON2")) {
			intent2.putExtra("btnNo", "2");
			intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			context.startActivity(intent2);
		}

		// Buttons three and four hand off to other apps and do not open this app's activity.
		if (action.equals("kr.co.talladex.newapp.BUTTON3")) {
			launchOrMarket("com.RLP.railpolice", context);
		}

		if (action.equals("kr.co.talladex.newapp.BUTTON4")) {
			launchOrOneStore("com.eq4all.safe4all.one", context);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

		// Rebinds the button intents on every widget id the system passes in.
		for (int appWidgetId : appWidgetIds) {
			updateWidget(context, appWidgetManager, appWidgetId);
		}
	}

	@Override
	public void onEnabled(Context context) {
	}

	@Override
	public void onDisabled(Context context) {
	}
}
