package in.galravik.enthiran2.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import in.galravik.enthiran2.MyApplication;
import in.galravik.enthiran2.R;
import in.galravik.enthiran2.controller.AppManager;
import in.galravik.enthiran2.model.InfoItem;
import in.galravik.enthiran2.utility.Utility;
import in.galravik.enthiran2.volley.CustomJSONObjectRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity implements Response.Listener, Response.ErrorListener {

    /**
     * Every sync request carries this tag so onDestroy can cancel just this screen's pending
     * requests.
     */
    private final String REQUEST_TAG = "data_syncing";

    private RequestQueue mRequestQueue;

    private TextView mMessageTextView;

    private AppManager mAppManager;

    /**
     * Items whose info files are still to be downloaded. syncInfoFile saves each file response
     * under the name taken from the item at index 0, and removes that item only after a successful
     * write.
     */
    private List<InfoItem> mInfoItemList;

    private DataSyncTask mDataSyncTask;

    /**
     * Sync stage, which moves from cast_sync to crew_sync to file_sync. It starts at cast_sync and
     * only syncCast and syncCrew change it.
     */
    private String mSyncState = "cast_sync";

    private SharedPreferences mSharedPreferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSharedPreferences = Utility.getSharedPreferences(getApplicationContext());

        // sync_status stays 0 until syncCompleted writes 1, so a sync that is interrupted starts
        // again from the cast list on the next launch.
        if (mSharedPreferences.getInt("sync_status", 0) == 0) {
            setContentView(R.layout.sync_screen_layout);

            mMessageTextView = (TextView) findViewById(R.id.progress_message);

            mAppManager = AppManager.getInstance();

            if (!Utility.isOnline(this)) {
                showOfflineAlert();
            } else {
                startDataSync();
            }
        } else {
            if (!isCopyrightAccepted(mSharedPreferences)) {
                showCopyrightAlert();
            } else {
                launchAppMainActivity();
            }
        }
    }

    /**
     * The alert cannot be cancelled, so the user must choose. Try again checks connectivity again
     * and either shows a new alert or starts the sync; settings opens the system settings and
     * shows a new alert so one is waiting on return.
     */
    private void showOfflineAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.no_internet)
                .setMessage(R.string.offline_alert_message)
                .setCancelable(false)
                .setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!Utility.isOnline(SplashActivity.this)) {
                            Utility.showToast(SplashActivity.this, "Your device is still offline..!!");

                            showOfflineAlert();
                        } else {
                            startDataSync();
                            dialog.dismiss();
                        }
                    }
                }).setNegativeButton(R.string.settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                launchSettings();
                showOfflineAlert();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void showCopyrightAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.copyright_title)
                .setMessage(getString(R.string.app_copyright, getString(R.string.app_name)))
                .setCancelable(false)
                .setPositiveButton(R.string.proceed, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mSharedPreferences.edit().putInt("copyright_accepted", 1).apply();

                        launchAppMainActivity();
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    protected void onDestroy() {
        // Cancels an unfinished task and every pending request with this screen's tag, so no
        // callback reaches this activity's views after it is destroyed.
        if (mDataSyncTask != null && mDataSyncTask.getStatus() != AsyncTask.Status.FINISHED) {
            mDataSyncTask.cancel(true);
        }

        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(REQUEST_TAG);
        }

        super.onDestroy();
    }

    private void launchSettings() {
        startActivity(new Intent(Settings.ACTION_SETTINGS));
    }

    /**
     * Shows the progress area and puts the overview item first in the download list, so
     * overview.json is the first file fetched in the file stage. The sync itself begins with the
     * cast request, whose response arrives in onResponse.
     */
    private void startDataSync() {
        findViewById(R.id.sync_progress_container).setVisibility(View.VISIBLE);

        mInfoItemList = new ArrayList<>();
        InfoItem overviewItem = new InfoItem(0);
        overviewItem.setInfoFilePath("http://www.film-portal.example/2o/data/overview.json");
        overviewItem.setTitle(getString(R.string.overview));
        mInfoItemList.add(overviewItem);

        loadDataFromServer("http://www.film-portal.example/2o/server_connect/get_cast.php");
    }

    /**
     * Processes a server response for the current sync state (cast, then crew, then info files)
     * and requests the next piece of data.
     */
    private class DataSyncTask extends AsyncTask<Void, Void, Void> {

        private JSONObject mData;

        DataSyncTask(JSONObject data) {
            mData = data;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Runs on a background thread. In the cast and crew stages a non-null response moves
            // mSyncState on; a null response leaves it unchanged.
            switch (mSyncState) {
                case "file_sync":
                    syncInfoFile(mData);
                    break;

                case "cast_sync":
                    syncCast(mData);
                    break;

                case "crew_sync":
                    syncCrew(mData);
                    break;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread after doInBackground and switches on the state as that step
            // left it. For example, after syncCast handles a response the state reads crew_sync,
            // so the crew list is requested; after a failed request (null data) it still reads
            // cast_sync, so the cast list is fetched again.
            switch (mSyncState) {
                case "cast_sync":
                    mMessageTextView.setText(getString(R.string.sync_cast_crew));
                    loadDataFromServer("http://www.film-portal.example/2o/server_connect/get_cast.php");
                    break;

                case "crew_sync":
                    mMessageTextView.setText(getString(R.string.sync_cast_crew));
                    loadDataFromServer("http://www.film-portal.example/2o/server_connect/get_crew.php");
                    break;

                case "file_sync":
                    mMessageTextView.setText(getString(R.string.sync_data));
                    startNextFileSync();
                    break;
            }

            super.onPostExecute(aVoid);
        }
    }

    /**
     * Writes each cast entry through AppManager: ids already in the cast table are passed with
     * update true, new ids with false. Every parsed item is also added to the download list. An
     * entry that fails to parse is skipped on its own without stopping the loop.
     */
    private void syncCast(JSONObject data) {
        if (data != null) {
            try {
                String tableName = "cast";
                JSONArray castArray = data.getJSONArray(tableName);

                if (castArray == null) {
                    return;
                }

                SparseArray<String> existingIds = mAppManager.getIdsListByTableName(tableName);

                for (int i = 0; i < castArray.length(); i++) {
                    try {
                        JSONObject infoObject = castArray.getJSONObject(i);

                        if (infoObject != null) {
                            int id = infoObject.getInt("_id");
                            InfoItem castItem = new InfoItem(id, 2, infoObject.getString("name"), infoObject.getString("role"),
                                    infoObject.getString("image_url"), infoObject.getString("info_url"));
                            // SparseArray.get returns null for a missing key, so a non-null value
                            // marks an existing row.
                            boolean update = existingIds.get(id) != null;
                            mAppManager.addCast(SplashActivity.this, castItem, update);
                            mInfoItemList.add(castItem);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // This line is also reached when the array lookup throws, so a response with no cast
            // array still moves on to the crew stage.
            mSyncState = "crew_sync";
        }
    }

    /**
     * Follows the same steps as syncCast but for the crew table, and moves the stage to file_sync.
     */
    private void syncCrew(JSONObject data) {
        if (data != null) {
            try {
                String tableName = "crew";
                JSONArray crewArray = data.getJSONArray(tableName);

                if (crewArray == null) {
                    return;
                }

                SparseArray<String> existingIds = mAppManager.getIdsListByTableName(tableName);

                for (int i = 0; i < crewArray.length(); i++) {
                    try {
                        JSONObject infoObject = crewArray.getJSONObject(i);

                        if (infoObject != null) {
                            int id = infoObject.getInt("_id");
                            InfoItem crewItem = new InfoItem(id, 2, infoObject.getString("name"), infoObject.getString("role"),
                                    infoObject.getString("image_url"), infoObject.getString("info_url"));
                            boolean update = existingIds.get(id) != null;
                            mAppManager.addCrew(SplashActivity.this, crewItem, update);
                            mInfoItemList.add(crewItem);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            mSyncState = "file_sync";
        }
    }

    /**
     * finish removes the splash screen from the back stack, and overridePendingTransition(0, 0)
     * turns off the animation between the two activities.
     */
    private void launchAppMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * A new task is built for each response because an AsyncTask instance can be executed only
     * once; the field keeps the latest one so onDestroy can cancel it.
     */
    private void startAsyncDataSync(final JSONObject data) {
        mDataSyncTask = new DataSyncTask(data);
        mDataSyncTask.execute();
    }

    @Override
    public void onResponse(Object response) {
        startAsyncDataSync((JSONObject) response);
    }

    /**
     * A null payload makes every sync method do nothing, so the stage stays where it was and
     * onPostExecute sends the same request again; this class sets no limit on these retries.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        startAsyncDataSync(null);

        mMessageTextView.setText(getString(R.string.something_wrong_retrying));
    }

    /**
     * Every request goes through the application-wide queue with this activity as both success and
     * error listener, so each result returns to onResponse or onErrorResponse.
     */
    private void loadDataFromServer(@NonNull String url) {
        mRequestQueue = MyApplication.getInstance().getRequestQueue();

        CustomJSONObjectRequest jsonObjectRequest = new CustomJSONObjectRequest(Request.Method.GET,
                url, new JSONObject(), this, this);
        jsonObjectRequest.setTag(REQUEST_TAG);
        mRequestQueue.add(jsonObjectRequest);
    }

    /**
     * Saves the response to a device file named by Utility.getFileNameFromPath from the first
     * item's info file path. If writeToDeviceFile reports failure, the item stays first and the
     * same URL is fetched again.
     */
    private void syncInfoFile(JSONObject data) {
        if (data != null) {
            InfoItem infoItem = mInfoItemList.get(0);
            if (infoItem != null) {
                String fileName = Utility.getFileNameFromPath(infoItem.getInfoFilePath());
                if (Utility.writeToDeviceFile(SplashActivity.this, data, fileName)) {
                    mInfoItemList.remove(0);
                }
            }
        }
    }

    /**
     * Sends one request, for the first non-null item, and stops; the next call comes after that
     * response has been saved. An empty list means every file is downloaded, so the sync
     * completes.
     */
    private void startNextFileSync() {
        if (mInfoItemList.size() > 0) {
            InfoItem infoItem;
            for (Iterator<InfoItem> iterator = mInfoItemList.iterator(); iterator.hasNext(); ) {
                infoItem = iterator.next();

                if (infoItem != null) {
                    Log.d("enthiran_2.o", "Fetching the data for " + infoItem.getTitle());
                    loadDataFromServer(infoItem.getInfoFilePath());
                    break;
                }
            }
        } else {
            syncCompleted();
        }
    }

    private boolean isCopyrightAccepted(@NonNull SharedPreferences sharedPreferences) {
        return (sharedPreferences.getInt("copyright_accepted", 0) == 1);
    }

    private void syncCompleted() {
        mMessageTextView.setText(R.string.sync_completed);
        mSharedPreferences.edit().putInt("sync_status", 1).apply();

        if (isCopyrightAccepted(mSharedPreferences)) {
            launchAppMainActivity();
        } else {
            showCopyrightAlert();
        }
    }
}
