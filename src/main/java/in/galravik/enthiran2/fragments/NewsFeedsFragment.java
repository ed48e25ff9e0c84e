/*
 * Loads news links from the server and enriches them in a second background step before display.
 * populateInfoItems turns each "content" entry into a type-6 item holding an id and URL, and drops
 * ids already present in mInfoItems. It then hands the new items to a FetchWebsiteDataTask, which
 * passes them through Utility.getNewsFeeds off the main thread. The task then shows the result,
 * records whether more items remain and ends the swipe-refresh spinner. onDestroy cancels that
 * task if it is unfinished, and taps on non-ad items open WebViewActivity.
 */
package in.galravik.enthiran2.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;

import in.galravik.enthiran2.activities.WebViewActivity;
import in.galravik.enthiran2.model.InfoItem;
import in.galravik.enthiran2.utility.Utility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsFeedsFragment extends ServerConnectionBaseFragment {

    private static final String REQUEST_TAG = "News_feed_data_loading";

    private FetchWebsiteDataTask mFetchWebsiteDataTask;

    @NonNull
    @Override
    public List<InfoItem> populateInfoItems(@NonNull JSONObject rootObj) {

        List<InfoItem> infoItemList = new ArrayList<>();

        InfoItem infoItem;
        JSONObject jsonObject;
        JSONArray jsonArray;

        try {

            jsonArray = rootObj.getJSONArray("content");

            if (jsonArray != null) {

                for (int i = 0; i < jsonArray.length(); i++) {

                    jsonObject = jsonArray.getJSONObject(i);

                    if (jsonObject != null) {

                        // type 6 = news item
                        infoItem = new InfoItem(6);
                        infoItem.setId(jsonObject.getInt("_id"));
                        infoItem.setInfoFilePath(jsonObject.getString("url"));

                        // Skips entries already in the list, so a reload that returns known items
                        // adds only the new ones; each check scans mInfoItems from the start.
                        if (!isItemExist(infoItem.getId()))
                            infoItemList.add(infoItem);
                    }
                }
            }

        } catch (JSONException jEx) {
            Log.e("enthiran_2.o", "NewsFeedsFragment populateInfoItems " + jEx.getMessage());
        }

        // The task starts even after a JSONException, with whatever was parsed before it; the list
        // returned below is the same object the task was given, before getNewsFeeds has run.
        mFetchWebsiteDataTask = new FetchWebsiteDataTask(infoItemList);
        mFetchWebsiteDataTask.execute();

        return infoItemList;
    }

    @Override
    public void onDestroy() {

        if (mFetchWebsiteDataTask != null
                && mFetchWebsiteDataTask.getStatus() != AsyncTask.Status.FINISHED) {
            // A cancelled AsyncTask does not run onPostExecute, so the list and the refresh layout
            // are not touched after destruction.
            mFetchWebsiteDataTask.cancel(true);
        }

        super.onDestroy();
    }

    private boolean isItemExist(int itemId) {

        if (mInfoItems != null && mInfoItems.size() > 0) {

            for (int i = 0; i < mInfoItems.size(); i++) {

                InfoItem item = mInfoItems.get(i);

                if (item != null && item.getId() == itemId)
                    return true;
            }
        }

        return false;
    }

    @NonNull
    @Override
    public String getUrl() {
        return "https://www.content-host.example/2o/server_connect/get_news.php";
    }

    @Override
    @NonNull
    public String getRequestTag() {
        return REQUEST_TAG;
    }

    @Override
    public boolean isNewsFeed() {
        return true;
    }

    @Override
    public void onItemClick(View view, int position) {

        InfoItem infoItem = mInfoItems.get(position);

        // type 1 = ad block
        if (infoItem != null && infoItem.getType() != 1) {
            launchWebViewActivity(infoItem);
        }
    }

    private void launchWebViewActivity(InfoItem infoItem) {

        Intent wvIntent = new Intent(getActivity(), WebViewActivity.class);
        wvIntent.putExtra("info_data", infoItem);
        startActivity(wvIntent);
    }

    private class FetchWebsiteDataTask extends AsyncTask<Void, Void, Void> {

        private List<InfoItem> mTempItemList;

        private int mItemsCount;

        FetchWebsiteDataTask(@NonNull List<InfoItem> infoItemList) {

            mTempItemList = infoItemList;
            // Counted after duplicates were removed and before getNewsFeeds runs.
            mItemsCount = infoItemList.size();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            mTempItemList = Utility.getNewsFeeds(mTempItemList);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // Fewer than 20 new items marks the end of the feed: 20 parsed entries with 3 already
            // known give a count of 17, so mNoMoreItemsToLoad becomes true; 20 entries that are
            // all new leave it false.
            mNoMoreItemsToLoad = mItemsCount < 20;

            // Shows whatever getNewsFeeds returned, which replaced the list held since
            // construction.
            showList(mTempItemList);

            mSwipeRefreshLayout.setRefreshing(false);

            super.onPostExecute(aVoid);
        }
    }
}
