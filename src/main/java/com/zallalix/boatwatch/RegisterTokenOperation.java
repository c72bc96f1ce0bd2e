/*
 * Sends the installation id and the push token, both percent-encoded, to the token endpoint, with
 * the reply left to BasicResponseHandler's own handling.
 */
package com.zallalix.boatwatch;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;

/**
 * Sends this installation's push token to the server.
 */
public class RegisterTokenOperation extends org.apache.http.impl.client.BasicResponseHandler implements Runnable {
    private final Context context;
    private final String bbuid;
    private final String token;

    public RegisterTokenOperation(Context context, String bbuid, String token) {
        this.context = context;
        this.bbuid = bbuid;
        this.token = token;
    }

    @Override
    public void run() {
        try {
            AppUtils.fetch(AppUtils.serverUrl(context, "https://ships.example") + "/ais/token.php?user=" + Uri.encode(bbuid)
                    + "&token=" + Uri.encode(token), this);
        } catch (IOException e) {
            // No service is held here, so unlike the ship fetches a failure is only logged and
            // reported nowhere.
            AppLog.errorWithCause("RegisterTokenOperation", "Exception in RegisterTokenOperation:", e);
        }
    }
}
