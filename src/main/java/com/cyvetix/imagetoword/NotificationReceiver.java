package com.cyvetix.imagetoword;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Last receiver (lowest priority) of the ordered ACTION_SHOW_NOTIFICATION and
 * ACTION_SHOW_NETWORK_NOTIFICATION broadcasts that the services send. A visible MainActivity or
 * FileChooserListActivity changes the result code earlier in the order; only when it is still
 * RESULT_OK is the notification posted, under the broadcast's REQUEST_CODE.
 */
public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (getResultCode() != Activity.RESULT_OK) {
            return;
        }
        int requestCode = intent.getIntExtra("REQUEST_CODE", 0);
        Notification notification = intent.getParcelableExtra("NOTIFICATION");

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(requestCode, notification);
    }
}
