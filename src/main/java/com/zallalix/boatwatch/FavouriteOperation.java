/*
 * Sends the chosen launch-alert favourite to the server's alert endpoint on whatever thread runs
 * it, passing itself as the response handler to AppUtils.fetch. A failure is logged, and its
 * message, or the exception's text when the message is null, goes to the service as the HTTP
 * error.
 */
package com.zallalix.boatwatch;

import android.net.Uri;

import java.io.IOException;

/**
 * Tells the server which favourite gets launch alerts, or "OFF" for none.
 */
public class FavouriteOperation extends org.apache.http.impl.client.BasicResponseHandler implements Runnable {
    private final CloudService service;
    private final String alertShipId;
    private final String bbuid;
    private final boolean newFavourites;

    public FavouriteOperation(CloudService service, String alertShipId, String bbuid, boolean newFavourites) {
        this.service = service;
        this.alertShipId = alertShipId;
        this.bbuid = bbuid;
        this.newFavourites = newFavourites;
    }

    @Override
    public void run() {
        try {
            // The new flag is sent as 1 or 0, and user and ship are percent-encoded by Uri.encode
            // so a space or ampersand cannot split the query.
            AppUtils.fetch(AppUtils.serverUrl(service, "https://ships.example") + "/ais/alert.php?user=" + Uri.encode(bbuid)
                    + "&ship=" + Uri.encode(alertShipId) + "&new=" + (newFavourites ? 1 : 0), this);
        } catch (IOException e) {
            AppLog.errorWithCause("FavouriteOperation", "Exception in FavouriteOperation:", e);
            service.setHttpError(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }
}
