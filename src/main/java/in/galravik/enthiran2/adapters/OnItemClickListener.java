/*
 * Callback for a tap on a list row, giving the tapped view and the row's adapter position.
 */
package in.galravik.enthiran2.adapters;

import android.view.View;

public interface OnItemClickListener {

    void onItemClick(View view, int position);
}
