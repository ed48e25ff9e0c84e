/*
 * Turns the gallery server response into gallery list items and handles taps on them.
 * populateInfoItems reads each object of the "content" array into an InfoItem of type 4 built from
 * its id, title, added date and image URL. getUrl and getRequestTag supply the endpoint and a
 * fixed tag for that request. onItemClick uses the id of the tapped view to choose between opening
 * the image viewer and showing the overflow popup.
 */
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

public class GalleryFragment extends ServerConnectionBaseFragment {

    private static final String REQUEST_TAG = "Gallery_data_loading";

    @NonNull
    @Override
    public List<InfoItem> populateInfoItems(@NonNull JSONObject rootObj) {

        List<InfoItem> infoItemList = new ArrayList<>();

        InfoItem infoItem;
        JSONObject jsonObject;
        JSONArray jsonArray;

        // A JSONException from any missing key or wrongly typed value ends the whole loop, so
        // items parsed before the bad entry are kept and the rest are dropped; the returned list
        // is never null, only possibly empty.
        try {

            jsonArray = rootObj.getJSONArray("content");

            if (jsonArray != null) {

                for (int i = 0; i < jsonArray.length(); i++) {

                    jsonObject = jsonArray.getJSONObject(i);

                    if (jsonObject != null) {

                        // type 4 = gallery item
                        infoItem = new InfoItem(
                                jsonObject.getInt("_id"),
                                4,
                                jsonObject.getString("title"),
                                jsonObject.getString("added_date"),
                                jsonObject.getString("image_url")
                        );
                        // The added date goes in twice: raw as a constructor argument, and
                        // formatted by Utility as the item's description.
                        infoItem.setDescription(Utility.getFormattedDate(jsonObject.getString("added_date")));
                        infoItemList.add(infoItem);
                    }
                }
            }

        } catch (JSONException jEx) {
            Log.e("enthiran_2.o", "GalleryFragment populateInfoItems " + jEx.getMessage());
        }

        return infoItemList;
    }

    @Override
    @NonNull
    public String getUrl() {
        return "http://www.content-host.example/2o/server_connect/get_gallery_images.php";
    }

    @Override
    @NonNull
    public String getRequestTag() {
        return REQUEST_TAG;
    }

    @Override
    public void onItemClick(View view, int position) {

        if (view != null) {

            switch (view.getId()) {

                case R.id.item_container:
                    startImageDisplayerActivity(mInfoItems.get(position), view);
                    break;

                case R.id.item_overflow_menu:
                    InfoItem item = mInfoItems.get(position);
                    Utility.showPopup(getActivity(), view,  item, new MenuItemClickListener(item), true);
                    break;
            }

            // Runs for every non-null view after the switch, including ids matched by neither
            // case, so the superclass handling always follows the gallery-specific action.
            super.onItemClick(view, position);
        }
    }
}
