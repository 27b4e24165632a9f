/*
 * Handles Google Cloud Messaging callbacks for the app. When a registration id arrives,
 * onRegistered posts it with the app id to the push server as a form and records on GCMRegistrar
 * that the server knows it. Each received push message becomes a system notification whose tap
 * intent targets MainActivity. The intent carries the pushed link under the NOTIFICATION_LINK_URL
 * extra, which MainActivity reads in onCreate.
 */
package com.jalretor.ynetart;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class GCMIntentService extends GCMBaseIntentService {
	
	/**
	 * Builds the notification for a push. The given intent is tagged with the link action and
	 * launcher category and wrapped in a PendingIntent. A null URL leaves the extra absent, so
	 * MainActivity falls back to its start URL.
	 */
	private static void generateNotification(Context context, String message, String URL, Intent i) 
	{
		
		
		i.setAction("com.jalretor.ynetart.NOTIFICATION_LINK");
		i.addCategory(Intent.CATEGORY_LAUNCHER);
		if (URL != null) i.putExtra("NOTIFICATION_LINK_URL", URL);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, i, Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		 
		 
		 
	    long when = System.currentTimeMillis();
	    NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	
	 NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
	
	 String title = context.getString(R.string.app_name);
	 
	 
	 mBuilder.setSmallIcon(R.drawable.notification_icon);
	 mBuilder.setContentTitle(title);
	 mBuilder.setContentText(message);
	 
	 mBuilder.setContentIntent(contentIntent);
	 mBuilder.setOnlyAlertOnce(true);
	 mBuilder.setDefaults(Notification.DEFAULT_ALL);
	 // The id is fixed at 0, so each new push replaces a notification that is still shown rather
	 // than adding another.
	 notificationManager.notify(0, mBuilder.build());
	 
	}
 
    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
    }
 
    @Override
    protected void onRegistered(Context context, String registrationId) {
    	HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost("https://push.example/messaging/API/GCM/register_device.php");

        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("app_id", context.getString(R.string.app_id)));
            nameValuePairs.add(new BasicNameValuePair("gcm_id", registrationId));
            // Both fields go url-encoded in the POST body: app_id comes from resources and gcm_id
            // is the newly issued registration id.
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            httpclient.execute(httppost);
            // This line is reached whenever execute returns, whatever the HTTP status. A thrown
            // ClientProtocolException or IOException skips it and leaves the server flag unset.
            GCMRegistrar.setRegisteredOnServer(this, true);
        } catch (ClientProtocolException e) {} catch (IOException e) {}
        
        
  
    }
 
    @Override
    protected void onUnregistered(Context context, String arg1) {}
 
    @Override
    protected void onMessage(Context context, Intent intent) {
    	if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
    		String broadcastURL = intent.getExtras().getString("link");
    		String broadcastMessage = intent.getExtras().getString("message");
    		// A push without a "message" extra still shows a notification, with the text "empty".
    		if (broadcastMessage == null) broadcastMessage = "empty";
    		Intent i = new Intent(context, MainActivity.class);
    		generateNotification(context, broadcastMessage, broadcastURL, i);
      			return;
    	}	
    }
 
    @Override
    protected void onError(Context context, String errorId) {
       
    	
    }
 
   
}
