/*
 * Handles push traffic for the app. Each data message carries a JSON string under "PUSH_MSG"; it
 * is parsed, its "MSGIDX" is saved to preferences, and it becomes a high-priority notification
 * that opens the web activity. When a message index is present, the full text is first fetched
 * from the broker API with this device's id. The pushed text is replaced only when that call
 * returns 1. A refreshed token is stored under "TOKEN" before a registration task is started.
 */
package kr.co.talladex.newapp.push;

import kr.co.talladex.newapp.R;

import task.PushRegistTask;

import logging.Logger;
import util.PrefsManager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.H2OSystech.SmartBrokerAPIs.ERBAPIs;
import com.H2OSystech.SmartBrokerAPIs.GetMsgData;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import kr.co.talladex.newapp.webview.SRWebActivity;

import res.StringIds;

public class SrtFirebaseMessagingService extends FirebaseMessagingService {

		private final String tag = getClass().getSimpleName();
		/**
		 * Used as both the notification channel's id and its visible name.
		 */
		private final String channelId = "SRT";
		private NotificationCompat.Builder notificationBuilder = null;
		private NotificationManager notificationManager = null;
		/**
		 * Written by the dialog activities in their onStart and onStop; it is not read anywhere in
		 * this class.
		 */
		public static boolean inForeground = false;


		private void showNotification(String messageIdx, String message, String deviceId, JSONObject sendMap) {

			// The intent extra keeps the originally pushed text, even when the notification body
			// is later replaced by the fetched one.
			Intent intent = new Intent(this, SRWebActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("msg", message);

			ERBAPIs brokerApi = new ERBAPIs();
			GetMsgData msgData = new GetMsgData();

			if (!"".equals(messageIdx) && messageIdx != null) {
				 // msgData is filled by the broker call, and its rtnMsg is used only when the call
				 // returns 1.
				 int result = brokerApi.pushGetMsg(SrtFirebaseMessagingService.this.getString(R.string.push_host), StringIds.push_app_code, deviceId, SrtFirebaseMessagingService.this.getString(R.string.push_company_code), 30, msgData);

				 if (result == 1) message = msgData.rtnMsg;
			}

			// Request code 0 with FLAG_UPDATE_CURRENT means each new notification reuses one
			// PendingIntent and overwrites its "msg" extra. FLAG_IMMUTABLE is required from
			// Android 12.
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

			// Channels exist only from Android O; creating a channel whose id already exists does
			// not add a second one.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationChannel channel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_HIGH);
				notificationManager.createNotificationChannel(channel);
				notificationBuilder = new NotificationCompat.Builder(this, channelId);
			} else {
				notificationBuilder = new NotificationCompat.Builder(this);
			}

			notificationBuilder.setSmallIcon(R.drawable.notification_icon)
			.setContentTitle("SR 알림")
			.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
			.setContentText(sendMap.get("message").toString())
			.setSound(defaultSoundUri)
			.setAutoCancel(true)
			.setVibrate(new long[]{0, 500})
			.setWhen(System.currentTimeMillis())
			.setPriority(Notification.PRIORITY_HIGH)
			.setContentIntent(pendingIntent);

			// The fixed id 1 makes each new push replace the previous notification instead of
			// stacking up.
			notificationManager.notify(1, notificationBuilder.build());
		}

		private void registerPushToken(String newToken) {
			PushRegistTask registTask = new PushRegistTask();
		    // The task gets only the action name "pushRegist"; onNewToken saves the token to
		    // preferences before calling this.
		    registTask.execute(new String[]{ "pushRegist" });
		}

		@Override
		public void onMessageReceived(RemoteMessage remoteMessage) {

			Logger.debug("From: " + remoteMessage.getFrom());

			// Messages with no data payload skip parsing and produce no notification.
			if (remoteMessage.getData().size() > 0) {
		        Logger.debug("Message data payload: " + remoteMessage.getData());
				// If the key is missing the value is null, and the parse below fails. That failure
				// and malformed JSON both end in the catch, so no notification is shown.
				String requestBody = remoteMessage.getData().get("PUSH_MSG");
				
				JSONObject pushMessage = new JSONObject();
				JSONParser parser = new JSONParser();
				
				try {
					pushMessage = (JSONObject) parser.parse(requestBody);
					String messageIdx = (String) pushMessage.get("MSGIDX");
					String message = (String) pushMessage.get("message");
					String deviceId = getPushDeviceId();
					// The index is saved before the notification is built, so it is stored even if
					// building the notification later throws.
					PrefsManager.getInstance(this).putString("MSGIDX", messageIdx);
					showNotification(messageIdx, message, deviceId, pushMessage);					
		        } catch (Exception e) {
		          Logger.info("H2oPushApi : " + e.getMessage());
		        }				
			}

			if (remoteMessage.getNotification() != null) {
		        Logger.debug("Message Notification Body: " + remoteMessage.getNotification().getBody());
		    }
			
		}

		@Override
		public void onNewToken(String newToken) {
			Logger.debug("Refreshed token: " + newToken);
			PrefsManager.getInstance(this).putString("TOKEN", newToken);
			registerPushToken(newToken);
		}
		
		/**
		 * Builds the id from ANDROID_ID with every ':' and '-' removed and then uppercased, so
		 * "ab-12" becomes "AB12". Any exception leaves the result as "".
		 */
		public String getPushDeviceId() {
			String deviceId = "";
			try {
				
				// the MAC address is read but not used for the id
				WifiManager wifiMan = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiMan.getConnectionInfo();
				wifiInfo.getMacAddress();
				
				String androidId = android.provider.Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
				
				deviceId = androidId.replace(":", "").replace("-", "");
				deviceId = deviceId.toUpperCase();
			}
			catch (Exception e) {
			}
			return deviceId;
		}
}
