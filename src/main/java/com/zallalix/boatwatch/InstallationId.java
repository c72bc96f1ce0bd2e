/*
 * Keeps one ID per installation, caches it in a static field and returns it as a small JSON string
 * with an ID and a NEW flag. The first call looks for the ID in the internal files directory, then
 * in the external storage root, generates a random UUID when neither has it, and writes it to each
 * location that lacked it. Storage errors are only logged, so the call still yields an ID. Later
 * calls reuse the cached value without touching storage.
 */
package com.zallalix.boatwatch;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class InstallationId {

    /**
     * Null until the first call finishes; from then on every call reports this value.
     */
    private static String installationId;

    synchronized public static String getInstallationJson(Context context) {
        // Set only when a UUID is generated in this call, so only the first call of a fresh
        // installation reports NEW as YES; every later call, even in the same process, reports NO.
        Boolean isNew = false;

        if ( installationId == null ) {

            String id = null;
            boolean writeInternal = false;
            boolean writeExternal = false;

            try {
                id = readIdFile( context, true );
            }
            catch( Exception e ) {
                Log.e( "Installation", "Installation exception - read internal", e );
            }

            // The internal copy is missing or unreadable, so it must be written. The external copy
            // is tried next so that an ID kept there is reused rather than replaced.
            if ( id == null ) {
                writeInternal = true;
                try {
                    id = readIdFile( context, false );
                }
                catch( Exception e ) {
                    Log.e( "Installation", "Installation exception - read external", e );
                }
                // Neither location yielded an ID, so the external file also receives the one
                // generated below.
                if ( id == null ) {
                    writeExternal = true;
                }
            }

            if ( id == null ) {
                isNew = true;
                id = newUuid();
            }
            if ( writeInternal ) {
                try {
                    writeIdFile( context, true, id );
                }
                catch( Exception e ) {
                    Log.e( "Installation", "Installation exception - write internal", e );
                }
            }
            if ( writeExternal ) {
                try {
                    writeIdFile( context, false, id );
                }
                catch( Exception e ) {
                    Log.e( "Installation", "Installation exception - write external", e );
                }
            }
            // The cached value is the one read back from internal storage. If the internal write
            // failed, the ID found or generated above is cached instead.
            try {
                installationId = readIdFile( context, true );
            } catch (Exception e) {
                Log.e( "Installation", "Installation exception - reread internal", e );
            }
            if ( installationId == null ) {
                installationId = id;
            }
        }

        // Stays empty when building the JSON fails.
        String rval = "";
        try {
            final JSONObject obj = new JSONObject();
            obj.put( "ID", installationId );
            if ( isNew ) {
                obj.put( "NEW", "YES" );
            }
            else {
                obj.put( "NEW", "NO" );
            }
            rval = obj.toString();
        } catch (JSONException e) {
            AppLog.errorWithCause("Installation", "JSON Exception in idInJSON:", e );
        }

        return rval;
    }

    /**
     * A random UUID in its standard 36-character string form.
     */
    private static String newUuid() {
        String result = UUID.randomUUID().toString();
        return result;
    }

    // Read the file into a String blob
    // If the argument is set, use the internal data area.  Otherwise, use the external/shared data area.
    private static String readIdFile(Context context, boolean internal ) throws IOException {

        // Stays null when external storage is neither mounted nor mounted read-only, and that
        // counts as "no ID".
        File f = null;
        if ( internal ) {
            File inst = context.getFilesDir();
            f = new File( inst, "BoatWatch.Installation" );
        }
        else {
            String storageState = Environment.getExternalStorageState();
            if ( storageState.equals( Environment.MEDIA_MOUNTED ) || storageState.equals( Environment.MEDIA_MOUNTED_READ_ONLY )) {
                File extInst = Environment.getExternalStorageDirectory();
                f = new File( extInst, "BoatWatch.Installation" );
            }
        }
        if ( f == null ) {
            return null;
        }
        if ( ! f.exists() ) {
            return null;
        }

        // The whole file is read as bytes and decoded with the platform default charset, with no
        // trimming, so the content comes back exactly as writeIdFile stored it.
        RandomAccessFile arrFile = new RandomAccessFile( f, "r" );
        byte[] array = new byte[(int)arrFile.length()];
        arrFile.readFully(array);
        arrFile.close();

        String data = new String( array );
        return data;
    }

    // Write the ID data to the installation file in the internal or external data area.
    //
    private static void writeIdFile( Context context, boolean internal, String id ) throws IOException {
        // When f stays null the write is skipped without an error.
        File f = null;
        if ( internal ) {
            File inst = context.getFilesDir();
            f = new File(inst, "BoatWatch.Installation");
        }
        else {
            String state = Environment.getExternalStorageState();
            if ( state.equals( Environment.MEDIA_MOUNTED ) || state.equals( Environment.MEDIA_MOUNTED_READ_ONLY )) {
                f = new File(Environment.getExternalStorageDirectory(), "BoatWatch.Installation");
            }
        }
        if ( f == null ) {
            return;
        }
        // Replaces any earlier file content with the ID bytes in the default charset.
        FileOutputStream fos = new FileOutputStream( f );
        fos.write( id.getBytes() );
        fos.close();
    }
}
