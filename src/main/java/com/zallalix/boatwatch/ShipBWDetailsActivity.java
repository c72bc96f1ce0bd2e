/*
 * Shows one ship's details as HTML in a WebView, built from the annotation's info HTML and its
 * detail rows. The ship is taken from the map's shared annotations by uid, or failing that from
 * the intent's parcelable; with neither, the screen closes. renderDetails runs on every resume.
 * With paid access it loads the full table with JavaScript on and starts a LastPortLookup thread.
 * Its onResult callback fills the 'lastport' element by running JavaScript on the WebView. Without
 * paid access only the first rows are shown, beside an upgrade button that opens PurchaseActivity.
 */
package com.zallalix.boatwatch;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;

import java.util.List;
import java.util.ListIterator;

public class ShipBWDetailsActivity extends BaseActivity
  implements LastPortLookup.LookupCallback
{
  private ShipAnnotation ship;
  private ShipDetails detailsBuilder;
  private WebView detailsWebView;
  private String photoMmsi;

  private String shipUid;

  /**
   * Opens the purchase screen for the yearly upgrade, tagged so the offer's source can be told
   * apart.
   */
  View.OnClickListener upgradeClickListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      Intent purchaseIntent = new Intent(ShipBWDetailsActivity.this, PurchaseActivity.class);
      purchaseIntent.putExtra("purchase_activity_for_upgrade_yearly", true);
      purchaseIntent.putExtra("purchase_context_tag", "detailsupgradeoffer");
      startActivity (purchaseIntent);
    }};
    
  View.OnClickListener closeClickListener = new View.OnClickListener() {
    
    @Override
    public void onClick(View v) {
      finish();
    }
  };  

  private void renderDetails ()
  {
    List<ShipInfo> rows = ship.buildDetailRows(this);
    
    String descriptiveText = "";
    String userDetails = "";

    
    // Two documents are built side by side: descriptiveText gets the info HTML and every named
    // row, and userDetails gets only a table of the first rows.
    descriptiveText = descriptiveText.concat ("<div style='width=100%;text-align:center' >");
    descriptiveText = descriptiveText.concat (ship.buildInfoHtml(this));
    descriptiveText = descriptiveText.concat ("<table width='100%'>");
    userDetails = userDetails.concat("<table width='100%'>");

    int rowIdx = 0;
    // rowIdx also counts rows skipped for having no name. So if row 1 is unnamed, only rows 0 and
    // 2 go into userDetails.
    for (ListIterator<ShipInfo> iter = rows.listIterator(); iter.hasNext(); rowIdx++) {
      ShipInfo shipInfo = iter.next();

      // Each row puts the mmsi field in the left cell and the name in the right; rows whose name
      // is null or empty are left out of both tables.
      if (shipInfo.name == null || shipInfo.name.length() == 0) continue;
      
      String rowText = 
          String.format("<tr><td align='left'>%s</td><td align='right'>%s</td></tr>",
            shipInfo.mmsi, shipInfo.name);
      
      descriptiveText = descriptiveText.concat(rowText);
      // only the first three rows are shown without the upgrade
      if (rowIdx < 3) {
        userDetails = userDetails.concat(rowText);
      }
    }

    descriptiveText = descriptiveText.concat("</table>");
    userDetails = userDetails.concat("</table>");

    // Paid users get the full page with the title, upgrade and close controls hidden. Because this
    // runs on each resume, the last port lookup is started again every time.
    if (Prefs.hasPaidAccess(this)) {
      fetchLastPort();
      
      findViewById(R.id.srch_upgrade_button).setVisibility(View.GONE);
      findViewById(R.id.srch_close_button).setVisibility(View.GONE);
      findViewById(R.id.srch_title_bar).setVisibility(View.GONE);
      
      
      // JavaScript must be enabled here, or onResult could not set the 'lastport' element.
      detailsWebView.getSettings().setJavaScriptEnabled(true);
      detailsWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      
      AppLog.debug("ShipBWDetailsActivity", "descriptiveText is " + descriptiveText);
      
      String baseurl = AppUtils.serverUrl(this, "https://vessel-app.example/ais/");
      
      detailsWebView.loadDataWithBaseURL(baseurl, descriptiveText, "text/html", "UTF-8", null);
    }
    else {
      String upgradePrice = Prefs.getUpgradePrice(this);
      Button upgradeButton = (Button)findViewById(R.id.srch_upgrade_button);
      // The button shows the stored price when one is known, for example "Buy Upgrade For 9.99";
      // otherwise it shows a generic store label.
      if ((upgradePrice != null) && (upgradePrice.length() > 0)) {
        upgradeButton.setText(String.format("Buy Upgrade For %s", upgradePrice));
      }
      else {
        upgradeButton.setText("Buy Upgrade on Play Store");
      }
      detailsWebView.loadDataWithBaseURL("file:///android_asset/", userDetails, 
        "text/html", "UTF-8", null);
    }
  }
  
  private void fetchLastPort () {
    // The lookup runs on its own thread and reports back through onResult on this activity.
    LastPortLookup lookup = new LastPortLookup (this, this, ship.mmsi);
    Thread thread = new Thread (lookup);
    thread.start();
  }
  
  /**
   * Called by the last port lookup when it is done.
   */
  @Override
  public void onResult(final String result)
  {
    // The callback comes from the lookup thread, so the WebView is updated through post on its UI
    // thread.
    detailsWebView.post(new Runnable()
    {
      @Override
      public void run() {
        
        // An empty or null result shows "Not Reported" in the page's 'lastport' element.
        if (AppUtils.isNullOrEmpty (result))
        {
          detailsWebView.loadUrl("javascript:(function(){document.getElementById('lastport').innerHTML='Not Reported';})()");      
        }
        else {
          // escape for the single-quoted JavaScript string literal
          String escaped = result.replace("\\", "\\\\").replace("'", "\\'");
          detailsWebView.loadUrl("javascript:(function(){document.getElementById('lastport').innerHTML='" + escaped + "';})()");      
        }
      }});
  }

  @Override
  public void onCreate(Bundle savedInstanceState) 
  {
    super.onCreate(savedInstanceState);
    
    setTheme(R.style.Utility);
    setContentView(R.layout.ship_bw_details_activity);
    Toolbar toolbar = (Toolbar) findViewById(R.id.bwd_toolbar);
    setSupportActionBar(toolbar);

    
    Button upgradeButton = (Button)findViewById(R.id.srch_upgrade_button);
    upgradeButton.setOnClickListener(upgradeClickListener);
    
    Button closeButton = (Button)findViewById(R.id.srch_close_button);
    closeButton.setOnClickListener(closeClickListener);
    
    shipUid = getIntent().getStringExtra("shipUid");
    
    // The map's shared annotations are preferred over the intent copy. If both yield nothing the
    // activity finishes, and Android then skips onResume, so renderDetails never sees a null ship.
    if (BoatWatchActivity.shipAnnotations != null)
      ship = (ShipAnnotation)BoatWatchActivity.shipAnnotations.get(shipUid);
    
    if (ship == null)
      ship = getIntent().getParcelableExtra("ship_annotation");
    
    if (ship == null) {
      finish();
      return;
    }
    
    detailsBuilder = new ShipDetails (this, ship);
    
    detailsWebView = (WebView)findViewById(R.id.details_web_view);
    detailsWebView.setWebViewClient(new WebViewClient() {
    

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) 
      {
        // Links starting with "uploadphoto" open the photo upload screen with everything after the
        // first 14 characters as the mmsi. Returning true stops the WebView from loading the link
        // itself.
        if (url.startsWith("uploadphoto") && (url.length() > 14)) {
          photoMmsi = url.substring(14);
          Intent uploadPhotoIntent = new Intent(ShipBWDetailsActivity.this, PhotoUploadActivity.class);
          uploadPhotoIntent.putExtra("mmsi", photoMmsi);
          startActivity(uploadPhotoIntent);
          return true;
        }
        return false;
      }});
    
    AppUtils.clearActivityState(this);
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) 
  {
    super.onCreateOptionsMenu(menu);
    // The share item carries a ready-made share intent for this ship, so selecting it starts that
    // intent without any click handling here.
    menu.add(0, 2, 0, "Share")
      .setIcon(android.R.drawable.ic_menu_share)
      .setIntent(AppUtils.createShipShareIntent(ship))
      .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    
    return true;
  }

  @Override
  protected void onResume() {
    AppLog.verbose("ShipBWDetailsActivity", "onResume");
    super.onResume();
    renderDetails();
  }
}
