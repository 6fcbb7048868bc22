package com.tormeren.app;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Random;

/**
 * This handles GCM intents passed on by GcmBroadcastReceiver and posts a notification that opens
 * WriteReviewNotificationActivity_.
 */
public class GcmIntentService extends IntentService {
    public static final int NOTIFICATION_ID = 1;
    
    public static final String TAG = "GCM Demo";
    
    public static final String COLLAPSE_KEY = "collapse_key";
	public static final String MESSAGE_BODY = "message_text";
    public static final String PROPERTY_ID = "property_id";
    public static final String PROVIDER = "provider";
    

    NotificationCompat.Builder builder;

    public GcmIntentService() {
        super("GcmIntentService");
    }
    
    private NotificationManager mNotificationManager;

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // An empty bundle skips everything except the wake lock release below.
        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type; only regular messages
             * are handled, send errors and deleted messages are ignored.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // Post notification of received message.
                Log.i(TAG, "Received: " + extras.toString());

            	String collapse_key = null;
            	String message_body = null;
            	int propertyId = 0;
            	String provider = null;
            	
            	if (extras.containsKey(COLLAPSE_KEY)) collapse_key = extras.getString(COLLAPSE_KEY);
            	if (extras.containsKey(MESSAGE_BODY)) message_body = extras.getString(MESSAGE_BODY);            			
            	// The property id arrives as a string. A non-numeric value throws
            	// NumberFormatException, and a missing key leaves 0.
            	if (extras.containsKey(PROPERTY_ID)) propertyId = Integer.parseInt(extras.getString(PROPERTY_ID));
            	if (extras.containsKey(PROVIDER)) provider = extras.getString(PROVIDER);

                sendNotification(collapse_key, message_body, propertyId, provider);
            }
        }
        
        
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    // Put the message into a notification and post it.
    private void sendNotification(String collapse_key, String msg, int property_id, String provider) {
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);
   
        Intent i = new Intent(this, WriteReviewNotificationActivity_.class);
        
        Bundle b = new Bundle();
        // The activity receives the collapse key, provider and property id, not the message text.
        b.putString(COLLAPSE_KEY, collapse_key);
        b.putString(PROVIDER, provider);
        b.putInt(PROPERTY_ID,property_id);
        
        i.putExtras(b);
        Random rand = new Random();
	    // The notification id is random in 0..99, so notifications usually stay separate. A
	    // repeated id replaces the earlier one.
	    int rndNumber = rand.nextInt(100);
        // PendingIntents are matched without comparing extras, so the notification id is the
        // request code: FLAG_CANCEL_CURRENT then cancels only the PendingIntent of a notification
        // that this one replaces, and every other notification's tap stays active.
        PendingIntent contentIntent = PendingIntent.getActivity(this, rndNumber,
               i, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
        .setSmallIcon(R.drawable.ic_launcher)
        .setContentTitle("TormeRen")
        .setStyle(new NotificationCompat.BigTextStyle()
               .bigText(msg))
        .setAutoCancel(true)
        .setContentText(msg);
        
        mBuilder.setContentIntent(contentIntent);
        
        mNotificationManager.notify(rndNumber, mBuilder.build());  
    }
}
