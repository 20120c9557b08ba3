/*
 * Shows one web page under a toolbar. onCreate reads the page title and address from the launching
 * intent's "title" and "url" extras and puts the title in the toolbar's own text view. It then
 * loads the page with JavaScript enabled and hides a loading overlay once the page finishes.
 * Navigations the page itself starts are cancelled by the WebViewClient, and finishCurrentActivity
 * closes the screen.
 */
package com.bravario.android.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravario.android.R;
import com.bravario.android.component.BaseActivity;

public class WebActivity extends BaseActivity {

    @Override
    public void onCreate( final Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // Set the layout xml
        setContentView(R.layout.activity_web);

        String title = getIntent().getStringExtra( "title");
        String url = getIntent().getStringExtra( "url");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        assert getSupportActionBar() != null;
        // The built-in action bar title is turned off because the title is written into the
        // sam_home_title view instead.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        TextView titleText = (TextView) findViewById(R.id.sam_home_title);
        titleText.setText( title );

        final WebView webView = (WebView) findViewById(R.id.webView);
        final RelativeLayout loader = (RelativeLayout) findViewById(R.id.webLoader);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public final void onPageStarted( final WebView view,
                                             final String url,
                                             final Bitmap favicon ) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public final void onPageFinished( final WebView view,
                                              final String url ) {
                super.onPageFinished(view, url);
                // Hiding the loader here rather than when loading starts keeps the overlay visible
                // until the page has fully loaded.
                loader.setVisibility(View.GONE);
            }

            @Override
            public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true tells the WebView the app handled the navigation, and since
                // nothing else is done the link is not followed; both overloads do this so the
                // older and newer callback paths behave alike.
                return true;
            }

            @Override
            public final boolean shouldOverrideUrlLoading( final WebView view,
                                                           final String url ) {
                return true;
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.loadUrl(url);
    }

    /***
     * Click handler that finishes this activity.
     * @param view The clicked view (unused).
     */
    public void finishCurrentActivity( final View view ) {
        // Has the public void method taking a View that a layout's android:onClick attribute
        // requires.
        finish();
    }
}
