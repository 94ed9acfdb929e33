/*
 * Holds one process-wide notification state in a lazily created singleton. Its constructor fills
 * static fields with the first caller's context, the notification system service, resources,
 * default preferences, the stored notification toggle and the accent color. The instance keeps
 * unread, missed and dismiss counters. reset() zeroes these counters, and setEnabled(false) also
 * cancels the shown notification through dismiss(). A dismiss broadcast receiver resets the
 * counters and then unregisters itself.
 */
package de.obvivex.tksuitees.notifications;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;

import de.obvivex.tksuitees.R;
import de.obvivex.tksuitees.log.Logger;

public final class NotificationHelper {

    private final Logger logger;
    static volatile NotificationHelper instance;
    private final static Object instanceLock = new Object();
    private static Context context;
    private static NotificationManager notificationManager;
    private static Resources resources;
    private static SharedPreferences preferences;
    /**
     * enabled is changed only by setEnabled; notificationsEnabled is read from preferences once,
     * in the constructor, so later preference changes are not seen here.
     */
    private static boolean enabled = true, notificationsEnabled = true;
    /**
     * Stays -1 until the singleton is constructed.
     */
    private static int accentColor = -1;

    private int unreadCount, missedCount, dismissCount;

    private NotificationHelper(final Context context) {
        logger = new Logger(context, "Notification");
        logger.logInfo("Notification(" + context + ")");
        NotificationHelper.context = context;
        NotificationHelper.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationHelper.resources = context.getResources();
        NotificationHelper.preferences = PreferenceManager.getDefaultSharedPreferences(NotificationHelper.context);
        NotificationHelper.notificationsEnabled = preferences.getBoolean(context.getString(R.string.pref_key_notification), true);
        NotificationHelper.accentColor = ContextCompat.getColor(NotificationHelper.context, R.color.ActionBarColorPrimary);
    }

    public static NotificationHelper getInstance(final Context context) {
        new Logger(context, "Notification").logVerbose("get(" + context + ")");

        // Double-checked locking: the volatile read skips the lock once the instance exists, and
        // the second check stops two racing callers from building two instances; contexts passed
        // on later calls are ignored.
        if (instance == null) synchronized (instanceLock) {
            if (instance == null) instance = new NotificationHelper(context);
        }

        return instance;
    }

    private final BroadcastReceiver dismissReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            new Logger(context, "Notification").logInfo("onReceive(" + context + ", " + intent + ")");
            reset();
            // Unregisters through the stored context, so the receiver has to have been registered
            // on that same context.
            NotificationHelper.context.unregisterReceiver(this);
        }
    };

    private NotificationHelper dismiss() {
        logger.logInfo("dismiss()");

        NotificationHelper.notificationManager.cancel(1337);

        return reset();
    }

    public NotificationHelper reset() {
        logger.logInfo("reset()");
        unreadCount = 0;
        missedCount = 0;
        dismissCount = 0;

        return instance;
    }

    public NotificationHelper setEnabled(final boolean enabled) {
        logger.logVerbose("setEnabled(" + enabled + ")");
        NotificationHelper.enabled = enabled;

        return !enabled ? dismiss() : instance;
    }
}
