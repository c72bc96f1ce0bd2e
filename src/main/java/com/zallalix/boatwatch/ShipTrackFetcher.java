/*
 * Runnable that downloads one ship's track as JSON over HTTPS and reports the decoded positions to
 * a listener. run executes the request with this object as the response handler, so handleResponse
 * and parseResponse run on the same thread as run. parseResponse streams the body, takes the first
 * track object of a top-level array and turns its fix strings into CachedLocation entries. The
 * listener gets a list, possibly empty, or null when the body is not an array or parsing fails. A
 * non-200 status produces no callback.
 */
package com.zallalix.boatwatch;

import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Fetches a ship's track from the server and hands it to a listener.
 */

public class ShipTrackFetcher extends org.apache.http.impl.client.BasicResponseHandler implements Runnable {
    /**
     * A null tracks list signals a failed parse or a response that is not an array.
     */
    public interface ShipTrackListener {
        void onTracksReceived( String shipID, ArrayList<CachedLocation> tracks );
    }

    ShipTrackListener listener;
    private String shipId;
    private SimpleDateFormat dateFormat;
    private boolean beaconMode = false;
    private Context context;

    public ShipTrackFetcher( Context context, ShipTrackListener listener, String shipid ) {
        this.listener = listener;
        this.shipId = shipid;
        this.context = context;

        // Fix timestamps are in UTC.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Ship IDs starting with "BB" use beacon mode, which keeps fixes whatever their time
        // relative to lasttime.
        if ( shipId.startsWith("BB") ) {
            beaconMode = true;
        }
    }

    /**
     * Logs the exception, then reports a null track for this ship.
     */
    private void onError( Exception e ) {
        AppLog.errorWithCause( "GetShipTrackOperation", "Exception in handleResponse:", e );
        listener.onTracksReceived( shipId, null );
    }

    /**
     * Each fix is one string element of the array.
     */
    private List readFixes( JsonReader reader ) throws IOException {
        List rval = new ArrayList();
        reader.beginArray();
        while( reader.hasNext() ) {
            String str = reader.nextString();
            rval.add( str );
        }
        reader.endArray();
        return rval;
    }

    /**
     * mmsi and shipname are consumed without being used, unknown fields are skipped, and lasttime
     * may be JSON null, which leaves it unset.
     */
    private ArrayList readTrack( JsonReader reader ) throws IOException {
        List fixdata = null;
        String lasttime = null;
        reader.beginObject();
        String fieldName;
        JsonToken type;
        while( reader.hasNext() ) {
            fieldName = reader.nextName();
            String value;
            if ( fieldName.equals("mmsi") ) {
                value = reader.nextString();
            }
            else if ( fieldName.equals("shipname") ) {
                value = reader.nextString();
            }
            else if ( fieldName.equals("fixes") ) {
                fixdata = readFixes( reader );
            }
            else if ( fieldName.equals("lasttime") ) {
                type = reader.peek();
                if ( type != JsonToken.NULL ) {
                    lasttime = reader.nextString();
                }
                else {
                    reader.skipValue();
                }
            }
            else {
                reader.skipValue();
            }
        }
        reader.endObject();
        Date lastTimeDate = null;
        if ( lasttime != null ) {
            // With a ParsePosition, parse returns null on unparseable text instead of throwing, so
            // a bad lasttime behaves like a missing one.
            lastTimeDate = dateFormat.parse( lasttime, new ParsePosition(0) );
        }
        ArrayList track = new ArrayList();
        if ( fixdata != null && fixdata.size() > 0 ) {
            Iterator iter = fixdata.iterator();
            while( iter.hasNext() ) {
                String coordinateEntry = (String) iter.next();
                //
                // Each fix has four comma-separated fields; only lat, lon and the timestamp are used.
                String coordpieces[] = coordinateEntry.split(",");
                // Entries without exactly four fields are dropped. A bad number makes parseDouble
                // throw, which ends the whole parse and reaches onError.
                if ( coordpieces.length == 4 ) {
                    double lat = Double.parseDouble( coordpieces[0] );
                    double lon = Double.parseDouble( coordpieces[1] );
                    Date date = dateFormat.parse( coordpieces[3], new ParsePosition(0) );
                    // A fix is kept when its time is at or after lasttime. Otherwise, whether
                    // older or with either time missing or unparseable, only beacon mode keeps it,
                    // so a non-beacon ship with no lasttime gets an empty track. CachedLocation
                    // takes longitude first.
                    if ( lastTimeDate != null && date != null && date.compareTo( lastTimeDate )>=0 ) {
                        track.add( new CachedLocation( lon, lat ) );
                    }
                    else {
                        if ( beaconMode ) {
                            track.add( new CachedLocation( lon, lat ) );
                        }
                    }
                }
            }
        }
        return track;
    }

    /**
     * Every element is parsed as a track, so a malformed later element still fails the response,
     * but only the first track is returned. An empty array returns null.
     */
    private ArrayList readFirstTrack( JsonReader reader ) throws IOException {
        List<ArrayList> results = new ArrayList();
        reader.beginArray();
        while( reader.hasNext() ) {
            ArrayList track = readTrack( reader );
            results.add( track );
        }
        reader.endArray();
        if ( results.size() > 0 ) {
            Iterator iter = results.iterator();
            return (ArrayList)iter.next();
        }
        return null;
    }


    void parseResponse( HttpResponse response ) throws OperationApplicationException, RemoteException, IOException {
        HttpEntity httpEntity = response.getEntity();
        InputStream inputStream;
        inputStream = new BufferedInputStream( httpEntity.getContent() );
        JsonReader reader = new JsonReader(new InputStreamReader(inputStream));
        // Lenient mode lets the reader accept JSON that strict parsing would reject.
        reader.setLenient(true);
        // Any top-level value other than an array gets a null callback and is skipped unread.
        if ( reader.peek().name().equalsIgnoreCase("BEGIN_ARRAY") ) {
            ArrayList track = readFirstTrack( reader );
            reader.close();
            if ( listener != null )
                listener.onTracksReceived( shipId, track );
        }
        else {
            if ( listener != null ) {
                listener.onTracksReceived( shipId, null );
            }
            listener = null;
            reader.skipValue();
            reader.close();
            return;
        }
        // Dropped after reporting so the instance holds no reference to the listener.
        listener = null;
    }


    @Override
    public void run() {
        // The connection manager is shut down in finally whether or not the request succeeds.
        HttpClient httpclient = AppUtils.createTlsClient( new DefaultHttpClient() );
        try {
            String strUrl = AppUtils.serverUrl( context, "https://tracks.example/ais/kml/gettracks.php?id=" + shipId + "&json=1" );
            HttpGet get = new HttpGet( strUrl );
            // execute hands the response to handleResponse on this thread; its return value is
            // always null and is not used.
            String response = httpclient.execute( get, this );
        } catch (ClientProtocolException e) {
            // Failures in the request itself are only logged; the listener is not called.
            AppLog.errorWithCause( "GetShipTrackOperation", "Exception in GetShipTrackOperation:", e );
        } catch (IOException e) {
            AppLog.errorWithCause( "GetShipTrackOperation", "Exception in GetShipTrackOperation:", e );
        }
        catch( Exception e ) {
            AppLog.errorWithCause( "GetShipTrackOperation", "Exception in GetShipTrackOperation:", e );
        }
        finally {
            httpclient.getConnectionManager().shutdown();
        }
    }

    @Override
    public String handleResponse(HttpResponse response) {
        int code = response.getStatusLine().getStatusCode();
        // For any other status the listener is never called.
        if ( code == 200 ) {
            try {
                // Parse the response as JSON
                parseResponse( response );
            } catch (OperationApplicationException e) {
                onError(e);
            } catch (RemoteException e) {
                onError(e);
            } catch (IllegalStateException e) {
                onError(e);
            } catch (IOException e) {
                onError(e);
            }
            catch( Exception e ) {
                onError(e);
            }
        }
        // The result reaches the caller through the listener, not through this return value.
        return null;
    }

}
