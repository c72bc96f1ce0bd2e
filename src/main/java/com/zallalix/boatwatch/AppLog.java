package com.zallalix.boatwatch;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Simple static class for logging abstraction.
 */
public abstract class AppLog {

    public static int error( String tag, String msg ) {
        return Log.e( tag, msg );
    }

    public static int errorWithCause( String tag, String msg, Throwable tr ) {
        return Log.e( tag, msg, tr );
    }

    public static int debug( String tag, String msg ) {
        return Log.d( tag, msg );
    }

    public static int verbose( String tag, String msg ) {
        return 0;
    }

    /**
     * Writes the current logcat buffer to a file and sets that file as the intent's EXTRA_STREAM.
     * Nothing is attached when the file cannot be built.
     */
    public static void attachLogFile( Context context, Intent intent ) {
        //
        // Pull the current log data into a file and attach it to the intent
        File f = buildLogFile(context);
        if ( f == null ) {
            return;
        }
        // From API 24 the file is shared as a content URI from the FileProvider whose authority is
        // the package name plus ".provider", and the receiver gets read permission; older releases
        // get a plain file URI.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
            intent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
            Uri fixDataUri = FileProvider.getUriForFile( context, context.getPackageName() + ".provider", f );
            intent.putExtra( Intent.EXTRA_STREAM, fixDataUri );
        }
        else {
            Uri fixDataUri = Uri.fromFile( f );
            intent.putExtra( Intent.EXTRA_STREAM, fixDataUri );
        }
    }

    /**
     * Returns null when there is no external files directory or the temp file cannot be created.
     * Otherwise it returns LogCat.txt, even if reading logcat stopped early.
     */
    static File buildLogFile( Context context ) {
        File rval = null;
        File tempFile = AppUtils.getExternalFilesDirCompat(context, null);
        if ( tempFile != null ) {
            // Copy all of the logcat entries to a temp file
            tempFile = new File(tempFile, "TempLogCat.txt");
            try {
                tempFile.createNewFile();
            } catch (IOException e) {
                return rval;
            }
            Process process = null;
            FileOutputStream logOut = null;
            BufferedReader bufferedReader = null;
            try {
                logOut = new FileOutputStream( tempFile );
                // "-d" dumps the buffer and exits, so the read loop ends at end of stream. "-v
                // time" puts a timestamp on each line.
                process = Runtime.getRuntime().exec("logcat -v time -d");
                bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                final String lineSep = System.getProperty( "line.separator" );
                String line;
                while( (line = bufferedReader.readLine()) != null ) {
                    // getBytes uses the platform default charset.
                    logOut.write( line.getBytes() );
                    logOut.write( lineSep.getBytes() );
                }
            } catch (IOException e) {
                // Keep whatever was written so far
            }
            finally {
                if ( process != null ) {
                    process.destroy();
                }
                if ( bufferedReader != null ) {
                    try {
                        bufferedReader.close();
                    }
                    catch( IOException e )
                    {}
                }
                if ( logOut != null ) {
                    try {
                        logOut.close();
                    } catch (IOException e) {
                    }
                }
            }
            rval = new File(tempFile.getParent(), "LogCat.txt");
            AppUtils.copyFile( tempFile, rval, 1024*1024 );
            // The temp file is removed after the copy, so only LogCat.txt is left in the
            // directory.
            tempFile.delete();
        }
        return rval;
    }


}
