/*
 * Shows one item's image and title, both taken from the InfoItem parcelable passed in the
 * launching intent under the "info_data" extra.
 */
package in.galravik.enthiran2.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.transition.Explode;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import in.galravik.enthiran2.R;
import in.galravik.enthiran2.model.InfoItem;
import in.galravik.enthiran2.utility.Utility;

public class ImageDisplayerActivity extends AppCompatActivity {

    private InfoItem mInfoItem;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Content transitions must be requested before the window gets any content, so this call
        // comes ahead of super.onCreate and setContentView.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);

        // Explode and setExitTransition exist only from API 21, so older devices keep the default
        // exit transition.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setExitTransition(new Explode());
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.image_displayer_layout);

        Intent intent = getIntent();
        if (intent == null) {
            finish();
        } else {
            mInfoItem = intent.getParcelableExtra("info_data");
            ImageView coverImageView = (ImageView) findViewById(R.id.item_image);
            // The final false is passed to Utility.loadImage unchanged; MainActivity loads its
            // cover image with the same flag.
            Utility.loadImage(coverImageView, mInfoItem.getImageUrl(), false);

            TextView titleTextView = (TextView) findViewById(R.id.item_title);
            titleTextView.setText(mInfoItem.getTitle());
        }
    }
}
