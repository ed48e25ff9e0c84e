/*
 * Lists videos or songs for one tab, where the "tab_type" argument picks the server URL and the
 * request tag. It supplies the base fragment with these and with populateInfoItems, which turns
 * the response's content array into type 3 items. A tap opens the item's video id in the YouTube
 * app, or its watch page in a browser when the app is missing.
 */
package in.galravik.enthiran2.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;

import in.galravik.enthiran2.model.InfoItem;
import in.galravik.enthiran2.utility.Utility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoListFragment extends ServerConnectionBaseFragment {

    private int mTabType;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        Bundle bundle = getArguments();

        if (bundle != null) {

            // Read before super.onCreate, so the tab type is already set while that runs. Without
            // arguments mTabType stays 0, which getUrl treats like videos.
            mTabType = bundle.getInt("tab_type", 300);
        }

        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public List<InfoItem> populateInfoItems(@NonNull JSONObject rootObj) {

        List<InfoItem> infoItemList = new ArrayList<>();

        try {

            // getJSONArray throws if "content" is missing. Any JSONException, here or in a later
            // element, ends the loop: items parsed before the bad one are kept, and the rest are
            // dropped.
            JSONArray jsonArray = rootObj.getJSONArray("content");

            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject jsonObject = jsonArray.getJSONObject(i);

                // type 3 = video, its info file path is the video's id
                InfoItem infoItem = new InfoItem(jsonObject.getInt("_id"), 3, jsonObject.getString("title"),
                        jsonObject.getString("description"), jsonObject.getString("image_url"),
                        jsonObject.getString("video_id"));
                infoItemList.add(infoItem);
            }

        } catch (JSONException jEx) {
            Log.e("enthiran_2.o", "VideoListFragment populateInfoItems " + jEx.getMessage());
        }

        return infoItemList;
    }

    @NonNull
    @Override
    public String getUrl() {
        // 300 = videos, 400 = songs
        return (mTabType == 400) ? "http://www.content-host.example/2o/server_connect/get_songs.php"
                : "http://www.content-host.example/2o/server_connect/get_videos.php";
    }

    @NonNull
    @Override
    public String getRequestTag() {
        // Putting the tab type in the tag keeps the video and song requests apart, e.g.
        // Video_data_loading_400 for songs.
        return "Video_data_loading_" + mTabType;
    }

    @Override
    public void onItemClick(View view, int position) {

        // For these items the info file path holds the video id, as set in populateInfoItems.
        String videoId = mInfoItems.get(position).getInfoFilePath();

        // The YouTube app first, its web page when the app is not there
        Utility.launchApp(getActivity(), Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId),
                Uri.parse("https://www.youtube.com/watch?v=" + videoId));

        // Called after launching, so the base fragment's own click handling still runs.
        super.onItemClick(view, position);
    }
}
