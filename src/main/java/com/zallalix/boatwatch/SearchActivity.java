/*
 * Lets the user search for ships or places, shows the results in a list, and opens a chosen ship
 * either on the map or in its details screen. startSearch saves the chosen options and query to
 * Prefs. It can fill the results map from the local ship store, then starts a ShipSearchTask
 * thread. The task calls deliverResults, which merges into the same results map and posts
 * refreshResults to the UI thread. refreshResults copies the map's values into shipList, which
 * ShipListAdapter and onItemClick share by reference. updateViewState switches between the
 * progress bar and the empty message from searchThread and searchDone. The results map is kept
 * across recreation through onSaveInstanceState and onRestoreInstanceState, and the restored flag
 * tells onResume to rebuild the list rather than reload the options.
 */
package com.zallalix.boatwatch;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import store.ShipStore;

public class SearchActivity extends BaseActivity 
  implements ShipSearchTask.SearchListener,  AdapterView.OnItemClickListener
{
  
  final String TAG = "SearchActivity";
  
  /**
   * Orders ship annotations by the timestamp of their location, newest first: a ship seen at time
   * 2000 sorts before one seen at 1000, and equal times compare as 0.
   */
  private class NewestFirstComparator implements Comparator
  {
    private String searchText; 
    
    public NewestFirstComparator(String searchText) {
      super();
      this.searchText = searchText;
    }

    public int compareNewestFirst(ShipAnnotation lhs, ShipAnnotation rhs)
    {
      if (lhs.location.getTime() > rhs.location.getTime()) return -1;
      if (lhs.location.getTime() < rhs.location.getTime()) return 1;
      return 0;
    }
    
    @Override
    public int compare(Object lhs, Object rhs) 
    {
      // The list holds raw objects, so each element is cast here; any element that is not a
      // ShipAnnotation throws ClassCastException during the sort.
      return compareNewestFirst ((ShipAnnotation)lhs, (ShipAnnotation)rhs);
    }
  }

  /**
   * Adapter over a list that refreshResults swaps in through setShips; positions map straight to
   * list indexes, and each row's id is its index.
   */
  private class ShipListAdapter extends BaseAdapter
  {
    private List ships;

    public ShipListAdapter(List ships) {
      super();
      this.ships = ships;
    }
    
    @Override
    public ShipAnnotation getItem(int position) {
      return (ShipAnnotation)ships.get(position);
    }
    
    public void setShips(List ships) {
      this.ships = ships;
    }

    @Override
    public long getItemId(int index) {
      return index;
    }

    @Override
    public int getCount() {
      return ships.size();
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
      ShipAnnotation ann = getItem(position);
        
      LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View itemView = inflater.inflate(R.layout.shipslistview_row, parent, false);
      TextView timeDesc = (TextView)itemView.findViewById(R.id.ltext);
      TextView nameText = (TextView)itemView.findViewById(R.id.ttext);
      TextView line3Text = (TextView)itemView.findViewById(R.id.btext);
      TextView line4Text = (TextView)itemView.findViewById(R.id.btext2);
      View detailsIn = itemView.findViewById(R.id.srch_details_in);
      
      // In place mode the details button is hidden. Otherwise the row's annotation is stored as
      // the button's tag, so the single shared detailsClickListener can tell which ship was
      // tapped.
      if (placeRadio.isChecked()) {
        detailsIn.setVisibility(View.GONE);
      }
      else {
        detailsIn.setVisibility(View.VISIBLE);
        detailsIn.setOnClickListener(detailsClickListener);
        detailsIn.setTag(ann);
      }
  
      // Entries whose mmsi is shorter than 9 characters and whose provider is not "EP server" get
      // a two-line row with the name and the raw mmsi. All other entries get the full ship layout
      // below.
      if ((ann.mmsi.length() < 9) && (!ann.location.getProvider().equals("EP server")))  {
        timeDesc.setText(ann.shipName);
        nameText.setText(ann.mmsi);
        line3Text.setVisibility(View.GONE);
        line4Text.setVisibility(View.GONE);
      }
      else {
        String name = ann.shipName;
        
        String id = ann.mmsi;
        // With no mmsi, the id falls back to "BB" plus bbsiId, and it also stands in for a missing
        // name. Example: a nameless ship with mmsi "123456789" and type text "Cargo" shows
        // "123456789" as its title and "123456789. Cargo" on the next line.
        if (id.isEmpty()) {
          id = "BB"+ann.bbsiId;
        }
        boolean nameEmpty = AppUtils.isNullOrEmpty (name);
        if (nameEmpty) name = id;
        timeDesc.setText(name);
        
        String text = "";
        if (id.length() > 0) {
          text += id;
        }
        if (ann.typeText().length() > 0) {
          if (text.length() > 0) text += ". ";
          text += ann.typeText();
        }
        
        nameText.setText(text);

        // A destination of "NONE" in any case is treated the same as no destination, and the line
        // is hidden.
        if (AppUtils.isNullOrEmpty (ann.destination) || ann.destination.equalsIgnoreCase("NONE")) {
          line3Text.setVisibility(View.GONE);        
        }
        else {
          line3Text.setText("Dest: "+ann.destination);
        }
        
        // The last-update line appears only for stale annotations, so fresh positions keep the row
        // shorter.
        if (ann.isStale()) {
          line4Text.setText(ann.describeLastUpdate());
        }
        else {
          line4Text.setVisibility(View.GONE);
        }
      }
      
      return itemView;
    }
  }
  
  /**
   * One listener serves every row's details button; it reads the annotation back from the tag that
   * getView set.
   */
  View.OnClickListener detailsClickListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      ShipAnnotation ann = (ShipAnnotation)v.getTag();
      SearchActivity.this.onShipDetailsRequested(ann);
    }
  };
  
  /**
   * Read from the launching intent on each onResume; without it startSearch runs no server search.
   */
  Location mapLocation;
  /**
   * Intent flag that allows startSearch to also query the local ship store.
   */
  boolean localShips;
  
  ListView resultList;
  ShipListAdapter listAdapter;
  EditText searchInput;
  TextView emptyView;
  ProgressBar progressBar;
  
  RadioButton localRadio;
  RadioButton globalRadio;
  RadioButton placeRadio;
  ImageButton searchButton;
  /**
   * Set by deliverResults: true sorts with RANGE_COMPARATOR, false sorts newest first.
   */
  boolean sortByName;
  boolean incomplete;
  
  
  /**
   * Non-null and alive while a server search runs; updateViewState uses this to show the progress
   * bar.
   */
  Thread searchThread = null;
  /**
   * Keyed results of the latest search. It is filled from the local store, from deliverResults or
   * from the saved instance bundle.
   */
  Map results = null;
  List shipList = new ArrayList();
  /**
   * Stays false until the first delivery, so the empty message and search reruns on radio changes
   * wait for a completed search.
   */
  boolean searchDone = false;
  boolean restored = false;
  
  /**
   * Opens the map on the given ship, optionally remembering it
   * as a saved selection.
   */
  static void showShipOnMap(Context context, ShipAnnotation ann, String TAG, boolean updateSavedSelections)
  {
    Intent mapIntent = new Intent(context, BoatWatchActivity.class);
    
    Location lastPosition = Prefs.getSavedMapLocation(context);
    
    // The map span defaults to 1 degree each way. A saved span is used only if both values are
    // non-zero and within ±90 latitude and ±180 longitude. For example, a saved latSpan of 120
    // resets both spans to 1.
    float longDegrees = 1;
    float latDegrees = 1;
        
    Bundle b = lastPosition.getExtras();
    if (b != null) {
      latDegrees = (float)b.getDouble("latSpan");
      longDegrees = (float)b.getDouble("longSpan");
      if ((latDegrees == 0) || (longDegrees == 0) || 
        (latDegrees > 90) || (latDegrees < -90) ||
        (longDegrees > 180) || (longDegrees < -180)) {
        latDegrees = longDegrees = 1;
      }
    }
    
    b = new Bundle();
    b.putDouble("latSpan", latDegrees);
    b.putDouble("longSpan", longDegrees);
    
    // The span rides along as extras on the ship's location, which is passed in the intent as
    // "search_location".
    ann.location.setExtras(b);
    
    if (updateSavedSelections) {
      Prefs.addSavedSelection(context, ann);
    }
    
    AppLog.verbose(TAG, String.format ("showShip requesting location %f,%f", 
      (float)ann.location.getLatitude(), (float)ann.location.getLongitude()));
    mapIntent.putExtra("search_location", ann.location);
    mapIntent.putExtra("search_uid", ann.shipKey);
    mapIntent.putExtra("ship_annotation", ann);
    // CLEAR_TOP returns to an existing map activity and closes the activities above it, such as
    // this search.
    mapIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      
    context.startActivity(mapIntent);    
  }

  
  static void openShipDetails (Context context, ShipAnnotation ann)
  {
    Intent detailsIntent = new Intent(context, ShipBWDetailsActivity.class);
    detailsIntent.putExtra("ship_annotation", ann);
    context.startActivity(detailsIntent);
  }
  
  void hideKeyboard ()
  {
    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    IBinder token = searchInput.getApplicationWindowToken();
    if (token != null) {
      imm.hideSoftInputFromWindow(token, 0);
    }
  }
  /**
   * Initiate the search with server 
   */
  void startSearch() 
  {
    // An empty query does nothing, and the options are not saved.
    if (searchInput.getText().toString().length() == 0) return;
    hideKeyboard();

    boolean local = localRadio.isChecked();
    boolean place = placeRadio.isChecked();
    
    // Options and query are saved before searching, so loadSearchOptions and onResume restore them
    // next time.
    Prefs.setSearchLocal(this, local);
    Prefs.setSearchPlace(this, place);
    Prefs.setSavedShipSearch(this, searchInput.getText().toString());

    // The local store lookup runs only when the cloud service is bound and the intent set
    // local_ships. Its matches go into results straight away, on this thread.
    if ((cloudService != null) && localShips) {
      ShipStore store = CloudService.shipStore;
      if (store != null) {
        results = store.findByText(searchInput.getText().toString());
      }
    }
    
    // The server search needs a map location; the trial check stops it before any thread starts.
    if (mapLocation != null) {
      
      if (AppUtils.isTrialExpired(this)) {
        AppUtils.showAlert(this, "Trial period expired", "Please upgrade to allow search.");
        return;
      }
    
      searchThread = new Thread(new ShipSearchTask(this, 
        this, searchInput.getText().toString(), mapLocation, 
        local, place, Prefs.getBbuid(this))); 
      searchThread.start();
      // Called after start() so the live thread shows the progress bar.
      updateViewState();
    }
  }
  
  void loadSearchOptions ()
  {    
    boolean local = Prefs.isSearchLocal(this);
    boolean place = Prefs.isSearchPlace(this);
    
    placeRadio.setChecked(place);
    
    // Place mode takes precedence: both ship radios are cleared, whatever the stored local flag
    // says.
    if (place) {
      globalRadio.setChecked(false);
      localRadio.setChecked(false);
      return;
    }
    
    globalRadio.setChecked(!local);
    localRadio.setChecked(local);
  }
  
  void applyProviderLimits ()
  {
    
    // Only free or pro builds hide the local option and relabel the global one; other builds keep
    // both.
    if (!(AppUtils.isFreeApp(this) || AppUtils.isProApp(this))) return;
    
    localRadio.setVisibility(View.GONE);    
    globalRadio.setText("Ships (Name or MMSI)");
  }
  
  @Override
  public void deliverResults(Map results, boolean sortByName, boolean incomplete) {
    searchDone = true;
    // Results already held are cleared first. An empty or null delivery then leaves an empty map
    // (or null if none existed). If no map existed, the delivered map is adopted as is rather than
    // copied.
    if (this.results != null) {
      this.results.clear();
    }
    if ((results != null) && !results.isEmpty()) {
      if (this.results == null) {
        this.results = results;
      }
      else {
        this.results.putAll(results);
      }
    }
    searchThread = null;
    this.sortByName = sortByName;
    this.incomplete = incomplete;
    
    // deliverResults is reached from the search task, while the list and views may only change on
    // the UI thread.
    this.runOnUiThread (new Runnable() {
      @Override
      public void run() {
        refreshResults();
      }});
  }
  
  /**
   * Displays the selected ship on the BoatWatch and closes
   * the search.
   */
  void onShipSelected(ShipAnnotation ann) 
  {
    showShipOnMap(this, ann, "SearchActivity", true);
    finish();
  }
  void onShipDetailsRequested(ShipAnnotation ann) 
  {
    openShipDetails(this, ann);
  }
  
  void refreshResults ()
  {
    // shipList is cleared and refilled in place, because the adapter and onItemClick hold the same
    // list object.
    shipList.clear();
        
    if (results != null) {
      Iterator<Map.Entry<String,ShipAnnotation>> it = results.entrySet().iterator();
      
      for (; it.hasNext(); ) {
        Map.Entry<String,ShipAnnotation> me = it.next();
        shipList.add(me.getValue());
      }
    }
    
    if (sortByName) {
      Collections.sort(shipList, ShipAnnotation.RANGE_COMPARATOR);
    }
    else {
      Collections.sort(shipList, 
        new NewestFirstComparator(Prefs.getSavedShipSearch(this)));
    }
    listAdapter.setShips(shipList);
    listAdapter.notifyDataSetChanged();
    updateViewState();
  }
  
  /**
   * Update the view state based on progress of the search
   * background operation.
   */
  void updateViewState()
  {
    if ((searchThread != null) && searchThread.isAlive()) {
      progressBar.setVisibility(View.VISIBLE);
      emptyView.setVisibility(View.GONE);
    } 
    else {
      progressBar.setVisibility(View.GONE);
      
      // The empty message shows only after a finished search that returned nothing. Before the
      // first search, or when results exist, it stays hidden and the keyboard is closed.
      if (!searchDone || (shipList == null) || (shipList.size() > 0)) {
        emptyView.setVisibility(View.GONE);
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
      }
      else {
        emptyView.setVisibility(View.VISIBLE);
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    setTheme(R.style.Utility);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.search_activity);
    Toolbar toolbar = (Toolbar) findViewById(R.id.special_toolbar);
    setSupportActionBar(toolbar); 
    
    resultList = (ListView)findViewById(R.id.search_list);
    resultList.setOnItemClickListener(this);
    
    progressBar = (ProgressBar)findViewById(R.id.search_progress);
    emptyView = (TextView)findViewById(R.id.search_empty);
    
    searchInput = (EditText)findViewById(R.id.search_input);
    localRadio = (RadioButton)findViewById(R.id.rb_local);
    globalRadio = (RadioButton)findViewById(R.id.rb_global);
    placeRadio = (RadioButton)findViewById(R.id.rb_place);
    searchButton = (ImageButton)findViewById(R.id.search_button);
    
    RadioGroup group = (RadioGroup)findViewById(R.id.radioGroup1);
    // Changing the search type reruns the current query, but only once a search has completed.
    group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
      {
  
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
          if (searchDone) {
            startSearch();
          }
        }
      });
    
    searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the keyboard's search action starts a search; other editor actions go on to default
        // handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
          startSearch();
          return true;
        }
        return false;
      }});
    
    listAdapter = new ShipListAdapter(shipList);
    resultList.setAdapter(listAdapter);
    
    ImageButton searchButton = (ImageButton)findViewById(R.id.search_button);
    searchButton.setOnClickListener(new View.OnClickListener() {
      
      @Override
      public void onClick(View v) {
        startSearch();
      }
    });
    
    AppUtils.clearActivityState(this);
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    
    return true;
  }
  
  @Override
  public void onItemClick(AdapterView parent, 
    View view, int position, long id) 
  {  
    // The position indexes shipList directly, which holds because the adapter displays that same
    // list.
    ShipAnnotation ann = 
      (ShipAnnotation)shipList.get(position);
    onShipSelected(ann);
  }

  /**
   * Runs after onCreate and before onResume. It restores the radio states and rebuilds the results
   * map from the parcelable bundle, then sets restored so onResume redraws the list.
   */
  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState) 
  {
    super.onRestoreInstanceState(savedInstanceState);
    if (savedInstanceState != null) {
      
      localRadio.setChecked(savedInstanceState.getBoolean("local"));
      globalRadio.setChecked(savedInstanceState.getBoolean("global"));
      placeRadio.setChecked(savedInstanceState.getBoolean("place"));
      Bundle shipBundle = savedInstanceState.getBundle("shipmap");
      
      if (shipBundle != null) {
        results = new HashMap();
        Iterator<String> it = shipBundle.keySet().iterator();
        
        for (; it.hasNext(); ) {
          String key = it.next();
          ShipAnnotation shipann = (ShipAnnotation)shipBundle.getParcelable(key);
          results.put(key, shipann);
        }
      }
      
      restored = true;
    }
  }
  
  @Override
  protected void onResume() 
  {
    super.onResume();
    
    String lastQuery = Prefs.getSavedShipSearch(this);
    // The saved query is put back with the cursor at its end.
    if (lastQuery.length() > 0) {
      searchInput.setText(Prefs.getSavedShipSearch(this));
      searchInput.setSelection(lastQuery.length(), lastQuery.length());
    }

    mapLocation = getIntent().getParcelableExtra("map_location");
    localShips = getIntent().getBooleanExtra("local_ships", false);
    
    // After a restore the list is rebuilt from the saved results, and the restored radio states
    // are kept. Otherwise the radios come from Prefs.
    if (restored) {
      restored = false;
      // restore list
      if (results != null && results.size() > 0) {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
      }
      refreshResults();
    }
    else {
      
      loadSearchOptions();   
      updateViewState();
    }
    
    applyProviderLimits();
  }
  
  @Override
  public void onSaveInstanceState (Bundle savedInstanceState)
  {
    super.onSaveInstanceState(savedInstanceState);
    savedInstanceState.putBoolean("local", localRadio.isChecked());
    savedInstanceState.putBoolean("global", globalRadio.isChecked());
    savedInstanceState.putBoolean("place", placeRadio.isChecked());
    // Each result is stored as a parcelable under its map key, and onRestoreInstanceState reads
    // the keys back in the same form.
    if (results != null) {
      Bundle shipBundle = new Bundle();
      Iterator<Map.Entry<String,ShipAnnotation>> it = results.entrySet().iterator();
      for (; it.hasNext(); ) {
        Map.Entry<String,ShipAnnotation> me = it.next();
        shipBundle.putParcelable(me.getKey(), me.getValue());
      }
      
      savedInstanceState.putBundle("shipmap", shipBundle);
    }
  }
}
