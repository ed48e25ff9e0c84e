/*
 * Shows the cast or crew list held by AppManager, chosen by the "list_type" fragment argument read
 * in onCreate.
 */
package in.galravik.enthiran2.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;

import in.galravik.enthiran2.controller.AppManager;
import in.galravik.enthiran2.model.InfoItem;

import java.util.List;

public class ListInfoFragment extends InfoListBaseFragment {

    private int mListType;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        Bundle bundle = getArguments();

        if (bundle != null) {

            // A missing key yields -1 and a missing bundle leaves 0; either way getInfoList
            // returns null, so the base class shows its no-data message.
            mListType = bundle.getInt("list_type", -1);
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public List<InfoItem> getInfoList() {

        // 100 = cast list, 101 = crew list
        return (mListType == 100) ? AppManager.getInstance().getCastInfoList()
                : ((mListType == 101) ? AppManager.getInstance().getCrewInfoList() : null);
    }
}
