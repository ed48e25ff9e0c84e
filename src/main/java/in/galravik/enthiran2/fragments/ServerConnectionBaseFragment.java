/*
 * Loads a paged list of items over the network into a RecyclerView and keeps it in step with what
 * the user does. onCreateView wires the views and calls onRefresh, which cancels tagged requests,
 * empties the shared mInfoItems list and calls loadData. Each reply goes to onResponse, which has
 * the subclass parse it and passes the items to showList, and scrolling to the bottom requests the
 * next page. mIsLoading, mPageIndex and mNoMoreItemsToLoad carry the paging state between these
 * calls. The popup menu listener and deletePost edit the same list and then redraw through
 * showList.
 */
package in.galravik.enthiran2.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import in.galravik.enthiran2.MyApplication;
import in.galravik.enthiran2.R;
import in.galravik.enthiran2.activities.ImageDisplayerActivity;
import in.galravik.enthiran2.adapters.OnItemClickListener;
import in.galravik.enthiran2.adapters.RecyclerViewAdapter;
import in.galravik.enthiran2.model.InfoItem;
import in.galravik.enthiran2.utility.Utility;
import in.galravik.enthiran2.volley.CustomJSONObjectRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A list loaded from the app's servers, 20 items a page, with pull to refresh.
 */
public abstract class ServerConnectionBaseFragment extends Fragment implements OnItemClickListener,
        Response.Listener<JSONObject>, Response.ErrorListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * This is the same list the RecyclerViewAdapter is given in onCreateView, so changing it and
     * then calling notifyDataSetChanged is what changes the screen.
     */
    protected List<InfoItem> mInfoItems = new ArrayList<>();

    /**
     * Set from the size of each non-news reply; once it is true, the scroll listener asks for no
     * more pages until onRefresh clears it.
     */
    protected boolean mNoMoreItemsToLoad;

    protected SwipeRefreshLayout mSwipeRefreshLayout;

    private RecyclerView mRecyclerView;

    private View mNoDataFoundView;

    /**
     * True from loadData until showList runs, so the scroll listener cannot start a second request
     * while one is pending.
     */
    private boolean mIsLoading;

    /**
     * The next page number to request. It starts at 0, onRefresh resets it and only a successful
     * reply moves it on, so a failed load asks for the same page again.
     */
    private int mPageIndex;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View fragView = inflater.inflate(R.layout.server_list_frag_layout, container, false);

        mSwipeRefreshLayout = (SwipeRefreshLayout) fragView.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mNoDataFoundView = fragView.findViewById(R.id.no_items_msg_container);

        mRecyclerView = (RecyclerView) fragView.findViewById(R.id.info_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setAdapter(new RecyclerViewAdapter(getActivity(), this, mInfoItems));
        // All three checks must pass: no request pending, the last reply was a full page, and the
        // list cannot move further down. A short list that fits on screen meets the last check at
        // once, so pages keep loading while it stays short.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Load the next page when the end of the list is reached
                if (!mIsLoading && !mNoMoreItemsToLoad && !recyclerView.canScrollVertically(1)) {
                    loadData();
                }
            }
        });

        // The first load runs here because it needs mRecyclerView and mSwipeRefreshLayout, which
        // are set up above.
        onRefresh();

        return fragView;
    }

    @Override
    public void onDestroyView() {
        // Cancelling by tag drops replies still in flight, so their listeners never reach the
        // views of this destroyed layout.
        MyApplication.getInstance().getRequestQueue().cancelAll(getRequestTag());
        super.onDestroyView();
    }

    @Override
    public void onRefresh() {
        // Cancelling first keeps an older page's reply from being appended to the list that is
        // about to be cleared.
        MyApplication.getInstance().getRequestQueue().cancelAll(getRequestTag());
        mInfoItems.clear();
        // The adapter is told right after clearing, so it never shows rows for items that are
        // gone.
        mRecyclerView.getAdapter().notifyDataSetChanged();
        mPageIndex = 0;
        mNoMoreItemsToLoad = false;
        loadData();
    }

    private void loadData() {
        // Only showList clears this flag, so after a news reply it stays set until showList is
        // called.
        mIsLoading = true;
        mSwipeRefreshLayout.setRefreshing(true);

        // The page number goes on the subclass URL as a query parameter; for example, the third
        // load after a refresh asks for ?page=2. This fragment is both the success listener and
        // the error listener.
        CustomJSONObjectRequest request = new CustomJSONObjectRequest(Request.Method.GET,
                getUrl() + "?page=" + mPageIndex, new JSONObject(), this, this);
        // The tag ties the request to getRequestTag, so onRefresh and onDestroyView can cancel it.
        request.setTag(getRequestTag());
        MyApplication.getInstance().addToRequestQueue(request);
    }

    @Override
    public void onResponse(JSONObject response) {
        // The page is counted before parsing, so the next loadData asks for the following page
        // even when this one came back empty.
        mPageIndex++;
        List<InfoItem> infoItems = populateInfoItems(response);

        // News items are completed from their web pages first, then shown
        if (!isNewsFeed()) {
            // A page shorter than 20 marks the end: a reply of 20 items keeps paging on, and a
            // reply of 5 stops it.
            mNoMoreItemsToLoad = infoItems.size() < 20;
            showList(infoItems);
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.e("enthiran_2.o", getRequestTag() + " onErrorResponse " + error);
        Utility.showToast(getActivity(), getString(R.string.something_wrong));

        // Showing an empty addition makes showList update the no-data view and clear mIsLoading.
        // mPageIndex is not advanced, so the next scroll or refresh retries the same page.
        showList(new ArrayList<InfoItem>());
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Items are appended, not swapped in. Callers pass an empty list to just redraw after removing
     * items, and the no-data view reflects the whole list, not only the new page.
     */
    protected void showList(@NonNull List<InfoItem> infoItems) {
        // Reported ids are stored as strings, so each item id goes through String.valueOf before
        // the lookup.
        Set<String> reportedPosts = Utility.getReportedPosts(getActivity());

        for (InfoItem item : infoItems) {
            // type 5 = fan post, hidden once reported
            if (item.getType() != 5 || !reportedPosts.contains(String.valueOf(item.getId()))) {
                mInfoItems.add(item);
            }
        }

        mRecyclerView.getAdapter().notifyDataSetChanged();
        mNoDataFoundView.setVisibility(mInfoItems.isEmpty() ? View.VISIBLE : View.GONE);
        // Clearing the flag here rather than in onResponse lets a news feed keep it set until its
        // items are actually shown.
        mIsLoading = false;
    }

    @Override
    public void onItemClick(View view, int position) {
        Log.d("enthiran_2.o", getRequestTag() + " item clicked at " + position);
    }

    /**
     * The row's title and image views are paired with the transition names the next screen shares,
     * so both animate into ImageDisplayerActivity. infoItemView must contain item_title and
     * item_image.
     */
    protected void startImageDisplayerActivity(InfoItem infoItem, View infoItemView) {
        Intent intent = new Intent(getActivity(), ImageDisplayerActivity.class);
        intent.putExtra("info_data", infoItem);

        Pair<View, String> pair1 = Pair.create(infoItemView.findViewById(R.id.item_title),
                getString(R.string.text_trans_name));
        Pair<View, String> pair2 = Pair.create(infoItemView.findViewById(R.id.item_image),
                getString(R.string.img_trans_name));

        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), pair1, pair2);

        ActivityCompat.startActivity(getActivity(), intent, options.toBundle());
    }

    /**
     * Posts the item's id and this device's id as form parameters. The reply is a JSON object
     * whose success field is 1 when the post was deleted, and its message is shown as a toast
     * either way. Network failures go to onErrorResponse, and a reply that is not JSON is only
     * logged.
     */
    private void deletePost(final InfoItem item) {
        StringRequest request = new StringRequest(Request.Method.POST,
                "https://www.fanposts.example/2o/server_connect/delete_fan_post.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.getInt("success") == 1) {
                                // Removing the item and then calling showList with nothing new
                                // redraws the list and shows the no-data view if the list became
                                // empty.
                                mInfoItems.remove(item);
                                showList(new ArrayList<InfoItem>());
                            }
                            Utility.showToast(getActivity(), jsonObject.getString("message"));
                        } catch (JSONException e) {
                            Log.e("enthiran_2.o", "deletePost onResponse " + e.getMessage());
                        }
                    }
                }, this) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("_id", String.valueOf(item.getId()));
                params.put("device_id", Utility.getDeviceId(getActivity()));
                return params;
            }
        };
        // Because the delete shares the list's tag, a refresh or leaving the screen also cancels a
        // pending delete.
        request.setTag(getRequestTag());
        MyApplication.getInstance().addToRequestQueue(request);
    }

    /**
     * One listener per popup, bound to the item whose menu was opened. It returns true for the
     * four handled actions and false for any other id.
     */
    protected class MenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

        private final InfoItem mItem;

        public MenuItemClickListener(InfoItem item) {
            mItem = item;
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case R.id.action_share:
                    Utility.sharePost(getActivity(), mItem);
                    return true;

                case R.id.action_download:
                    // The download starts only if permission is already granted; otherwise only
                    // the permission request is made here.
                    if (Utility.isPermissionGranted(getActivity())) {
                        Utility.startDownload(getActivity(), mItem);
                    } else {
                        Utility.askPermission(getActivity());
                    }
                    return true;

                case R.id.action_delete:
                    deletePost(mItem);
                    return true;

                case R.id.action_report:
                    // The id is saved first, so showList keeps the post out of every later load.
                    // The item itself is removed at once whatever its type, but the saved-id
                    // filter in showList applies only to type 5.
                    Utility.setReportedPost(getActivity(), String.valueOf(mItem.getId()));
                    mInfoItems.remove(mItem);
                    showList(new ArrayList<InfoItem>());
                    return true;
            }
            return false;
        }
    }

    /**
     * Turns one reply into items. It is called for every successful page, news feeds included.
     */
    @NonNull
    public abstract List<InfoItem> populateInfoItems(@NonNull JSONObject response);

    /**
     * The base address without a query string, since loadData appends ?page=N.
     */
    @NonNull
    public abstract String getUrl();

    /**
     * Requests are cancelled by this tag, so fragments that return the same tag cancel each
     * other's requests. The tag also prefixes the log lines.
     */
    @NonNull
    public abstract String getRequestTag();

    /**
     * Returning true makes onResponse skip end-of-paging detection, showList and stopping the
     * spinner, so none of these happen here.
     */
    public boolean isNewsFeed() {
        return false;
    }
}
