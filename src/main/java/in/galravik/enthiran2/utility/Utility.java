/*
 * Static helpers for a fan app about a movie, grouped around ads, image display, popup menus,
 * sharing and store intents, private file storage, date formatting, preferences, push registration
 * and web page scraping. The class keeps no fields; its only shared state is the private
 * preferences file from getSharedPreferences, which holds both the reported post ids and the push
 * token that gates startGCMRegistration. Several helpers feed each other: writeToDeviceFile and
 * getJSONByFileName use the same app-private file name, convertToDate feeds getFormattedDate,
 * getImageByteArray feeds getStringImage, and rateUs goes through launchApp. insertAdBlocks only
 * adds ad placeholders when isOnline reports a connected network.
 */
package in.galravik.enthiran2.utility;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import in.galravik.enthiran2.R;
import in.galravik.enthiran2.fragments.TextInfoFragment;
import in.galravik.enthiran2.gcm.GCMRegistrationService;
import in.galravik.enthiran2.model.InfoItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Every member is static and the class has no fields, so callers never create an instance and no
 * call depends on an earlier one except through preferences or files.
 */
public class Utility {

    /**
     * A null view is ignored, and any exception from building or loading the request is logged
     * rather than thrown, so a failing ad never breaks the caller's layout.
     */
    public static void loadNativeExpressAd(NativeExpressAdView expressAdView){

        if (expressAdView != null) {
            try {
                AdRequest request = new AdRequest.Builder()
                        .addTestDevice(Constants.TEST_DEVICE_ID)
                        .build();
                expressAdView.loadAd(request);

            } catch (Exception e) {
                Log.e("enthiran_2.o", "Failed to load NativeExpressAd. " + e.getMessage());
            }
        }
    }

    /**
     * Nothing is loaded when the view is null or the URL is null or empty, so the view keeps
     * whatever it already shows.
     */
    public static void loadImage(ImageView imageView, String imgUrl, boolean isCircularImage) {
        if (imageView != null && !TextUtils.isEmpty(imgUrl)) {

            // Caching in memory and on disk lets repeated list scrolling reuse images, and
            // resetting the view first stops a recycled view from briefly showing its previous
            // image.
            DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder().cacheInMemory(true)
                    .cacheOnDisk(true).resetViewBeforeLoading(true);
            // The same dummy image covers the empty URI, loading and failure states, so the view
            // always shows something.
            optionsBuilder.showImageForEmptyUri(R.mipmap.ic_dummy_img)
                    .showImageOnFail(R.mipmap.ic_dummy_img)
                    .showImageOnLoading(R.mipmap.ic_dummy_img);

            if(isCircularImage){
                // The 100 passed here is the corner radius the rounded displayer uses, which makes
                // small square images look circular.
                optionsBuilder.displayer(new RoundedBitmapDisplayer(100));
            }

            DisplayImageOptions options = optionsBuilder.build();
            ImageLoader.getInstance().displayImage(imgUrl, imageView, options);
        }
    }

    /**
     * The full menu is inflated first and items are then removed, so whichever items each branch
     * keeps decide the final menu; the listener is optional and the popup still shows without one.
     */
    public static void showPopup(Context context, View anchor, InfoItem info,
                                 @Nullable PopupMenu.OnMenuItemClickListener menuItemClickListener,
                                 boolean isGallery) {
        if (context != null && anchor != null && info != null) {

            PopupMenu popupMenu = new PopupMenu(context, anchor);
            popupMenu.getMenuInflater().inflate(R.menu.post_popup_menu, popupMenu.getMenu());

            // Gallery menus keep share and download and lose only delete, while fan post menus go
            // through the owner check below.
            if (isGallery) {
                setGalleryPopupMenu(popupMenu);
            } else {
                setFanPostPopupMenu(context, popupMenu, info.getDeviceId());
            }

            if (menuItemClickListener != null) {
                popupMenu.setOnMenuItemClickListener(menuItemClickListener);
            }
            popupMenu.show();
        }
    }

    /**
     * Only the delete entry is removed, since gallery items are not owned by the user.
     */
    private static void setGalleryPopupMenu(@NonNull PopupMenu popupMenu) {
        popupMenu.getMenu().removeItem(R.id.action_delete);
    }

    /**
     * Ownership is decided by comparing the post's stored device id with this device's ANDROID_ID
     * from getDeviceId; a null or empty poster id counts as someone else's post.
     */
    private static void setFanPostPopupMenu(@NonNull Context context, @NonNull PopupMenu popupMenu, String postedBy) {

        final String me = getDeviceId(context);
        Menu menu = popupMenu.getMenu();
        // User can delete his/her uploaded posts.
        if (TextUtils.isEmpty(postedBy) || !postedBy.equals(me)) {
            menu.removeItem(R.id.action_delete);
            menu.removeItem(R.id.action_share);
        }
        // Download is removed for every fan post, whether or not the user owns it.
        menu.removeItem(R.id.action_download);
    }

    /**
     * Null contexts and empty messages are skipped silently, which lets callers pass possibly
     * detached contexts without their own checks.
     */
    public static void showToast(Context context, String toastMsg) {
        if (context != null && !TextUtils.isEmpty(toastMsg)) {
            Toast.makeText(context, toastMsg, Toast.LENGTH_LONG).show();
        }
    }

    public static void showSnackBar(View mainLayout, String snackBarMsg) {
        if (mainLayout != null && !TextUtils.isEmpty(snackBarMsg)) {

            Snackbar.make(mainLayout, snackBarMsg, Snackbar.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * When the context is null nothing happens; otherwise a send intent addressed to the support
     * address is built and the subject is attached only when it is non-empty.
     */
    public static void sendMail(Context context, String subject) {
        if (context != null) {
            final String emailId = "support@app-mail.example";
            Intent emailIntent = new Intent();
            emailIntent.setAction(Intent.ACTION_SEND);
            // The message/rfc822 type limits the chooser to apps that handle email rather than
            // every text sharing app.
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailId});
            // The new task flag lets this start from a non-Activity context such as an application
            // context.
            emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if (!TextUtils.isEmpty(subject)) {
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            }

            try {
                context.startActivity(emailIntent);
            } catch (android.content.ActivityNotFoundException exception) {
                // Failsafe, no email client installed
                showToast(context, "There are no email clients installed in your device.");
            }
        }
    }

    /**
     * Builds a plain text share message with the app name from resources and a store link made
     * from the package name, then starts the send intent in a new task.
     */
    public static void shareApp(Context context) {
        if (context != null) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            final String msg = "Hurrah...!!! The app for the movie " + context.getString(R.string.app_name) +
                    " is out now!! Get up-to-dated about the movie.  Install now \n" +
                    "http://play.google.com/store/apps/details?id=" + context.getPackageName();

            sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
            sendIntent.setType("text/plain");
            sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(sendIntent);
        }
    }

    /**
     * Tries the primary URI first and, only if no activity can handle it, retries the same action
     * with the secondary URI; with no secondary URI the failure is silently ignored.
     */
    public static void launchApp(Context context, String action, Uri primaryUri, @Nullable Uri secondaryUri) {

        if (action != null && !TextUtils.isEmpty(action) && primaryUri != null) {
            Intent appIntent = new Intent(action, primaryUri);
            // No history keeps the launched screen off the back stack, while new document and new
            // task open it separately from this app's task.
            appIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(appIntent);
            } catch (ActivityNotFoundException e) {
                // Failsafe to handle the exception if the App is not launched
                if (secondaryUri != null) {
                    // The fallback intent is created fresh, so it carries none of the flags set on
                    // the first attempt.
                    appIntent = new Intent(action, secondaryUri);
                    context.startActivity(appIntent);
                }
            }
        }
    }

    //check whether the Network is available or not.
    public static boolean isOnline(Context context) {

        // Returns true only when the context is present, the connectivity service exists and the
        // active network reports connected; any missing piece yields false.
        boolean isOnline = false;
        if (context != null) {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                isOnline = (networkInfo != null && networkInfo.isConnected());
            }
        }

        return isOnline;
    }

    public static void rateUs(Context context) {
        if (context != null) {
            String pkgName = context.getPackageName();

            // The market scheme URI opens the installed store app; when no app handles it,
            // launchApp falls back to the web listing for the same package.
            launchApp(context, Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + pkgName),
                    Uri.parse("http://play.google.com/store/apps/details?id=" + pkgName));
        }
    }

    /**
     * Returns true only when the whole JSON text was written; null inputs, an empty name or an I/O
     * failure return false, and the file lives in the app's private files directory that
     * getJSONByFileName reads from.
     */
    public static boolean writeToDeviceFile(Context context, JSONObject result, String fileName) {

        boolean isFileCreated = false;
        if (context != null && result != null && !TextUtils.isEmpty(fileName)) {

            // Prepare the file on device storage
            try {
                // An existing file is deleted first; a SecurityException here is only logged and
                // the write below is still attempted.
                File f = new File(context.getFilesDir(), fileName);
                if (f.exists()) {
                    f.delete();
                }
            } catch (SecurityException e) {
                Log.e("enthiran_2.o", "SecurityException in writeToDeviceFile while deleting " + e.getMessage());
            }

            // Private mode makes the file readable only by this app, and the JSON is written as
            // its toString text in one call.
            try (FileOutputStream outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                outputStream.write(result.toString().getBytes());
                outputStream.close();
                isFileCreated = true;
            } catch (FileNotFoundException e) {
                Log.e("enthiran_2.o", "FileNotFoundException in writeToDeviceFile. " + e.getMessage());
            } catch (IOException e) {
                Log.e("enthiran_2.o", "IOException in writeToDeviceFile. " + e.getMessage());
            }
        }

        return isFileCreated;
    }

    /**
     * Returns the text after the last separator, so a URL ending in images/poster.jpg gives
     * poster.jpg, and a string with no separator is returned as is.
     */
    public static String getFileNameFromPath(@NonNull String filePath) {
        String fileName = "";
        if (TextUtils.isEmpty(filePath)) {
            fileName = "";
        } else if (filePath.contains(File.separator)) {
            // String.split drops trailing empty pieces, so a path like a/b/ gives b rather than an
            // empty name.
            String[] items = filePath.split(File.separator);
            fileName = items[items.length - 1];
        } else {
            fileName = filePath;
        }

        return fileName;
    }

    /**
     * Returns null for a null context, an empty name, a missing file, a read error or text that is
     * not a JSON object; each failure is logged.
     */
    public static JSONObject getJSONByFileName(Context context, String fileName) {
        JSONObject jsonObject = null;
        String json;
        if (context != null && !TextUtils.isEmpty(fileName)) {
            try (FileInputStream is = context.openFileInput(fileName)) {
                // The buffer is sized from available() and filled with a single read, then decoded
                // as UTF-8 before parsing.
                int size = is.available();

                byte[] buffer = new byte[size];
                is.read(buffer);

                json = new String(buffer, "UTF-8");
                jsonObject = new JSONObject(json);

            } catch (IOException ex) {
                Log.e("enthiran_2.o", "IOException in getJSONByFileName. " + ex.getMessage());
            } catch (JSONException ex) {
                Log.e("enthiran_2.o", "JSONException in getJSONByFileName. " + ex.getMessage());
            }
        }
        return jsonObject;
    }

    /**
     * Mutates and returns the same list; when offline or when the list is null it is returned
     * untouched.
     */
    public static List<InfoItem> insertAdBlocks(Context context, List<InfoItem> itemList) {

        // Do we have internet connection?
        if (isOnline(context)) {
            // If at all the list is scarce then make sure to add an ad
            if (itemList != null) {
                final int splitSize = 5;
                int listSize = itemList.size();
                // A short list of 3 to 5 items gets an ad at position 1, so a list of 4 becomes
                // item, ad, item, item, item before the trailing ad is added.
                if (listSize <= splitSize && listSize > 2) {
                    itemList.add(1, getAdInfo());
                }

                // The bound is the size before any insertion while inserts shift later items; for
                // 12 items ads land at 5 and 10, giving items 0-4, ad, 5-8, ad, 9-11, then the
                // trailing ad.
                for (int index = splitSize; index < listSize; index += splitSize) {
                    itemList.add(index, getAdInfo());
                }

                // An ad is always appended, so even an empty list ends up holding a single ad
                // item.
                itemList.add(getAdInfo());
            }
        }
        return itemList;
    }

    /**
     * Each call returns a new InfoItem built with 1, which insertAdBlocks places as an ad slot.
     */
    private static InfoItem getAdInfo() {
        return new InfoItem(1);
    }

    /**
     * The file name travels in the fragment's arguments under the key info_file_name, so it
     * survives fragment recreation.
     */
    public static TextInfoFragment getInfoFragment(String fileName) {
        TextInfoFragment fragment = new TextInfoFragment();
        Bundle bundle = new Bundle();
        bundle.putString("info_file_name", fileName);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Shows the failure toast on every path except a successfully started chooser, including null
     * inputs, a failed image load, a failed media insert and no matching share app.
     */
    public static void sharePost(Context context, InfoItem item) {

        if (context != null && item != null) {

            // loadImageSync blocks the calling thread until the image is loaded or fails.
            Bitmap imgBitmap = ImageLoader.getInstance().loadImageSync(item.getImageUrl());
            if (imgBitmap != null) {
                try {
                    // The bitmap is inserted into the shared media store to get a content URI that
                    // other apps can read; a null path means the insert failed and the method
                    // falls through to the toast.
                    String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), imgBitmap, "", "");
                    if (path != null) {
                        Uri imageUri = Uri.parse(path);

                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.putExtra(Intent.EXTRA_TEXT, item.getTitle() + "\n" +
                                "Shared via http://play.google.com/store/apps/details?id=" +
                                context.getPackageName());
                        share.putExtra(Intent.EXTRA_STREAM, imageUri);
                        share.setType("image/*");
                        try {
                            context.startActivity(Intent.createChooser(share, "Share image via..."));
                            return;
                        } catch (android.content.ActivityNotFoundException ex) {
                            //If there are no apps to handle this intent we will show toast message in below catch block
                        }
                    }
                } catch (Exception e) {
                    Log.d("enthiran_2.o", "Exception in sharePost. " + e.getMessage());
                }
            }
        }

        // Reached by every path that did not return after starting the chooser, so the user always
        // gets feedback on failure.
        showToast(context, "Failed to share the post. Try again.");
    }

    /**
     * When the system says a rationale should be shown, an explanatory dialog asks first and only
     * OK requests the storage permission; otherwise the request is made directly.
     */
    public static void askPermission(final Activity activity) {
        if (activity != null) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                final String app_name = activity.getString(R.string.app_name);
                String permissionWarning = activity.getString(R.string.permission_description, app_name);

                // Display an alertdialog which has more information.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity)
                        .setCancelable(false)
                        .setTitle(R.string.permission_req)
                        .setMessage(permissionWarning)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The 8000 here is the request code the activity receives back in
                                // its permission result callback, so both request paths must use
                                // the same value.
                                ActivityCompat.requestPermissions(activity,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        8000);
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            } else {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        8000);
            }
        }
    }

    /**
     * Returns false for a null context; otherwise true only when write external storage is already
     * granted, without prompting the user.
     */
    public static boolean isPermissionGranted(Context context) {
        boolean isGranted = false;
        if (context != null) {
            int permission = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            isGranted = permission == PackageManager.PERMISSION_GRANTED;
        }
        return isGranted;
    }

    /**
     * Does nothing when the context or item is null, the image URL is empty or the download
     * service is unavailable; otherwise it queues the image and shows a started toast.
     */
    public static void startDownload(Context context, InfoItem item) {
        if (context != null && item != null && !TextUtils.isEmpty(item.getImageUrl())) {

            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

            if (downloadManager != null) {
                String url = item.getImageUrl();
                Uri downloadPath = Uri.parse(url);
                DownloadManager.Request request = new DownloadManager.Request(downloadPath);

                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
                        | DownloadManager.Request.NETWORK_MOBILE);

                request.setTitle("Download : " + item.getTitle());

                // The saved file name is the last segment of the image URL, placed in the public
                // Downloads directory.
                String fileName = getFileNameFromPath(url);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

                downloadManager.enqueue(request);

                Utility.showToast(context, context.getString(R.string.download_started));
            }
        }
    }

    /**
     * Compresses at JPEG quality 100 into memory and returns the bytes, or null if the stream
     * throws while closing.
     */
    public static byte[] getImageByteArray(@NonNull Bitmap bitmap) {
        byte[] imageBytes = null;
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
            imageBytes = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
        } catch (IOException e) {
            Log.e("enthiran_2.o", "Exception in getImageByteArray. " + e.getMessage());
        }
        return imageBytes;
    }

    /**
     * Returns an empty string rather than null when no bytes were produced; the DEFAULT flag wraps
     * the Base64 output with line breaks.
     */
    public static String getStringImage(@NonNull Bitmap bitmap) {
        byte[] imageBytes = getImageByteArray(bitmap);
        String encodeImage = "";
        if (imageBytes != null) {
            encodeImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);
        }
        return encodeImage;
    }

    /**
     * Returns the per-device ANDROID_ID, which setFanPostPopupMenu compares with a post's stored
     * device id to decide ownership.
     */
    public static String getDeviceId(@NonNull Context context) {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns null when the string cannot be parsed; otherwise the label depends on how the UTC
     * time, shown in local time, relates to the current local day.
     */
    public static String getFormattedDate(@NonNull String dateString) {

        Date date = convertToDate(dateString);
        String formattedDate = null;
        if (date != null) {
            Calendar dateCalendar = Calendar.getInstance();
            dateCalendar.setTimeInMillis(date.getTime());

            Calendar now = Calendar.getInstance();
            // Moving the calendar to the device time zone makes the day and year comparisons below
            // use local days.
            dateCalendar.setTimeZone(now.getTimeZone());

            boolean sameYear = now.get(Calendar.YEAR) == dateCalendar.get(Calendar.YEAR);
            if (sameYear && now.get(Calendar.DAY_OF_YEAR) == dateCalendar.get(Calendar.DAY_OF_YEAR)) {
                formattedDate = "Today " + DateFormat.format("h:mm aa", dateCalendar);
            } else if (sameYear && (now.get(Calendar.DAY_OF_YEAR) - dateCalendar.get(Calendar.DAY_OF_YEAR)) == 1) {
                formattedDate = "Yesterday " + DateFormat.format("h:mm aa", dateCalendar);
            } else if (sameYear) {
                formattedDate = DateFormat.format("EEEE, MMMM d, h:mm aa", dateCalendar).toString();
            } else {
                formattedDate = DateFormat.format("MMMM dd yyyy, h:mm aa", dateCalendar).toString();
            }
        }
        return formattedDate;
    }

    /**
     * Parses yyyy-MM-dd HH:mm:ss text as UTC and returns null for null input or text that does not
     * match.
     */
    public static Date convertToDate(String dateStr)
    {
        if (dateStr != null) {
            java.text.DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return df.parse(dateStr);
            } catch (ParseException e) {
                Log.e("enthiran_2.o", "ParseException in convertToDate :: " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Returns an empty set when nothing has been reported; the set returned by preferences must
     * not be modified by callers, which is why setReportedPost copies it first.
     */
    public static Set<String> getReportedPosts(@NonNull Context context) {

        SharedPreferences sPref = getSharedPreferences(context);
        return sPref.getStringSet("user_reports", new HashSet<String>());

    }

    /**
     * Adding an id that is already stored leaves the set unchanged, so repeated reports are
     * harmless.
     */
    public static void setReportedPost(@NonNull Context context, String postId){
        SharedPreferences sPref = getSharedPreferences(context);
        // Copy the stored set so earlier reports are kept.
        final Set<String> dataSet = new HashSet<>(getReportedPosts(context));
        dataSet.add(postId);
        // apply writes the preference asynchronously, so the call returns before the data reaches
        // disk.
        sPref.edit().putStringSet("user_reports", dataSet).apply();
    }

    public static void startGCMRegService(Context context){
        if(context != null){
            Intent intent = new Intent(context, GCMRegistrationService.class);
            context.startService(intent);
        }
    }

    /**
     * Registration is attempted only while no token is stored under the token key; once one exists
     * this method does nothing.
     */
    public static void startGCMRegistration(Context context) {
        if (context != null) {
            SharedPreferences sPref = getSharedPreferences(context);

            String deviceToken = sPref.getString(Constants.KEY_GCM_TOKEN, null);

            // Only when the device token is not generated yet then start the Registration service.
            if (deviceToken == null) {

                GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
                int result = googleAPI.isGooglePlayServicesAvailable(context);
                // A user-resolvable problem gets a toast plus a system notification to fix Play
                // services; any other failure only shows a toast and the service is not started.
                if (result != ConnectionResult.SUCCESS) {
                    if (googleAPI.isUserResolvableError(result)) {
                        Toast.makeText(context,
                                "Google Play Service is not installed/enabled in this device!", Toast.LENGTH_LONG).show();
                        googleAPI.showErrorNotification(context, result);

                    } else {
                        Toast.makeText(context, "This device does not support for Google Play Service!", Toast.LENGTH_LONG).show();
                    }
                } else {
                        startGCMRegService(context);
                }
            }
        }
    }

    /**
     * Reports and the push token share this single private file named from the package name plus
     * _preference.
     */
    public static SharedPreferences getSharedPreferences(@NonNull  Context context){
        //create a preferences instance.
        return context.getSharedPreferences(context.getPackageName() + "_preference", Context.MODE_PRIVATE);
    }

    /**
     * Each call does network requests for every item, so it must run off the main thread; items
     * whose fetch throws are dropped just like pages without a title.
     */
    public static List<InfoItem> getNewsFeeds(List<InfoItem> infoItemList) {
        if (infoItemList != null) {
            // Fetch each item's web page and fill in its title, description and image.
            // Items whose page has no title are dropped from the list.
            List<InfoItem> newsFeedItems = new ArrayList<>();

            for (int index = 0; index < infoItemList.size(); index++) {
                try {
                    InfoItem item = infoItemList.get(index);
                    if (item != null) {
                        // The request sends a desktop browser user agent string, so sites return
                        // their desktop pages and metadata.
                        Document doc = Jsoup.connect(item.getInfoFilePath()).
                                userAgent("Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/47.0.2526.106 Safari/537.36")
                                .get();

                        final String title = doc.title();
                        if (!TextUtils.isEmpty(title)) {
                            // When the page has no description meta tag the attribute lookup
                            // returns an empty string, and the image URL stays empty when there is
                            // no og:image tag.
                            String description = doc.select("meta[name=description]").attr("content");
                            // Get Image
                            Elements metaOgImage = doc.select("meta[property=og:image]");
                            String imageUrl = "";
                            if (metaOgImage != null) {
                                Element ogImage = metaOgImage.first();
                                if (ogImage != null) {
                                    imageUrl = ogImage.attr("content");
                                }
                            }

                            item.setTitle(title);
                            item.setDescription(description);
                            item.setImageUrl(imageUrl);

                            newsFeedItems.add(item);
                        }
                    }
                } catch (IOException e) {
                    Log.e("enthiran_2.o", "IOException while Fetching Website Data. " + e.getMessage());
                } catch (Exception e) {
                    Log.e("enthiran_2.o", "Exception while Fetching Website Data. " + e.getMessage());
                }
            }

            // The caller's own list is cleared and refilled rather than replaced, so anyone
            // holding a reference to it sees only the kept items.
            infoItemList.clear();
            infoItemList.addAll(newsFeedItems);
        }
        return infoItemList;
    }

    /**
     * The ad is shown as soon as it finishes loading, so calling this effectively displays an
     * interstitial without a separate show step.
     */
    public static void loadInterstitialAd(Context context, final InterstitialAd interstitialAd, boolean showRandom) {

        if (context != null && interstitialAd != null) {

            interstitialAd.setAdUnitId(context.getString(R.string.interstitial_ad_unit_id));

            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .addTestDevice(Constants.TEST_DEVICE_ID)
                    .build();

            // The listener is set before loadAd so the loaded callback cannot be missed.
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    interstitialAd.show();
                    super.onAdLoaded();
                }
            });

            interstitialAd.loadAd(adRequest);
        }
    }
}
