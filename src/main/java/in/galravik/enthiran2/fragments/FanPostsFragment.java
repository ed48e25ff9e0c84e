package in.galravik.enthiran2.fragments;

import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;

import in.galravik.enthiran2.R;
import in.galravik.enthiran2.model.InfoItem;
import in.galravik.enthiran2.utility.Utility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Supplies the URL, request tag and JSON parsing used by ServerConnectionBaseFragment for fan
 * posts.
 */
public class FanPostsFragment extends ServerConnectionBaseFragment {

    private static final String REQUEST_TAG = "Fan_Post_data_loading";

    /**
     * Expects {"content": [...]}, where each element has _id, title, location, image_url,
     * added_date and device_id. A missing field stops parsing at that element and keeps the items
     * already parsed. A missing "content" key yields an empty list.
     */
    @Override
    @NonNull
    public List<InfoItem> populateInfoItems(@NonNull JSONObject response) {
        List<InfoItem> infoItemList = new ArrayList<>();
        try {
            JSONArray infoArray = response.getJSONArray("content");
            if (infoArray != null) {
                for (int i = 0; i < infoArray.length(); i++) {
                    JSONObject jsonObject = infoArray.getJSONObject(i);
                    if (jsonObject != null) {
                        InfoItem item = new InfoItem(jsonObject.getInt("_id"), 5, jsonObject.getString("title"),
                                jsonObject.getString("location"), jsonObject.getString("image_url"));

                        // The raw added_date is reformatted for display and stored as the second
                        // description.
                        String dateNtime = jsonObject.getString("added_date");
                        dateNtime = Utility.getFormattedDate(dateNtime);
                        item.setDescription2(dateNtime);

                        item.setDeviceId(jsonObject.getString("device_id"));
                        infoItemList.add(item);
                    }
                }
            }
        } catch (JSONException e) {
            Log.e("enthiran_2.o", "FanPostsFragment populateInfoItems " + e.getMessage());
        }
        return infoItemList;
    }

    @Override
    @NonNull
    public String getUrl() {
        return "https://www.fanposts.example/2o/server_connect/get_fan_posts.php";
    }

    @NonNull
    @Override
    public String getRequestTag() {
        return REQUEST_TAG;
    }

    /**
     * position indexes mInfoItems, so it must be a valid position in that list. Whichever view was
     * clicked, the superclass handler runs afterwards.
     */
    @Override
    public void onItemClick(View view, int position) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.item_container:
                    startImageDisplayerActivity(mInfoItems.get(position), view);
                    break;
                case R.id.item_overflow_menu:
                    InfoItem item = mInfoItems.get(position);
                    Utility.showPopup(getActivity(), view, item, new MenuItemClickListener(item), false);
                    break;
            }
            super.onItemClick(view, position);
        }
    }
}
