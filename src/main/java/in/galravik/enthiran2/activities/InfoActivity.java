/*
 * Shows one person's details from the InfoItem passed in the "info_data" extra: the image (loaded
 * round), the title and the description. The info container gets the fragment that Utility picks
 * for the item's info file path.
 */
package in.galravik.enthiran2.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.TextView;

import in.galravik.enthiran2.R;
import in.galravik.enthiran2.model.InfoItem;
import in.galravik.enthiran2.utility.Utility;

/**
 * A cast or crew member: image, name, role and the synced info file.
 */
public class InfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_info);

        InfoItem infoItem = getIntent().getParcelableExtra("info_data");
        // Without the extra there is nothing to show, so the screen closes at once and nothing
        // below runs.
        if (infoItem == null) {
            finish();
            return;
        }

        Utility.loadImage((ImageView) findViewById(R.id.item_image), infoItem.getImageUrl(), true);
        ((TextView) findViewById(R.id.item_title)).setText(infoItem.getTitle());
        ((TextView) findViewById(R.id.item_description)).setText(infoItem.getDescription());

        // Only on a fresh start; after recreation the fragment manager restores the fragment
        // already added, and replacing it again would discard that one and its state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.info_container, Utility.getInfoFragment(infoItem.getInfoFilePath()))
                    .commit();
        }
    }
}
