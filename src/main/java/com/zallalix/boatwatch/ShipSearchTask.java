/*
 * Builds a search query from the text, the position (0,0 when none is given) and the local and
 * place switches, fetches it with itself as the handler, and parses the reply into the results map
 * with ShipsOperation.readReply. run then calls the listener once: with the parsed map and
 * incomplete false on success, or with the cleared map and incomplete true after an IOException,
 * including the one handleResponse throws for a status other than 200.
 */
package com.zallalix.boatwatch;

import android.content.Context;
import android.location.Location;
import android.net.Uri;

import com.google.gson.stream.JsonReader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;

/**
 * Searches the server for ships by name, MMSI or "BB" + id, or for places by name, near the given
 * position. The results, keyed by shipKey, go to the listener from this thread; a failed search
 * delivers an empty map marked incomplete.
 */
public class ShipSearchTask extends org.apache.http.impl.client.BasicResponseHandler implements Runnable {

    public interface SearchListener {
        void deliverResults(Map<String, ShipAnnotation> results, boolean sortByName, boolean incomplete);
    }

    private final Context context;
    private final SearchListener listener;
    private final String text;
    private final Location location;
    private final boolean local;
    private final boolean place;
    private final String bbuid;
    /**
     * Filled by handleResponse and read by run on the same instance; it is never replaced, only
     * cleared.
     */
    private Map<String, ShipAnnotation> results = new HashMap<String, ShipAnnotation>();

    public ShipSearchTask(Context context, SearchListener listener, String text, Location location, boolean local,
                          boolean place, String bbuid) {
        this.context = context;
        this.listener = listener;
        this.text = text;
        this.location = location;
        this.local = local;
        this.place = place;
        this.bbuid = bbuid;
    }

    @Override
    public void run() {
        boolean complete = false;
        try {
            double lat = location != null ? location.getLatitude() : 0;
            double lon = location != null ? location.getLongitude() : 0;
            // Locale.US keeps a point as the decimal separator in %f, which prints six decimals,
            // so 50.0 is sent as 50.000000.
            AppUtils.fetch(String.format(Locale.US, "%s/ais/search.php?q=%s&lat=%f&lon=%f&local=%d&place=%d&user=%s",
                    AppUtils.serverUrl(context, "https://ships.example"), Uri.encode(text), lat, lon, local ? 1 : 0,
                    place ? 1 : 0, Uri.encode(bbuid)), this);
            complete = true;
        } catch (IOException e) {
            AppLog.errorWithCause("ShipSearchTask", "Exception in ShipSearchTask:", e);
            // Clearing drops any ships parsed before a failure part-way through the reply.
            results.clear();
        }
        // places are listed nearest first, ships newest first
        listener.deliverResults(results, place, !complete);
    }

    @Override
    public String handleResponse(HttpResponse response) throws IOException {
        if (response.getStatusLine().getStatusCode() != 200) {
            throw new IOException("HTTP " + response.getStatusLine().getStatusCode());
        }
        JsonReader reader = new JsonReader(new InputStreamReader(new BufferedInputStream(response.getEntity().getContent())));
        reader.setLenient(true);
        // Passing the search position fills each result's range and bearing from that position.
        ShipsOperation.readReply(reader, results, location);
        reader.close();
        return null;
    }
}
