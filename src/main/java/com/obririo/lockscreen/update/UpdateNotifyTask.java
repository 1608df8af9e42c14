/*
 * Drives a self-rescheduling update check. register sets a one-shot alarm 30 s out that broadcasts
 * ScheduleTaskReceiver.TASK_NEWVERSION_UPDATE. checkUpdate GETs an XML document from
 * SERVER_ADDRESS and parses it into UpdateInfo. reset then posts a notification linking to the
 * download URL when an update applies, and sets the next one-shot alarm: one hour out after a
 * failure, one day out after a success. Because set fires once, the chain continues only while
 * reset keeps being called.
 */
package com.obririo.lockscreen.update;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.obririo.lockscreen.R;
import com.obririo.lockscreen.receiver.ScheduleTaskReceiver;
import com.obririo.lockscreen.util.GUID;
import com.obririo.lockscreen.util.NetworkUtility;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class UpdateNotifyTask {
    /**
     * ELAPSED_REALTIME counts time since boot, including sleep, but does not wake the device; a
     * due alarm is delivered at the next wake-up.
     */
    final public static int ALARM_TYPE = AlarmManager.ELAPSED_REALTIME;
    final public static long NORMAL_INTERVAL = AlarmManager.INTERVAL_DAY;
    final public static long SHORT_INTERVAL = AlarmManager.INTERVAL_HOUR;
    /**
     * Milliseconds, added to SystemClock.elapsedRealtime(): 30 * 1000 = 30000 ms, that is 30 s
     * after register.
     */
    final public static int FIRST_TRIGGER_TIME = 30 * 1000;

    // Notification Id to update notification.
    final public static int NOTIFICATION_ID = 0;
    final public static String SERVER_ADDRESS = "https://update-server.example/lockscreenupdate/lockscreenupdateinfo.xml";

    /**
     * The defaults describe a failed check with no update, which is what a null stream or a parse
     * error leaves behind.
     */
    static public class UpdateInfo {
        public boolean updateAvailable = false;
        public boolean success = false;
        public String downloadUrl = "";
    }

    /**
     * Unregister the alarm.
     */
    static public void unRegister(Context context, AlarmManager mgr) {
        PendingIntent pi = buildCheckUpdateIntent(context);

        mgr.cancel(pi);
    }

    /**
     * Register the alarm.
     */
    static public void register(Context context, AlarmManager mgr) {
        PendingIntent pi = buildCheckUpdateIntent(context);

        mgr.set(ALARM_TYPE, SystemClock.elapsedRealtime() + FIRST_TRIGGER_TIME, pi);
    }

    /**
     * Fixed action, request code 0 and flags 0 make every call return an equal PendingIntent.
     * AlarmManager.set with it replaces a pending alarm instead of adding another, and cancel
     * finds it.
     */
    static public PendingIntent buildCheckUpdateIntent(Context context) {
        Intent i = new Intent(ScheduleTaskReceiver.TASK_NEWVERSION_UPDATE);
        return PendingIntent.getBroadcast(context, 0, i, 0);
    }

    /**
     * Notify user there is an update available.
     */
    static public void notifyUpdate(Context context, String downloadAddr) {
        Resources res = context.getResources();

        NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(context);

        // Dismiss automatically when clicked.
        notifyBuilder.setAutoCancel(true).setContentText(res.getText(R.string.update_notification_text));

        // TITLE
        notifyBuilder.setContentTitle(res.getText(R.string.update_notification_title)).setSmallIcon(R.drawable.appicon);

        // New intent.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadAddr));
        // Tapping the notification opens downloadAddr with whatever app handles ACTION_VIEW for
        // that URI.
        PendingIntent intentBack = PendingIntent.getActivity(context, 0, i, 0);
        notifyBuilder.setContentIntent(intentBack);

        NotificationManager notifyMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id makes a later update notification replace an earlier one instead of
        // stacking.
        notifyMgr.notify(NOTIFICATION_ID, notifyBuilder.build());
    }

    /**
     * Unlike the public register, this overload looks up AlarmManager itself and takes the delay
     * from the caller.
     */
    private static void register(Context context, long timeInterval) {
        PendingIntent pi = buildCheckUpdateIntent(context);
        AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        mgr.set(ALARM_TYPE, SystemClock.elapsedRealtime() + timeInterval, pi);
    }

    public static void reset(Context context, UpdateInfo info) {

        if (info.success == false) {
            // Try again later. Currently, it's one hour later.
            register(context, SHORT_INTERVAL);
        } else {
            // Now, the downloadUrl should be a valid string.
            if (info.updateAvailable && !info.downloadUrl.isEmpty()) {
                notifyUpdate(context, info.downloadUrl);
            }

            // After any successful check, the next one is scheduled a day later, whether or not an
            // update was found.
            register(context, NORMAL_INTERVAL);
        }
    }

    public static UpdateInfo checkUpdate(Context context) {
        int channelTimeout = -1;
        int readTimeout = -1;

        // A null stream makes getUpdateInfo return success false without parsing.
        InputStream inputStream = NetworkUtility.sendHttpRequest("GET", SERVER_ADDRESS, channelTimeout, readTimeout, null, null);

        return getUpdateInfo(inputStream, context);
    }

    public static Boolean HasUpdate(Context context) {
        // Blocks for the network request, like checkUpdate, which CheckUpdateTask calls only from
        // doInBackground.
        UpdateInfo info = checkUpdate(context);
        return (info != null && info.updateAvailable && !info.downloadUrl.isEmpty());
    }

    // Enables the update for roughly one in "ratio" devices, based on the device id.
    private static boolean updateEnabled(int ratio, Context context) {
        // A null id, an id shorter than 12 characters, or a tail that is not hex all return true,
        // so the update stays enabled.
        String idString = GUID.getDeviceUniqueId(context);
        if (idString == null) {
            return true;
        }

        int size = idString.length();
        int nLength = 12;
        if (size < nLength) {
            return true;
        }

        try {
            String subIdString = idString.substring(size - nLength);
            // Twelve hex digits are at most 48 bits, so a long cannot overflow. Example: a tail
            // "00000000000a" gives 10; ratio 5 gives 10 % 5 = 0, so enabled; ratio 3 gives 1, so
            // disabled. Ratio 1 enables every device.
            long value = Long.parseLong(subIdString, 16);
            return value % ratio == 0;
        } catch(NumberFormatException e) {
            // Do nothing.
        }

        return true;
    }

    private static UpdateInfo getUpdateInfo(InputStream inputStream, Context context) {
        UpdateInfo info = new UpdateInfo();

        if (inputStream == null) {
            info.success = false;
            return info;
        }

        try {
            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = pullParserFactory.newPullParser();

            // The stream is decoded as UTF-8, whatever the document declares.
            parser.setInput(inputStream, "utf-8");
            int eventCode = parser.getEventType();

            // Defaults to 1, so every device is eligible when the document has no update_ratio
            // tag.
            int nUpdateRatio = 1;
            String tagString = null;
            while (eventCode != XmlPullParser.END_DOCUMENT) {
                switch (eventCode) {
                case XmlPullParser.START_TAG:
                    tagString = parser.getName();
                    // Tags match case-insensitively and may come in any order; a repeated tag
                    // overwrites the earlier value.
                    if (tagString.equalsIgnoreCase("update_version")) {
                        String strNewVersion = parser.nextText();
                        // String.compareTo compares character by character: local "1.2" against
                        // server "1.3" gives '2' < '3', so an update. Equal strings give 0, so no
                        // update.
                        info.updateAvailable = (TaskManager.getAndroidVersionName(context).compareTo(strNewVersion) < 0);
                    } else if (tagString.equalsIgnoreCase("download_url")) {
                        info.downloadUrl = parser.nextText();
                    } else if (tagString.equalsIgnoreCase("update_ratio")) {
                        // Non-numeric text throws NumberFormatException, which turns the whole
                        // result into success false, even when the other tags were read.
                        nUpdateRatio = Integer.parseInt(parser.nextText().trim());
                    }
                    break;

                default:
                    break;
                }

                // set sign for next loop.
                eventCode = parser.next();
            }

            if (info.updateAvailable) {
                // Math.max turns a ratio of 0 or less into 1, so the modulo in updateEnabled never
                // divides by zero. The ratio is applied only after the whole document is read, so
                // the tag order does not matter.
                info.updateAvailable = updateEnabled(Math.max(nUpdateRatio, 1), context);
            }

            // Reached only when the whole document parsed without an exception.
            info.success = true;

        } catch (XmlPullParserException | IOException | NumberFormatException e) {
            // Fields set before the error, such as downloadUrl, keep their values, but callers
            // check success first.
            info.success = false;
        }

        return info;
    }
}
