/*
 * Shows the detail page for one ship, identified by the MMSI passed in the launching intent,
 * inside a WebView. Navigation stays in the WebView except mailto links, which become a send
 * intent; the back key and Back item walk page history and finish when none is left, and Open in
 * Browser hands the current URL to a view intent. It binds CloudService while resumed through
 * BaseActivity.
 */
package com.zallalix.boatwatch;

import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewActivity extends BaseActivity {
    /**
     * Set once in onCreate from the shipMMSI extra and read by loadShipPage.
     */
    private String mmsi;

    private class WebViewLinkClient extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view,  String url)
        {
            // If we want to handle the link here, we return true 
            // False passes the link to Android 
            if (url.startsWith("mailto:")){
                // The mailto parts fill a plain-text send intent, with Cc only when present, and
                // the page reloads after the intent starts.
                MailTo mt = MailTo.parse(url);                
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
                i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
                i.putExtra(Intent.EXTRA_CC, mt.getCc() == null ? null : new String[]{mt.getCc()});
                i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
                startActivity(i);
                view.reload();
                return true;
            }
            else {
                // Every other link is loaded in place, so no page leaves the app through this
                // client.
                view.loadUrl(url);
                return true;
            }
        }
    }
    
    private void loadShipPage()
    {
    	WebView webView = (WebView)findViewById(R.id.webView);
        // The MMSI is appended to the query as given, followed by header=false.
        webView.loadUrl("https://marinetraffic.com/ais/shipdetails.aspx?mmsi=" + mmsi + "&header=false");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);

        WebView webView = (WebView)findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewLinkClient());

        Bundle extras  = getIntent().getExtras();
        // getExtras is null when the intent carries no extras, so callers must always send
        // shipMMSI with the intent.
        this.mmsi = extras.getString("shipMMSI");

        loadShipPage();
        
		AppUtils.clearActivityState(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);
     
        // BACK
        menu.add(0, 2, 0, "Back")
                .setIcon(android.R.drawable.ic_menu_revert);
     
        // Open in Browser
        menu.add(0, 3, 0, "Open in Browser")
                .setIcon(R.drawable.ic_menu_globe);
        
        return true;
    }   
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Looks the view up on every key press, since this activity keeps no WebView field.
        WebView webView = (WebView)findViewById(R.id.webView);

        // Back walks history first and finishes only at its start; returning true stops the
        // superclass from handling the key.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK))
        {
            if (webView.canGoBack()) {
                webView.goBack();
            }
            else {
            	finish();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
     
        // Back
        if (id == 2)
        {
            WebView webView = (WebView)findViewById(R.id.webView);
            if (webView.canGoBack()) {
                webView.goBack();
            }
            else {
                finish();
            }
            return true;
        }
     
        // OPEN IN BROWSER
        if (id == 3)
        {
            WebView webView = (WebView)findViewById(R.id.webView);
            Intent i = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(webView.getUrl()));
            startActivity(i);
            return true;
        }

        return false;
    }
    
}
