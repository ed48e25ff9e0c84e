/*
 * Shows the "content" text of the JSON info file named in the "info_file_name" argument, which is
 * read through Utility.getJSONByFileName. When that gives null, it shows the no-items message
 * instead.
 */
package in.galravik.enthiran2.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.galravik.enthiran2.R;
import in.galravik.enthiran2.utility.Utility;

import org.json.JSONObject;

/**
 * Shows the text of a synced info file (overview.json or a person's info file).
 */
public class TextInfoFragment extends Fragment {

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View fragView = inflater.inflate(R.layout.text_info_frag_layout, container, false);
        TextView infoTextView = (TextView) fragView.findViewById(R.id.info_text);

        // The fragment must be created with arguments; if getArguments() is null, this line
        // throws.
        String fileName = getArguments().getString("info_file_name");
        JSONObject infoObject = Utility.getJSONByFileName(getActivity(), fileName);

        if (infoObject != null) {
            // optString gives an empty string, not an exception, when the object has no "content"
            // key.
            infoTextView.setText(infoObject.optString("content"));
        } else {
            infoTextView.setText(R.string.no_items_msg);
        }

        return fragView;
    }
}
