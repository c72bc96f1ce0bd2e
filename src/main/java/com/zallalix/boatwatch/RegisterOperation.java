/*
 * Calls the register endpoint with the installation id, then parses the JSON object reply in
 * handleResponse and stores its bbsi value through Prefs. Any IOException, including the one
 * handleResponse throws for a bad status, only ends in a log entry in run; nothing is shown to the
 * user.
 */
package com.zallalix.boatwatch;

import android.content.Context;
import android.net.Uri;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;

/**
 * Registers this installation's id with the server, and keeps the Boat Watch id the server hands
 * back ({"bbsi": "..."}) for the About screen.
 */
public class RegisterOperation extends org.apache.http.impl.client.BasicResponseHandler implements Runnable {
    private final Context context;
    private final String bbuid;

    public RegisterOperation(Context context, String bbuid) {
        this.context = context;
        this.bbuid = bbuid;
    }

    @Override
    public void run() {
        try {
            AppUtils.fetch(AppUtils.serverUrl(context, "https://ships.example") + "/ais/register.php?user=" + Uri.encode(bbuid), this);
        } catch (IOException e) {
            AppLog.errorWithCause("RegisterOperation", "Exception in RegisterOperation:", e);
        }
    }

    @Override
    public String handleResponse(HttpResponse response) throws IOException {
        // Only 200 is accepted, so a 204 or a redirect status fails here as well.
        if (response.getStatusLine().getStatusCode() != 200) {
            throw new IOException("HTTP " + response.getStatusLine().getStatusCode());
        }
        JsonReader reader = new JsonReader(new InputStreamReader(response.getEntity().getContent()));
        reader.beginObject();
        // Keys other than bbsi are skipped together with their whole value, so extra fields in the
        // reply are harmless; a reply without bbsi leaves the stored value as it was.
        while (reader.hasNext()) {
            if (reader.nextName().equals("bbsi")) {
                Prefs.setBbsi(context, reader.nextString());
            } else {
                reader.skipValue();
            }
        }
        reader.close();
        return null;
    }
}
