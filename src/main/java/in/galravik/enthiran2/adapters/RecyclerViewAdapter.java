/*
 * Binds a list of InfoItem to RecyclerView rows, choosing the layout by each item's type. Type 1
 * rows hold a native ad view; all others get an info row with a title, two descriptions, an image
 * and an overflow menu. Taps on a row or on its menu both go to the given listener with the row's
 * current position, so the listener tells them apart by the view passed. The list is kept as
 * given, not copied, so whoever changes it must call the adapter's notify methods.
 */
package in.galravik.enthiran2.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.NativeExpressAdView;

import in.galravik.enthiran2.R;
import in.galravik.enthiran2.model.InfoItem;
import in.galravik.enthiran2.utility.Utility;

import java.util.List;

public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ItemViewHolder> {

    private final Context mContext;

    private final OnItemClickListener mListener;

    private final List<InfoItem> mInfoItems;

    public RecyclerViewAdapter(Context context, OnItemClickListener listener, List<InfoItem> infoItems) {
        mContext = context;
        mListener = listener;
        mInfoItems = infoItems;
    }

    @Override
    public int getItemViewType(int position) {
        // The item's type is used directly as the view type, so onCreateViewHolder receives it and
        // holders are recycled only among items of the same type.
        return mInfoItems.get(position).getType();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // type 1 = ad block
        int layout = (viewType == 1) ? R.layout.ad_item_row : R.layout.info_item_row;
        // Passing parent with attachToRoot false gives the row its layout params without adding it
        // to the parent, which RecyclerView does itself.
        return new ItemViewHolder(LayoutInflater.from(mContext).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        InfoItem item = mInfoItems.get(position);

        // Ad rows return before the text fields are touched, because in their holder those fields
        // are null.
        if (item.getType() == 1) {
            Utility.loadNativeExpressAd((NativeExpressAdView) holder.itemView.findViewById(R.id.ad_view));
            return;
        }

        holder.mTitleTextView.setText(item.getTitle());
        holder.mDescriptionTextView.setText(item.getDescription());
        holder.mDescription2TextView.setText(item.getDescription2());
        // An empty or null second description hides its view. Setting VISIBLE in the other case
        // matters, because a recycled holder may have been hidden by an earlier item.
        holder.mDescription2TextView.setVisibility(TextUtils.isEmpty(item.getDescription2()) ? View.GONE : View.VISIBLE);

        // type 2 = cast/crew, shown round; gallery items and fan posts have a menu
        Utility.loadImage(holder.mImageView, item.getImageUrl(), item.getType() == 2);
        // The same holds for the menu: a type 4 row shows it, and a type 2 row bound later to that
        // holder hides it again.
        holder.mOverflowMenu.setVisibility((item.getType() == 4 || item.getType() == 5) ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return mInfoItems.size();
    }

    class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView mTitleTextView;

        private TextView mDescriptionTextView;

        private TextView mDescription2TextView;

        private ImageView mImageView;

        private View mOverflowMenu;

        ItemViewHolder(View itemView) {
            super(itemView);

            // Only info rows contain item_container; for ad rows every field stays null and no
            // click listener is set.
            View container = itemView.findViewById(R.id.item_container);
            if (container != null) {
                container.setOnClickListener(this);

                mTitleTextView = (TextView) itemView.findViewById(R.id.item_title);
                mDescriptionTextView = (TextView) itemView.findViewById(R.id.item_description);
                mDescription2TextView = (TextView) itemView.findViewById(R.id.item_description2);
                mImageView = (ImageView) itemView.findViewById(R.id.item_image);
                mOverflowMenu = itemView.findViewById(R.id.item_overflow_menu);
                mOverflowMenu.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition() is NO_POSITION while the row is being removed or the data is
            // changing, and such taps are dropped rather than reported with -1.
            if (mListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                mListener.onItemClick(view, getAdapterPosition());
            }
        }
    }
}
