/*
 * Receives GCM push messages and acts on each according to its numeric notification_type field.
 * Info, update, sync and some fan-post messages become system notifications. A news message starts
 * a background fetch that ends in a news notification, and a cover-photo message only stores an
 * image URL. sendNotification dispatches each message. Each sender builds a PendingIntent, hands
 * it with a bundle to getBuilder for the shared title, text, sound and auto-cancel settings, and
 * posts the result through notify with a fixed id, so a newer notification of the same kind
 * replaces the older one.
 */
package in.galravik.enthiran2.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.nostra13.universalimageloader.core.ImageLoader;

import in.galravik.enthiran2.R;
import in.galravik.enthiran2.activities.MainActivity;
import in.galravik.enthiran2.activities.SplashActivity;
import in.galravik.enthiran2.activities.WebViewActivity;
import in.galravik.enthiran2.model.InfoItem;
import in.galravik.enthiran2.utility.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class GCMPushReceiverService extends GcmListenerService {

    /**
     * Keys read from the push bundle: notification_type selects the branch in sendNotification,
     * and the others supply the title, text, picture and update link.
     */
    private static final String KEY_NOTIFICATION_LARGE_ICON = "largeIcon";
    private static final String KEY_NOTIFICATION_TITLE = "title";
    private static final String KEY_NOTIFICATION_SUBTITLE = "subtitle";
    private static final String KEY_NOTIFICATION_APP_PKG = "app_pkg";
    private static final String KEY_NOTIFICATION_TYPE = "notification_type";
    /**
     * Values expected in notification_type. The INFO, UPDATE and SYNC values double as request
     * codes and notification ids, so each of those kinds keeps one slot in the tray.
     */
    private static final int NOTIFICATION_TYPE_INFO = 0;
    private static final int NOTIFICATION_TYPE_UPDATE = 1;
    private static final int NOTIFICATION_TYPE_SYNC = 2;
    private static final int NOTIFICATION_TYPE_NEWS = 3;
    private static final int NOTIFICATION_TYPE_FAN_POST = 4;
    private static final int NOTIFICATION_COVER_PHOTO = 5;

    @Override
    public void onMessageReceived(String from, Bundle data) {
        Log.d("enthiran_2.o", "GCM onMessageReceived :: ");
        // A null bundle is skipped, and the superclass call still runs either way.
        if (data != null) {
            sendNotification(data);
        }
        super.onMessageReceived(from, data);
    }


    private void sendNotification(Bundle data) {
        // A missing type becomes -1, which matches no case, so nothing happens. A value that is
        // not an integer makes parseInt throw NumberFormatException.
        int type = Integer.parseInt(data.getString(KEY_NOTIFICATION_TYPE, String.valueOf(-1)));
        switch (type) {
            case NOTIFICATION_TYPE_INFO:
                sendInfoNotification(data);
                break;
            case NOTIFICATION_TYPE_UPDATE:
                sendUpdateNotification(data);
                break;
            case NOTIFICATION_TYPE_SYNC:
                sendSyncNotification(data);
                break;
            case NOTIFICATION_TYPE_NEWS:
                // Fetch the news item from the site and show the notification
                InfoItem item = new InfoItem(6);
                // Only the url from the push is set here. The background task replaces this
                // one-item list with whatever Utility.getNewsFeeds returns.
                item.setInfoFilePath(data.getString("url"));
                List<InfoItem> infoItems = new ArrayList<>();
                infoItems.add(item);
                new FetchWebsiteDataTask(infoItems).execute();
                break;
            case NOTIFICATION_TYPE_FAN_POST:
                // The post is skipped on the device whose id equals the message's device_id. A
                // missing device_id defaults to an empty string before the comparison.
                if (!data.getString("device_id", "").equalsIgnoreCase(Utility.getDeviceId(this))) {
                    // nextInt(1000) yields 0 to 999, and 143 of those values (0, 7, ..., 994) are
                    // multiples of 7, so about one fan post in seven is shown on each other
                    // device.
                    int randomInt = new Random().nextInt(1000);
                    if (randomInt % 7 == 0) {
                        sendTextNotification(data, NOTIFICATION_TYPE_FAN_POST);
                    }
                }
                break;
            case NOTIFICATION_COVER_PHOTO: {
                // Shows nothing: the cover_image URL from the message, or a fixed fallback when it
                // is absent, is only saved to shared preferences.
                SharedPreferences sharedPreferences = Utility.getSharedPreferences(getApplicationContext());
                sharedPreferences.edit().putString("cover_image",
                        data.getString("cover_image",
                                "http://www.fanapp.example/2o/images/gallery_images/17-11-2016-1479403393.jpeg")).apply();
            }
            break;
        }
    }

    private void sendSyncNotification(Bundle data) {
        // Reset the sync flag to 'Not synced' so that the app will initiate the sync
        Utility.getSharedPreferences(getApplicationContext()).edit().putInt("sync_status", 0).apply();
        Intent intent = new Intent(this, SplashActivity.class);
        // start in a fresh task
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Request code 2 with FLAG_UPDATE_CURRENT means repeated sync pushes reuse one
        // PendingIntent rather than creating new ones.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, NOTIFICATION_TYPE_SYNC /* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder notificationBuilder = getBuilder(data, pendingIntent);
        notify(NOTIFICATION_TYPE_SYNC, notificationBuilder.build());
    }

    /**
     * Opens MainActivity in a fresh task. The caller picks the notification id, so fan posts all
     * use id 4 and each new one replaces the previous.
     */
    private void sendTextNotification(Bundle data, int notificationId) {
        Intent intent = new Intent(this, MainActivity.class);
        // start in a fresh task
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // This shares the sync request code, but the intent targets a different activity, so
        // Android keeps it as a separate PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, NOTIFICATION_TYPE_SYNC /* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder notificationBuilder = getBuilder(data, pendingIntent);
        notify(notificationId, notificationBuilder.build());
    }

    /**
     * The title falls back to the app name and the text to an empty string when the bundle lacks
     * them. The subtitle is set as the collapsed text and again in BigTextStyle, so long messages
     * read in full when expanded. Callers may restyle or extend the returned builder before
     * building.
     */
    private NotificationCompat.Builder getBuilder(Bundle data, PendingIntent pendingIntent) {
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher_notify)
                .setContentTitle(data.getString(KEY_NOTIFICATION_TITLE, getString(R.string.app_name)))
                .setContentText(data.getString(KEY_NOTIFICATION_SUBTITLE, ""))
                .setSound(defaultSoundUri)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(data.getString(KEY_NOTIFICATION_SUBTITLE, "")))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        return notificationBuilder;
    }

    /**
     * Posting with an id that is already shown updates that notification instead of adding
     * another.
     */
    private void notify(int id, Notification notification) {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, notification);
    }

    private void sendUpdateNotification(Bundle data) {
        String appPkg = data.getString(KEY_NOTIFICATION_APP_PKG, "");
        if (appPkg == null || appPkg.isEmpty()) {
            appPkg = "market://details?id=" + getApplicationContext().getPackageName();
        }
        Uri uri = Uri.parse(appPkg);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // NO_HISTORY keeps the opened page off the back stack, and NEW_DOCUMENT with MULTIPLE_TASK
        // opens it as its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, NOTIFICATION_TYPE_UPDATE /* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder notificationBuilder = getBuilder(data, pendingIntent);
        notify(NOTIFICATION_TYPE_UPDATE, notificationBuilder.build());
    }

    //This is to show image in the expanded version
    private void sendInfoNotification(Bundle data) {
        // The separate type field, not notification_type, is passed to MainActivity as tab_type. A
        // missing one becomes -1.
        int notificationType = Integer.parseInt(data.getString("type", String.valueOf(-1)));
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("tab_type", notificationType);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, NOTIFICATION_TYPE_INFO /* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = getBuilder(data, pendingIntent);
        // BigPictureStyle replaces the BigTextStyle set by getBuilder. The picture is fetched
        // synchronously with ImageLoader, so this call waits for the download, falling back to a
        // fixed URL when largeIcon is absent.
        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle(notificationBuilder)
                .bigPicture(ImageLoader.getInstance().loadImageSync(data.getString(KEY_NOTIFICATION_LARGE_ICON, "http://www.fanapp.example/2o/images/gallery_images/17-11-2016-1479403393.jpeg")))
                .setBigContentTitle(data.getString(KEY_NOTIFICATION_TITLE, ""))
                .setSummaryText(data.getString(KEY_NOTIFICATION_SUBTITLE, ""));
        // showNewsNotification also uses id 0, so an info notification and a news notification
        // replace each other.
        notify(NOTIFICATION_TYPE_INFO, bigPictureStyle.build());
    }

    /**
     * Builds a two-activity stack with MainActivity at tab 0 under the WebViewActivity showing the
     * item, so pressing back lands in the app's main screen. A null item shows nothing.
     */
    private void showNewsNotification(InfoItem targetNewsItem) {
        if (targetNewsItem != null) {
            int notificationType = 0;
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("info_data", targetNewsItem);
            intent.putExtra("from_notification", true);

            Intent parentIntent = new Intent(this, MainActivity.class);
            parentIntent.putExtra("tab_type", notificationType);
            parentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            Intent[] intentsToOpen = {parentIntent, intent};
            PendingIntent pendingIntent = PendingIntent.getActivities(this, 0 /* Request code */, intentsToOpen,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // A fresh bundle supplies getBuilder with the app name plus the news string as title
            // and the item title as text.
            Bundle data = new Bundle();
            data.putString(KEY_NOTIFICATION_TITLE, getString(R.string.app_name) + " " + getString(R.string.news));
            data.putString(KEY_NOTIFICATION_SUBTITLE, targetNewsItem.getTitle());
            data.putString(KEY_NOTIFICATION_LARGE_ICON, targetNewsItem.getImageUrl());
            // The item's image is loaded synchronously as the large icon, which is why this method
            // is reached from doInBackground.
            NotificationCompat.Builder notificationBuilder = getBuilder(data,
                    pendingIntent)
                    .setLargeIcon(ImageLoader.getInstance().loadImageSync(targetNewsItem.getImageUrl()));

            notify(0, notificationBuilder.build());
        }
    }

    /**
     * Runs the news fetch off the main thread. The whole job, including posting the notification,
     * happens in doInBackground.
     */
    private class FetchWebsiteDataTask extends AsyncTask<Void, Void, Void> {

        private List<InfoItem> mTempItemList;

        FetchWebsiteDataTask(@NonNull List<InfoItem> infoItemList) {
            this.mTempItemList = infoItemList;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // fetch the news feed from the website
            mTempItemList = Utility.getNewsFeeds(mTempItemList);
            // publish the fetched data here: its notification loads the news image, so not on the main thread
            if (mTempItemList != null && mTempItemList.size() > 0) {
                // Only the first returned item is notified. A null or empty result shows nothing.
                showNewsNotification(mTempItemList.get(0));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // No main-thread work follows the fetch.
            super.onPostExecute(aVoid);
        }
    }
}
