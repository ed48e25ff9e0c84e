/*
 * Opens the URL held in the passed item's info file path in a WebView, titled with the item's
 * title. The "from_notification" extra changes what Back does, so the user still lands in
 * MainActivity.
 */
package in.galravik.enthiran2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import in.galravik.enthiran2.R;
import in.galravik.enthiran2.model.InfoItem;

/**
 * Shows a news item's web page.
 */
public class WebViewActivity extends AppCompatActivity {

    private boolean mFromNotification;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_view);

        InfoItem infoItem = getIntent().getParcelableExtra("info_data");
        if (infoItem == null) {
            finish();
            return;
        }

        // Kept in a field because onBackPressed reads it later; a missing extra means false.
        mFromNotification = getIntent().getBooleanExtra("from_notification", false);
        setTitle(infoItem.getTitle());

        WebView webView = (WebView) findViewById(R.id.web_view);
        // With its own WebViewClient set, the view follows links itself instead of handing them to
        // an outside browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(infoItem.getInfoFilePath());
    }

    @Override
    public void onBackPressed() {
        // Opened from a notification with no app screen below: go back to the app
        if (mFromNotification && isTaskRoot()) {
            // MainActivity is started before super finishes this screen, so the task is not left
            // empty.
            startActivity(new Intent(this, MainActivity.class));
        }

        super.onBackPressed();
    }
}
