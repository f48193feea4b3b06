/*
 * Posts and cancels status-bar notifications for events. A singleton map remembers each
 * notification by id, so an id is posted at most once until it is deleted. Tapping a notification
 * opens EventAddActivity with the id and a from-notification flag.
 */
package net.norridex.organizer.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;
import java.util.HashMap;

import net.norridex.organizer.R;
import net.norridex.organizer.activities.EventAddActivity;

public class NotificationUtils implements Consts {

    private static NotificationUtils instance;
    private NotificationManager manager;

    private Context mContext;
    private HashMap<Integer, Notification> notifications;

    private NotificationUtils(Context context) {
        this.mContext = context;
        this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.notifications = new HashMap<Integer, Notification>();
    }

    /**
     * The first call fixes the NotificationManager. Later calls only replace the stored context
     * used to build intents and strings.
     */
    public static NotificationUtils getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationUtils(context);
        } else {
            instance.mContext = context;
        }
        return instance;
    }

    public int createInfoNotification(final String pContent, final int pId, final long pTime) {

        // An id stays in the map after the user taps or dismisses its notification, so the same id
        // is not posted again until deleteNotification runs.
        if (!notifications.containsKey(pId)) {

            NotificationCompat.Builder nb;
                Intent notificationIntent = new Intent();
                notificationIntent.setClass(mContext, EventAddActivity.class);
                notificationIntent.putExtra(Consts.EXT_REQUEST_ID, pId);
                notificationIntent.putExtra(Consts.EXT_FROM_NOTIFY, true);
                // A request code taken from the current time keeps the system from returning an
                // earlier PendingIntent for the same activity, whose extras would carry another
                // id.
                nb = new NotificationCompat.Builder(mContext).setSmallIcon(R.drawable.ic_launcher).setAutoCancel(true)
                        .setTicker(pContent).setWhen(pTime).setDefaults(Notification.DEFAULT_ALL)
                        .setContentIntent(PendingIntent.getActivity(mContext, (int) System.currentTimeMillis(), notificationIntent, 0))
                        .setContentTitle(mContext.getString(R.string.app_name)).setContentText(pContent);

            Notification notification = nb.getNotification();
            manager.notify(pId, notification);
            notifications.put(pId, notification);
        }

        return pId;
    }

    public void deleteNotification(int key) {
        manager.cancel(key);
        notifications.remove(key);
    }

    public void deleteAllNotifications() {
        // Iterates over a copy of the keys because deleteNotification removes entries from the map
        // being walked.
        for (Integer key : new ArrayList<Integer>(notifications.keySet())) {
            deleteNotification(key);
        }
        notifications.clear();
    }

}
