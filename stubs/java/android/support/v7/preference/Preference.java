/*
 * Stand-in for the support library's Preference (com.android.support:preference-v7, not served by any
 * registry here): one entry of a preference screen, as PreferenceFragmentCompat reads it from XML.
 */
package android.support.v7.preference;

public class Preference {

    private final String mKey;

    private final CharSequence mTitle;

    private final CharSequence mSummary;

    Preference(String key, CharSequence title, CharSequence summary) {
        mKey = key;
        mTitle = title;
        mSummary = summary;
    }

    public String getKey() {
        return mKey;
    }

    CharSequence getTitle() {
        return mTitle;
    }

    CharSequence getSummary() {
        return mSummary;
    }
}
