/*
 * Looks up where a ship was last seen and reports it as readable place text through a
 * LookupCallback. run() sends a GET with the target to the server and passes itself as the
 * response handler; handleResponse accepts status 200, readResponse checks for a JSON object, and
 * parseLocation reverse-geocodes its latitude and longitude into locality, country and age text.
 * Failures are logged and reported as null, and callback is cleared after a report so later report
 * attempts are skipped.
 */
package com.zallalix.boatwatch;

import android.content.Context;
import android.content.OperationApplicationException;
import android.location.Address;
import android.location.Geocoder;
import android.os.RemoteException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import com.google.gson.stream.JsonReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class LastPortLookup extends  BasicResponseHandler implements Runnable  {
	public interface LookupCallback {
		void onResult(final String location);
	}
	
	private LookupCallback callback;
	private String target;
	private Context context;

	public LastPortLookup(Context context, final LookupCallback callback, final String target) {
		this.callback = callback;
		this.target = target;
		this.context = context;
	}
	
	/**
	 * Logs the failure and reports null, so the callback still hears about it, once.
	 */
	private void reportError(Exception e) {
		AppLog.errorWithCause("findLastLocationForShipOperation","Exception in handleResponse:", e);
		
		if (callback != null)
			callback.onResult(null);
		callback = null;
	}
	
	/**
	 * Reads one JSON object, keeping latitude, longitude and updated as strings and skipping every
	 * other key, then returns the place text, or null when either coordinate is missing or empty
	 * or nothing was found.
	 */
	private String parseLocation(JsonReader r) throws IOException, IllegalStateException {
		r.beginObject();
		
		String loc_latitude = "";
		String loc_longitude = "";
		String loc_updated = "";
		
	    while (r.hasNext()) {
	    	String name = r.nextName();
	    	
	    	if (name.equals("latitude"))
	    		loc_latitude = r.nextString();

	    	else if (name.equals("longitude"))
	    		loc_longitude = r.nextString();

	    	else if (name.equals("updated"))
	    		loc_updated = r.nextString();

	    	else
	    		r.skipValue();
	    }
	    
	    r.endObject();
	
	    String result = null;
	    
	    if (loc_latitude.length() != 0 && loc_longitude.length() != 0)
	    {
			Geocoder geocoder = new Geocoder(this.context);
			
			// A missing geocoder is only logged; the lookup still runs, and an IOException from it
			// is caught below, leaving the result null.
			if (!Geocoder.isPresent())
				AppLog.error("findLastLocationForShipOperation", "geocoder not present");
				
			try {
				List<Address>resultList = geocoder.getFromLocation(Double.valueOf(loc_latitude), Double.valueOf(loc_longitude), 1);
				
				String location = null;
				String country = null;
				String timeSince = null;

				if (resultList.size() > 0) 
				{
					Address item = resultList.get(0);
					
					location = item.getLocality();
					country = item.getCountryName();
					
					if (loc_updated != null)
					{
						// The timestamp is read as UTC; a value that does not parse leaves
						// timeSince null, so no age is appended.
						SimpleDateFormat ourFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						ourFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

						try {
							Date adate = ourFormat.parse(loc_updated);

							long curTime = new Date().getTime();
							long dbTime = adate.getTime();

							timeSince = AppUtils.timeAgo(adate);
						}
						catch (ParseException pe)	{
						}
					}				
				}
				
				// Example: locality L, country C and age A give "L, C A"; country alone gives "C";
				// locality and age with no country give "L A".
				if (!AppUtils.isNullOrEmpty(location))
					result = location;
				
				if (!AppUtils.isNullOrEmpty(country)) {
					if (!AppUtils.isNullOrEmpty(result))
						result  = String.format("%s, %s", result, country);
					else
						result = country;
				}
				
				// The age text is appended only when a locality and the age were found.
				if (!AppUtils.isNullOrEmpty(location) && timeSince != null) {
					result  = String.format("%s %s", result, timeSince);
				}
			}
			catch (IllegalArgumentException ie) 	{
				// A non-numeric coordinate makes Double.valueOf throw NumberFormatException, a
				// subclass caught here, so the result stays null.
				AppLog.errorWithCause("findLastLocationForShipOperation", "Exception in SearchForShipsOperation:", ie);
			}
			catch (IOException e) {
				AppLog.errorWithCause("findLastLocationForShipOperation", "Exception in SearchForShipsOperation:", e);
			}			
	    }
	    
	    return result;
	}
	
	void readResponse(HttpResponse response)  throws IOException, OperationApplicationException, RemoteException {

		JsonReader r = new JsonReader(new InputStreamReader(new BufferedInputStream(response.getEntity().getContent())));
		r.setLenient(true);
		
		// The first token's enum name is compared, so a top-level array or string, reading as
		// BEGIN_ARRAY or STRING, reports null without parsing.
		String name = r.peek().name();

		if (!name.equalsIgnoreCase("BEGIN_OBJECT"))
		{
			if (this.callback != null)
				callback.onResult(null);
			
			this.callback = null;
			r.close();
			return;
		}		
		
		String location = parseLocation(r);
		r.close();

		if (this.callback != null) {
			if (AppUtils.isNullOrEmpty(location))
				this.callback.onResult(null);
			else 
				this.callback.onResult(location);
		}
		
		this.callback = null;
	}			
	
	@Override
	public void run() {
		HttpClient client = AppUtils.createTlsClient(new DefaultHttpClient());

		try
		{
			String getURL = AppUtils.serverUrl(context, String.format("https://shiplookup.example/ais/lastPortForShip.php?target=%s", target));
			HttpGet getRequest = new HttpGet(getURL);
			// execute calls handleResponse on this thread before returning, so the callback runs
			// on the thread that runs run().
			client.execute(getRequest, this);
		}
		catch (ClientProtocolException e)
		{
			reportError(e);
		}
		catch (IOException e) 
		{
			reportError(e);
		}
		catch (Exception e) {
			reportError(e);
		}
		finally {
			// Shutting down in finally closes the client's connections on success and on every
			// caught failure alike.
			client.getConnectionManager().shutdown();
		}
	}	
	
	@Override
	public String handleResponse(final HttpResponse response) {

		// Non-200 responses report null.
		int responseCode = response.getStatusLine().getStatusCode();

		// Any other status line is wrapped in an IOException so reportError logs it the same way
		// it logs thrown exceptions.
		if (responseCode == 200)
		{		
			try
			{
				readResponse(response);
			}
			catch (OperationApplicationException e) {
				reportError(e);
			}
			catch (RemoteException e) {
				reportError(e);
			}
			catch (IllegalStateException e) {
				reportError(e);
			}
			catch (IOException e) {
				reportError(e);
			}
			catch (Exception e) {
				reportError(e);
			}
		}
		else
			reportError(new IOException(response.getStatusLine().toString()));

		// run() discards what execute returns, so results travel only through callback.
		return null;
	}

}
