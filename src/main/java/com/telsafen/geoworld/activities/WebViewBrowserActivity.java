package com.telsafen.geoworld.activities;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telsafen.geoworld.R;
import com.telsafen.geoworld.helpers.ConstantValuesHelper;
import com.telsafen.geoworld.helpers.LinkRedirectorHelper;

/**
 * Shows the page at the "URL" extra in a WebView, titled by the "TITLE" extra when one is given.
 * Links to the app's own site that are followed inside the page open the matching screen through
 * LinkRedirectorHelper; any other link loads in this WebView.
 */
public class WebViewBrowserActivity extends BaseActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isMenuEnabled = false;
        isBackable = true;
        shouldShowLogo = false;
        if (getIntent().getStringExtra("TITLE") != null) {
            name = getIntent().getStringExtra("TITLE");
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view_browser);

        webView = (WebView) findViewById(R.id.web_view_browser);
        webView.setWebViewClient(new InsideWebViewClient());
        webView.loadUrl(getIntent().getStringExtra("URL"));
    }

    private class InsideWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Only links that are followed reach here, not the page loaded from the extra.
            if (url.startsWith(ConstantValuesHelper.getBaseUrl())) {
                new LinkRedirectorHelper(WebViewBrowserActivity.this).redirect(Uri.parse(url));
                return true;
            }
            // Any other link loads in this WebView.
            return false;
        }
    }
}
