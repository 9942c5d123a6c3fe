/*
 * Receives Firebase Cloud Messaging tokens and messages for the app, registers the token with the
 * backend and turns incoming pushes into system notifications. When a token arrives, the service
 * reports it to the server through the device-token endpoint and a notification registration,
 * saves it under two preference keys, then broadcasts "configureKeys". On creation it checks
 * whether an older registration id exists without a Firebase one and, if so, fetches the current
 * token and reports it. Messages either trigger a digital key refresh (silent pushes) or build a
 * notification that opens MainActivity with an optional link and url.
 */
package com.seltetor.google.gcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.seltetor.R;
import com.seltetor.fragments.MainActivity;
import com.seltetor.models.DeviceToken;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.DeviceTokenAPI;
import com.seltetor.sdk.ModelResult;
import com.seltetor.sdk.NotificationAPI;
import com.seltetor.utils.StringUtils;
import com.seltetor.utils.Utils;

import java.util.Map;
import java.util.UUID;

public class GcmManager extends FirebaseMessagingService {

	public static final int NOTIFICATION_ID = 1;
	public static final String PROPERTY_REG_ID = "registration_id";
	public static final String PROPERTY_REG_ID_FIREBASE = "registration_id_firebase";

	NotificationManager mNotificationManager;
	private Context context;
	
	public GcmManager() {
		// The service instance is its own context; preferences are not read here because the base
		// context is attached only later, in onCreate.
		this.context = this;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Preferences can be read once the system has attached the service's context.
		checkForOldToken();
	}
	
	@Override
	public void onNewToken(String token) {
		// This must run before storeRegistrationId: saveDeviceToken reads the previous id from
		// PROPERTY_REG_ID, so the server receives both the old and new id.
		saveDeviceToken(token);
		storeRegistrationId(token);
		sendRegistrationToServer(token);
		Intent i = new Intent();
		i.setAction("configureKeys");
		sendBroadcast(i);
	}
	
	/**
	 * Writes the same id under both keys, which makes later checkForOldToken calls skip the
	 * migration branch.
	 */
	private void storeRegistrationId(String regid) {
		Utils.saveSharePersistent(context, PROPERTY_REG_ID, regid);
		Utils.saveSharePersistent(context, PROPERTY_REG_ID_FIREBASE, regid);
	}
	
	/**
	 * Prefers the Firebase key and falls back to the older key only when the Firebase lookup
	 * returns null.
	 */
	public String getRegistrationId() {
		String firebaseRegistrationId = getFirebaseRegistrationId();
		if(firebaseRegistrationId != null)
			return firebaseRegistrationId;
		
		return Utils.getSharePersistent(context, PROPERTY_REG_ID);
	}
	
	private String getFirebaseRegistrationId(){
		return Utils.getSharePersistent(context, PROPERTY_REG_ID_FIREBASE);	
	}
	
	/**
	 * With no saved DEVICE_TOKEN the server is asked to create one, and the returned token is
	 * stored; otherwise the existing token is updated. Both calls pass the previously stored id
	 * and the new one.
	 */
	private void saveDeviceToken(String regid) {
		String deviceToken =  Utils.getSharePersistent(context, "DEVICE_TOKEN");
		String currentGcmFireRegistrationId = Utils.getSharePersistent(context, PROPERTY_REG_ID);
		
		if (StringUtils.isEmpty(deviceToken)) {
			new DeviceTokenAPI(context).deviceToken(new DefaultHttpCallback(){
				@Override
				public void onSuccess(ModelResult result) {
					DeviceToken token = (DeviceToken)result.getObj();
					
					if (token != null) {
						Utils.saveSharePersistent(context, "DEVICE_TOKEN", token.getDeviceToken());
					}
				}
			}, currentGcmFireRegistrationId, regid);
		} else {
			new DeviceTokenAPI(context).updateToken(new DefaultHttpCallback(){
				@Override
				public void onSuccess(ModelResult result) {
				}
			}, currentGcmFireRegistrationId, regid);
		}
	}
		
	private void sendRegistrationToServer(String regid) {
		// The member code comes from Utils.getToken and is sent with the new id; the null first
		// argument is passed as-is.
		String memberCode = Utils.getToken(context);

        new NotificationAPI(context).registerDevice(null, memberCode, regid);
	}
	
	/**
	 * Runs only for an install that has the older id but no Firebase id; it reports the fetched
	 * token but does not write PROPERTY_REG_ID_FIREBASE, so this branch repeats on each service
	 * creation until onNewToken stores it.
	 */
	private void checkForOldToken(){
		try{
			String gcmRegistrationId = Utils.getSharePersistent(context, PROPERTY_REG_ID);
			String firebaseRegistrationId = getFirebaseRegistrationId();

			if (!StringUtils.isEmpty(gcmRegistrationId) && StringUtils.isEmpty(firebaseRegistrationId)){
				FirebaseInstanceId.getInstance().getInstanceId()
						.addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
							@Override
							public void onComplete(Task<InstanceIdResult> task) {
								// A failed token fetch is dropped without retry.
								if (!task.isSuccessful()) {
									return;
								}

								// Get new Instance ID token
								String registrationId = task.getResult().getToken();
								saveDeviceToken(registrationId);
							}
						});
			}
			
		}catch(Exception xceptn){
			xceptn.printStackTrace();
		}
	}

	@Override
	public void onMessageReceived(RemoteMessage message) {
		// Data-only messages have no notification part, so alert stays null and the notification
		// is built with null text.
		String alert = message.getNotification() != null ? message.getNotification().getBody() : null;
		Map<String, String> data = message.getData();
		String link = "";
		String silentPushType = "";
		
		if(data.size() > 0) {
			if(data.containsKey("to"))
				link = data.get("to");
			if(data.containsKey("silentPushType")) {
				silentPushType = data.get("silentPushType");
				// "DigitalKey" asks the running MainActivity, if any, to reload digital keys;
				// unknown values fall through the switch without action.
				switch(silentPushType) {
					case "None":
						break;
					case "DigitalKey":
						if(MainActivity.mainActivityInstance != null)
							MainActivity.mainActivityInstance.ConfigureDigitalKeys();
						break;
				}
			}
		}
			
		//Don't send notification for silent push
		if(silentPushType.length() == 0 || silentPushType.equals("None")) {
			// Any silentPushType other than empty or "None", including "DigitalKey" and unknown
			// values, shows no notification.
			sendNotification(alert, link);
		}
	}

	private void sendNotification(String message, String link) {
		Intent intent = new Intent(this, MainActivity.class);
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		if (!StringUtils.isEmpty(link)) {
			//Check to see if the link contains a parameter
			if(link.contains("?")) {
				// Splits at the first "?" and skips it plus the next four characters; for
				// "page?url=abc" the url extra is "abc" and link becomes "page".
				int index = link.indexOf("?");
				String url = link.substring(index + 5);
				link = link.substring(0, index);
				
				intent.putExtra("url", url);
			}
		}

        intent.putExtra("link", link);

		// A random request code keeps each PendingIntent distinct, so an older notification's
		// extras are not replaced by a newer one's.
		PendingIntent contentIntent = PendingIntent.getActivity(this, UUID.randomUUID().hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, null).
				setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(getString(R.string.app_name))
				.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
				.setContentText(message);

		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = "gd_channel_01";
			NotificationChannel notificationChannel = new NotificationChannel(channelId, getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
			notificationChannel.enableLights(true);
			notificationChannel.enableVibration(true);
			// The channel is recreated on every notification; lights and vibration apply only on
			// Android O and later, where the channel governs them.
			notificationChannel.setVibrationPattern(new long[] { 100, 200, 300, 400, 500, 400, 300, 200, 400 });
			mNotificationManager.createNotificationChannel(notificationChannel);
		} else {
			// Before O the priority and vibration are set per notification, and auto-cancel is set
			// only on this path.
			mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH) .setVibrate(new long[] { 0, 100, 200, 300 }).setAutoCancel(true);
		}
		
		mBuilder.setContentIntent(contentIntent);
		mBuilder.setChannelId("gd_channel_01");
		// The fixed id means each new notification replaces the one shown before.
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}

}
