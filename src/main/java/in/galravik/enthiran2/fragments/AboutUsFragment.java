/*
 * Shows the About Us preference screen and turns taps on its entries into actions. These are
 * composing a feedback or contact mail, opening a store page, rating the app and sharing it. Each
 * action is delegated to Utility with the application context, after which the superclass decides
 * the click result.
 */
package in.galravik.enthiran2.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

import in.galravik.enthiran2.R;
import in.galravik.enthiran2.utility.Utility;

public class AboutUsFragment extends PreferenceFragmentCompat {

    /**
     * These strings must equal the keys declared in the about_us_preference resource, or the
     * switch below matches nothing for that entry.
     */
    private static final String PREF_KEY_SHARE = "key_share";
    private static final String PREF_KEY_RATE_US = "key_rate_us";
    private static final String PREF_KEY_APPS_FROM_US = "key_apps_from_us";
    private static final String PREF_KEY_CONTACT_US = "contact_us";
    private static final String PREF_KEY_FEEDBACK = "key_feedback";

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // A null root key inflates the whole hierarchy from the resource.
        setPreferencesFromResource(R.xml.about_us_preference, null);
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // Stays false when the preference or its key is null. Otherwise the return value comes
        // from the superclass after the action has run.
        boolean handled = false;
        if (preference != null) {
            String key = preference.getKey();
            if (key != null) {
                // Keys with no case here skip every action and go straight to the superclass
                // handling.
                switch (key) {
                    case PREF_KEY_FEEDBACK:
                        Utility.sendMail(getActivity().getApplicationContext(),
                                getString(R.string.app_name) + " : Feedback");
                        break;
                    case PREF_KEY_APPS_FROM_US:
                        Utility.launchApp(getActivity().getApplicationContext(), Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/developer?id=Example+Studio"), null);
                        break;
                    case PREF_KEY_RATE_US:
                        Utility.rateUs(getActivity().getApplicationContext());
                        break;
                    case PREF_KEY_CONTACT_US:
                        Utility.sendMail(getActivity().getApplicationContext(),
                                "Android Application Development");
                        break;
                    case PREF_KEY_SHARE:
                        Utility.shareApp(getActivity().getApplicationContext());
                        break;
                }
                handled = super.onPreferenceTreeClick(preference);
            }
        }
        return handled;
    }
}
