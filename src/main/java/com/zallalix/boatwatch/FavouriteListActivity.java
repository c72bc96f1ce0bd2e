/*
 * Lists the saved favourite boats and recent searches from Prefs under section headings, and turns
 * taps into map views. Tapping a ship row starts a ShipSearchTask on a new thread. Its
 * deliverResults callback takes the last match, optionally makes it the followed favourite, opens
 * the map and finishes. Tapping a saved place builds a ShipAnnotation from the place's coordinates
 * and opens the map straight away. Long-pressing a saved favourite stores it in pendingItem, which
 * the legacy managed delete dialog reads when it is created and each time it is prepared. The
 * adapter rebuilds its section layout from Prefs on every call, so notifyDataSetChanged picks up
 * deletions.
 */
package com.zallalix.boatwatch;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Map;

/**
 * One instance is the list's click listener, its long-click listener and the search task's result
 * listener.
 */
public class FavouriteListActivity extends AppCompatActivity implements ShipSearchTask.SearchListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{
    /**
     * Ids for the legacy showDialog mechanism; onCreateDialog and onPrepareDialog switch on them,
     * so each must stay distinct.
     */
    private static final int dialogDeleteFavourite = 600;
    private static final int dialogNoShipsFound = 601;

     ListView listView;
    ProgressBar progressBar;

    /**
     * Set in onItemClick before a search starts: true for a saved favourite row and false for a
     * recent search. deliverResults reads it to decide whether the match becomes the followed
     * favourite.
     */
    private boolean saveOnFound;
    private ShipAnnotation foundShip;
    /**
     * Taken from the launching intent's current_location extra. It is the origin for every search
     * and for saved-place range, bearing and closest approach.
     */
    private Location currentLocation;
    private FavouriteAdapter adapter;
    /**
     * Row object captured by the last long press. deleteFavourite and the delete dialog cast it to
     * FavouriteShip, so it must be one whenever that dialog is shown.
     */
    private Object pendingItem;

    /**
     * Adds a warning when the ship Prefs holds for launch alerts has the same id; the comparison
     * calls equals on the alert ship's mId.
     */
    private String buildDeleteMessage(FavouriteShip item) {
        FavouriteShip alertItem = Prefs.getAlertShip(this);
        if (alertItem != null && alertItem.mId.equals(item.mId)) {
            return "Are you sure you want to delete " + item.sortableString() + " from your favourite boats? You are currently receiving launch alerts for it";
        } else {
            return "Are you sure you want to delete " + item.sortableString() + " from your favourite boats?";
        }
    }

    /**
     * Removes the long-pressed ship from Prefs; the dialog's OK handler refreshes the list
     * afterwards.
     */
    private void deleteFavourite() {
        FavouriteShip item = (FavouriteShip) pendingItem;
        Prefs.removeFavourite(this, item);
    }

    /**
     * Wired to the negative button only for users without paid access; the extras name the offer
     * and ask for the yearly upgrade.
     */
    protected void openUpgradeOffer() {
        Intent intent = new Intent(this, PurchaseActivity.class);
        intent.putExtra("purchase_context_tag", "multifavouritesoffer");
        intent.putExtra("purchase_activity_for_upgrade_yearly", true);
        startActivity(intent);
    }

    /**
     * Hides the progress bar, then either shows the not-found dialog or opens the map for the
     * match and finishes. View and dialog work is posted with runOnUiThread so it runs on the UI
     * thread whichever thread delivers the results. The dialog is skipped if the activity is
     * already finishing or destroyed, since it may have closed while the search ran.
     */
    @Override
    public void deliverResults(Map<String, ShipAnnotation> results, boolean sortByName, boolean incomplete) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
            }
        });
        //Display result
        if (results.isEmpty()) {
            //not found => notify user
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing() && !isDestroyed()) showDialog(dialogNoShipsFound);
                }
            });
            // Returns before the map step, so the activity stays open and foundShip keeps its
            // earlier value.
            return;
        } else {
            //Keep the last match
            foundShip = null;
            // Each entry overwrites foundShip, so with several results the one the map's iteration
            // yields last wins.
            for (Map.Entry<String,ShipAnnotation> entry : results.entrySet()) {
                foundShip=entry.getValue();
            }
        }
        // Only a saved favourite row sets saveOnFound. It looks the favourite up by the match's
        // annotation id and makes it the followed one before showing the map. Both branches then
        // finish this activity.
        if (saveOnFound) {
            //Follow the found favourite and show it on the map.
            Prefs.setFollowedFavourite(this, Prefs.getFavouriteById(this, Prefs.getAnnotationId(foundShip)));
            SearchActivity.showShipOnMap(FavouriteListActivity.this, foundShip, "FavouriteListActivity", false);
            finish();
        } else {
            //Just open map, ship not saved
            SearchActivity.showShipOnMap(FavouriteListActivity.this, foundShip, "FavouriteListActivity", false);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        // The theme is set before super.onCreate and setContentView so that the inflated layout
        // and toolbar use it.
        setTheme(R.style.Theme_BoatWatch_NoActionBar);

        super.onCreate(savedInstance);

        setContentView(R.layout.activity_favourites);

        {
            // The layout's toolbar serves as the action bar, because the NoActionBar theme
            // supplies none.
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
        }

        listView = findViewById(R.id.list);
        // The adapter takes no data; it queries Prefs whenever the list asks for rows.
        adapter = new FavouriteAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        progressBar = findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.GONE);

        currentLocation = getIntent().getParcelableExtra("current_location");

        // The upgrade listener is attached here only for users without paid access; onResume hides
        // this button once access is paid.
        Button existingButton = findViewById(R.id.negative_button);
        if (existingButton != null) {
            if (!Prefs.hasPaidAccess(this)) {
                existingButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openUpgradeOffer();
                    }
                });
            }
        }
    }

    /**
     * The legacy mechanism calls this the first time each id is shown and then reuses the dialog,
     * with onPrepareDialog refreshing it before later shows.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case dialogNoShipsFound:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(true)
                        .setMessage("We are no longer able to find this ship.")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                return alert;
            case dialogDeleteFavourite:
                final FavouriteShip item = (FavouriteShip) pendingItem;
                // With no captured row there is nothing to delete, so no dialog is built.
                if (pendingItem == null) {
                    return null;
                }
                builder = new AlertDialog.Builder(this);
                builder.setCancelable(true)
                        .setMessage(buildDeleteMessage(item))
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // After the delete, notifyDataSetChanged makes the adapter recount
                                // from Prefs and drop the row. When the last favourite goes, its
                                // header disappears too.
                                deleteFavourite();
                                adapter.notifyDataSetChanged();
                                dialog.cancel();
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                alert = builder.create();
                return alert;

            default:
                return null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Each row's ViewHolder carries the item bound in getView, so the click reads that object
        // instead of recomputing it from position.
        ViewHolder holder = (ViewHolder) view.getTag();
        Object item = holder.item;
        if (item instanceof FavouriteShip) {
            final FavouriteShip ship = (FavouriteShip) item;
            // Recent-search ships are shown without being followed; saved favourites are followed
            // once found.
            saveOnFound = !holder.isRecent;
            String analyticsId = ship.mId;

            // The bar stays visible until deliverResults hides it.
            progressBar.setVisibility(View.VISIBLE);

            // The search runs on a new thread and reports back to this activity through
            // deliverResults; each tap starts another thread.
            Thread t = new Thread(new ShipSearchTask(FavouriteListActivity.this, FavouriteListActivity.this, analyticsId, currentLocation, false, false, Prefs.getBbuid(FavouriteListActivity.this)));
            t.start();
        } else if (item instanceof SavedPlace) {
            final SavedPlace place = (SavedPlace) item;
            // A saved place has no ship data, so a ShipAnnotation is filled in from its
            // coordinates, with zero course and heading, the current time and the country code in
            // mmsi.
            ShipAnnotation fakeShip = new ShipAnnotation();
            fakeShip.shipName = place.mPlaceName;
            fakeShip.location = new Location("PLACE");
            fakeShip.location.setLatitude(place.mLatitude);
            fakeShip.location.setLongitude(place.mLongitude);
            fakeShip.location.setTime(System.currentTimeMillis());
            fakeShip.location.setAccuracy(10);
            fakeShip.courseOverGround = 0;
            fakeShip.trueHeading = 0;
            fakeShip.navStatus = 15;
            fakeShip.mmsi = place.mCountryCode;
            // Range and bearing are measured from currentLocation to the place.
            fakeShip.range = AppUtils.distanceMeters(currentLocation, fakeShip.location);
            fakeShip.heading = AppUtils.bearingDegrees(currentLocation, fakeShip.location);
            ShipAnnotation myvessel = new ShipAnnotation();
            myvessel.location = currentLocation;
            // Closest approach is computed against an annotation that holds only the user's
            // location. Its seconds and metres are kept in the place annotation's timestamp and
            // rateOfTurnAverage fields.
            GeoResult closestApproach = fakeShip.closestApproachTo(myvessel);
            fakeShip.timestamp = closestApproach.secondsToClosest;
            fakeShip.rateOfTurnAverage = closestApproach.distanceMetres;
            // The key is M, the mmsi value, B and the location time in milliseconds; mmsi XX and
            // time 5000 give MXXB5000.
            fakeShip.shipKey = "M"+fakeShip.mmsi+"B"+ fakeShip.location.getTime();
            // Places open the map at once and finish without a search.
            SearchActivity.showShipOnMap(FavouriteListActivity.this, fakeShip, "FavouriteListActivity", false);
            finish();

        } else if (Prefs.getFavouriteCount(this)>0 && position == 1) {
            Prefs.setFollowedFavourite(this, null);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Every long press records the row's item in pendingItem, but only a saved favourite, not
        // a recent search, opens the delete dialog. Returning true marks the long press as
        // handled; false leaves it unconsumed.
        ViewHolder holder = (ViewHolder) view.getTag();
        pendingItem = holder.item;
        if (pendingItem instanceof FavouriteShip && !holder.isRecent) {
            showDialog(dialogDeleteFavourite);
            return true;
        }
        return false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case dialogNoShipsFound:
                // The not-found message never changes, so nothing is refreshed.
                return;
            case dialogDeleteFavourite:
                // The cached delete dialog is built only once, so its message is replaced here on
                // every show to name the ship now pending.
                final FavouriteShip ship = (FavouriteShip) pendingItem;
                ((AlertDialog)dialog).setMessage(buildDeleteMessage(ship));
                return;
        }
    }

    @Override
    protected void onResume() {
        AppLog.debug("FavouriteListActivity","onResume");
        super.onResume();
        // Runs on every return to the screen, so paid access gained while away hides the upgrade
        // button and its description without a restart.
        Button existingButton = findViewById(R.id.negative_button);
        TextView existingTv = findViewById(R.id.description);
        // Either view may be absent from the layout, hence the null checks.
        if (Prefs.hasPaidAccess(this)) {
            if (existingButton!=null) {
                existingButton.setVisibility(View.GONE);
            }
            if (existingTv!=null) {
                existingTv.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Stored as each row view's tag. Label and icon are looked up once per view, while item and
     * isRecent are rebound on every getView for the click handlers.
     */
    private class ViewHolder {
        public TextView label;
        public ImageView icon;
        public Object item;
        public boolean isRecent;
    }

    /**
     * Reads from Prefs at call time instead of holding a copy, so getCount, getItem and
     * getItemViewType must agree on one layout: an optional favourites header and rows, then an
     * optional recent-searches header and rows.
     */
    class FavouriteAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public FavouriteAdapter(Context context) {
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // A section and its header appear only when it has entries. With 2 favourites and 3
            // saved selections the count is 1 + 2 + 1 + 3 = 7: position 0 is the favourites
            // header, 1 and 2 the favourites, 3 the recent header and 4 to 6 the selections.
            int count = 0;
            //Header for saved ships
            if (Prefs.getFavouriteCount(FavouriteListActivity.this) > 0) {
                count += 1;
                //saved ships
                count += Prefs.getFavouriteCount(FavouriteListActivity.this);
            }
            if (Prefs.getSavedSelectionCount(FavouriteListActivity.this) > 0) {
                //Header for saved selections
                count += 1;
                //selections
                count += Prefs.getSavedSelectionCount(FavouriteListActivity.this);
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            // Must use the same layout as getCount. In the example above, position 5 gives base 3 and so
            // selection index 5-3-1=1.
            int base = 0;
            //Header for saved ships
            if (Prefs.getFavouriteCount(FavouriteListActivity.this) > 0) {
                base += 1;
                if (position == 0) {
                    return "Favourite Boats";
                }
                //saved ships
                if (position < base+Prefs.getFavouriteCount(FavouriteListActivity.this)) {
                    // The favourite index is the position less the one header row, so position 1
                    // gives favourite 0.
                    return Prefs.getFavouriteAt(FavouriteListActivity.this,position-1);
                }
                base += Prefs.getFavouriteCount(FavouriteListActivity.this);
            }
            //Header for saved selections
            if (Prefs.getSavedSelectionCount(FavouriteListActivity.this) > 0) {
                // base now points at the recent-searches header, so selection indices start one
                // past it.
                if (position - base == 0) {
                    return "Recent Searches";
                } else {
                    return Prefs.getSelectionAt(FavouriteListActivity.this, position - base - 1);
                }
            }
            // Reached only when both sections are empty.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Covers types 0 to 3 from getItemViewType; ListView requires each returned type to be
            // below this count.
            return 4;
        }

        @Override
        public int getItemViewType(int position) {
            // Mirrors the walk in getItem: 0 for either heading, 1 for a saved favourite, 2 for a
            // recent search that is a FavouriteShip, 3 for any other recent entry and -1 past the
            // end.
            int base = 0;
            //Header for saved ships
            if (Prefs.getFavouriteCount(FavouriteListActivity.this) > 0) {
                base += 1;
                if (position == 0) {
                    return 0;
                }
                //saved ships
                if (position < base+Prefs.getFavouriteCount(FavouriteListActivity.this)) {
                    return 1;
                }
                base += Prefs.getFavouriteCount(FavouriteListActivity.this);
            }
            //Header for saved selections
            if (Prefs.getSavedSelectionCount(FavouriteListActivity.this) > 0) {
                if (position - base == 0) {
                    return 0;
                } else {
                    Object o = Prefs.getSelectionAt(FavouriteListActivity.this, position - base - 1);
                    if (o instanceof FavouriteShip) {
                        return 2;
                    }
                    return 3;
                }
            }
            return -1;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // ListView hands back a recycled view only for the same type, so the holder it carries
            // has fields for the matching layout.
            int viewType = getItemViewType(position);
            Object item = getItem(position);
            // New views get a holder whose label and icon are looked up once; recycled views keep
            // theirs.
            if (view==null) {
                ViewHolder holder = new ViewHolder();
                switch (viewType) {
                    case -1:
                        break;
                    case 0:
                        view = inflater.inflate(R.layout.cell_favourite_heading, viewGroup, false);
                        holder.label = view.findViewById(R.id.favourite_heading_label);
                        holder.icon = null;
                        break;
                    case 1:
                        view = inflater.inflate(R.layout.cell_favourite, viewGroup, false);
                        holder.label = view.findViewById(R.id.favourite_label);
                        holder.icon = view.findViewById(R.id.icon_pointer);
                        break;
                    case 2:
                        view = inflater.inflate(R.layout.cell_favourite, viewGroup, false);
                        holder.label = view.findViewById(R.id.favourite_label);
                        holder.icon = view.findViewById(R.id.icon_pointer);
                        break;
                    case 3:
                        view = inflater.inflate(R.layout.cell_selection_text, viewGroup, false);
                        holder.label = view.findViewById(R.id.selection_label);
                        holder.icon = null;
                        break;
                    case 4:
                        view = inflater.inflate(R.layout.cell_no_ship, viewGroup, false);
                        holder.label = view.findViewById(R.id.no_ship_label);
                        holder.icon = view.findViewById(R.id.icon_pointer);
                        break;
                }
                view.setTag(holder);
            }
            ViewHolder holder = (ViewHolder) view.getTag();
            holder.item = item;
            // Reset on every bind because a recycled view carries the previous row's value; only
            // types 2 and 3 set it back to true.
            holder.isRecent = false;
            switch (viewType) {
                case -1:
                    break;
                case 0:
                    // Headings are the strings getItem returns for header positions.
                    holder.label.setText((String) item);
                    break;
                case 1:
                    holder.label.setText(((FavouriteShip) item).sortableString());
                    holder.icon.setVisibility(View.GONE);
                    break;
                case 2:
                    holder.label.setText(((FavouriteShip) item).sortableString());
                    holder.icon.setVisibility(View.GONE);
                    holder.isRecent = true;
                    break;
                case 3:
                    // Type 3 rows are cast to SavedPlace, so every selection that is not a
                    // FavouriteShip must be one.
                    holder.label.setText(((SavedPlace) item).mPlaceName);
                    holder.isRecent = true;
                    break;
                case 4:
                    holder.label.setText((String) item);
                    if (Prefs.getFollowedFavourite(FavouriteListActivity.this) == null) {
                        holder.icon.setVisibility(View.VISIBLE);
                    } else {
                        holder.icon.setVisibility(View.GONE);
                    }
                    break;
            }
            return view;
        }
    }



}
