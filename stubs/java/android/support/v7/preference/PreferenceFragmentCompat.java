/*
 * Stand-in for the support library's PreferenceFragmentCompat (com.android.support:preference-v7, not
 * served by any registry here): inflates a preference XML, lists its entries (title and summary), and
 * hands a tap on an entry to onPreferenceTreeClick.
 */
package android.support.v7.preference;

import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public abstract class PreferenceFragmentCompat extends Fragment {

    // Sorted, as obtainStyledAttributes needs them
    private static final int[] ATTRS = {android.R.attr.title, android.R.attr.key, android.R.attr.summary};

    private final List<Preference> mPreferences = new ArrayList<>();

    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This stub always passes a null root key; the support library passes the root key from
        // the fragment's arguments.
        onCreatePreferences(savedInstanceState, null);
    }

    /**
     * This stub ignores the key argument; the library roots the screen at the preference with that
     * key.
     */
    public void setPreferencesFromResource(int preferencesResId, String key) {
        mPreferences.clear();
        try (XmlResourceParser parser = getResources().getXml(preferencesResId)) {
            while (parser.next() != XmlResourceParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlResourceParser.START_TAG) {
                    TypedArray a = getContext().obtainStyledAttributes(Xml.asAttributeSet(parser), ATTRS);
                    if (a.getString(1) != null) {
                        // This stub keeps only tags with a key and flattens nesting, whereas the
                        // library also keeps keyless preferences and categories in a tree.
                        mPreferences.add(new Preference(a.getString(1), a.getText(0), a.getText(2)));
                    }
                    a.recycle();
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot inflate preferences " + preferencesResId, e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout list = new LinearLayout(getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);

        for (final Preference preference : mPreferences) {
            TextView row = new TextView(getContext());
            row.setPadding(padding, padding, padding, padding);
            row.setText(TextUtils.isEmpty(preference.getSummary()) ? preference.getTitle()
                    : TextUtils.concat(preference.getTitle(), "\n", preference.getSummary()));
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onPreferenceTreeClick(preference);
                }
            });
            list.addView(row);
        }

        ScrollView scrollView = new ScrollView(getContext());
        scrollView.addView(list);
        return scrollView;
    }

    public boolean onPreferenceTreeClick(Preference preference) {
        return false;
    }
}
