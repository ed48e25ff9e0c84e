/*
 * Base for list screens that load their items in the background and show them in a RecyclerView.
 * onCreateView inflates the layout, finds the recycler, progress loader and empty-message views,
 * then starts a DataLoaderTask. The task calls the subclass's getInfoList on a worker thread and
 * adds ad blocks. Back on the main thread it either attaches an adapter over mInfoItems or reveals
 * the empty message, hiding the loader either way. onDestroyView cancels an unfinished load, and
 * taps on non-ad rows open InfoActivity with a shared-element transition.
 */
package in.galravik.enthiran2.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.leo.simplearcloader.SimpleArcLoader;

import in.galravik.enthiran2.R;
import in.galravik.enthiran2.activities.InfoActivity;
import in.galravik.enthiran2.adapters.OnItemClickListener;
import in.galravik.enthiran2.adapters.RecyclerViewAdapter;
import in.galravik.enthiran2.model.InfoItem;
import in.galravik.enthiran2.utility.Utility;

import java.util.List;

public abstract class InfoListBaseFragment extends Fragment implements OnItemClickListener {

    private RecyclerView mRecyclerView;

    private SimpleArcLoader mProgressBar;

    /**
     * Shared with subclasses and with the adapter, so an adapter position is also an index into
     * this list, ad rows included; once filled it is not reloaded while it stays non-null.
     */
    protected List<InfoItem> mInfoItems;

    private DataLoaderTask mDataLoaderTask;

    private View mNoDataFoundView;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        if (inflater != null) {

            View fragView = inflater.inflate(R.layout.info_list_frag_layout, container, false);

            mRecyclerView = (RecyclerView)fragView.findViewById(R.id.info_recycler_view);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            mProgressBar = (SimpleArcLoader) fragView.findViewById(R.id.info_progress_bar);
            mNoDataFoundView = fragView.findViewById(R.id.no_items_msg_container);

            startDataLoading();

            return fragView;
        }

        return null;
    }

    private void startDataLoading() {
        mDataLoaderTask = new DataLoaderTask();
        mDataLoaderTask.execute();
    }

    private void stopDataLoading() {
        // cancel(true) may interrupt the worker, and a cancelled AsyncTask skips onPostExecute, so
        // no result is written into views that are being destroyed.
        if (mDataLoaderTask != null && mDataLoaderTask.getStatus() != AsyncTask.Status.FINISHED) {
            mDataLoaderTask.cancel(true);
        }
    }

    @Override
    public void onDestroyView() {
        stopDataLoading();
        super.onDestroyView();
    }

    @Override
    public void onItemClick(View view, int position) {
        startInfoActivity(mInfoItems.get(position), view);
    }

    private void startInfoActivity(InfoItem infoItem, View infoItemView) {

        // type 1 = ad block, which has no details screen
        if (infoItemView != null && infoItem != null && infoItem.getType() != 1) {

            Intent infoIntent = new Intent(getActivity(), InfoActivity.class);
            infoIntent.putExtra("info_data", infoItem);

            // The title and image inside the tapped row are paired with the transition name
            // strings, so makeSceneTransitionAnimation animates those two views into the new
            // activity.
            Pair<View, String> pair1 = Pair.create(infoItemView.findViewById(R.id.item_title),
                    getString(R.string.text_trans_name));
            Pair<View, String> pair2 = Pair.create(infoItemView.findViewById(R.id.item_image),
                    getString(R.string.img_trans_name));

            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), pair1, pair2);

            ActivityCompat.startActivity(getActivity(), infoIntent, options.toBundle());
        }
    }

    private class DataLoaderTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // The fragment keeps this list when only its view is recreated, so the check avoids a
            // second getInfoList call and just rebinds the existing items.
            if (mInfoItems == null) {

                // getInfoList runs here on the AsyncTask worker thread, so implementations must
                // not touch views.
                mInfoItems = getInfoList();
                Utility.insertAdBlocks(getActivity(), mInfoItems);

                // Ensures an ad block at index 1 of lists longer than two: items A, B, C with B
                // not an ad become A, ad, B, C; a list of two or fewer gets none here.
                if (mInfoItems != null && mInfoItems.size() > 2) {

                    InfoItem infoItem = mInfoItems.get(1);

                    if (infoItem != null && infoItem.getType() != 1) {
                        mInfoItems.add(1, new InfoItem(1));
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Runs on the main thread; a null or empty list, for example from a subclass returning
            // null, shows the no-data message instead of the recycler.
            if (mInfoItems != null && mInfoItems.size() > 0) {

                if (mRecyclerView != null) {

                    mRecyclerView.setVisibility(View.VISIBLE);
                    mRecyclerView.setAdapter(new RecyclerViewAdapter(getActivity(),
                            InfoListBaseFragment.this, mInfoItems));
                }

            } else if (mNoDataFoundView != null) {

                mNoDataFoundView.setVisibility(View.VISIBLE);
            }

            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.GONE);
            }

            super.onPostExecute(result);
        }
    }

    public abstract List<InfoItem> getInfoList();
}
