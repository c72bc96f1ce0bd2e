/*
 * Launches the map activity at a fixed position before each test and drives the ship details and
 * photo upload screens through Robolectric, checking what they show and start. openDetails follows
 * a ship marker to the details screen, page reads the HTML the details view was given, and
 * pickAndUpload runs the gallery pick, the upload and its confirmation. Paid state is set through
 * Prefs, server reachability through the server_url preference, and waits for background work go
 * through host.runUntil.
 */
package com.zallalix.boatwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Ship details for free and paid users, the photo link, sharing, and the photo upload. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BackendTest.NamingGeocoder.class)
public class DetailsJobTest {
    /**
     * JUnit builds a new test instance per test, so each test gets a fresh Host.
     */
    @Rule
    public final Host host;
    private BoatWatchActivity map;

    public DetailsJobTest() throws Exception {
        host = new Host();
    }

    @Before
    public void start() throws Exception {
        map = host.launchMap(50.79, -1.25, 10);
    }

    private ShipBWDetailsActivity openDetails() {
        // Robolectric records the started activity instead of launching it, so the next started
        // intent shows where the marker led.
        Host.shipMarker(map, "235009802").openShipDetails(map);
        Intent intent = shadowOf(map).getNextStartedActivity();
        // Null tells the caller the marker led somewhere other than the details screen.
        if (!intent.getComponent().getClassName().equals(ShipBWDetailsActivity.class.getName())) {
            return null;
        }
        // setup() takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(ShipBWDetailsActivity.class, intent).setup().get();
    }

    private static String page(Activity details) {
        ShadowWebView web = shadowOf((WebView) details.findViewById(R.id.details_web_view));
        // Reads the HTML last passed to loadDataWithBaseURL, not a URL the view fetched.
        return web.getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void aFreeUserIsOfferedTheUpgradeAndSeesThreeRowsAtMost() throws Exception {
        assertNull(openDetails());
        // Opened directly with the shipUid extra, since the marker does not lead to details for
        // this user.
        ShipBWDetailsActivity details = Robolectric.buildActivity(ShipBWDetailsActivity.class,
                new Intent().putExtra("shipUid", "235009802")).setup().get();
        String page = page(details);
        // Each "<tr>" splits the text once more, so the piece count less one is the row count:
        // "a<tr>b<tr>c" gives three pieces and two rows.
        assertEquals(3, page.split("<tr>").length - 1);
        assertEquals(View.VISIBLE, details.findViewById(R.id.srch_upgrade_button).getVisibility());
        details.findViewById(R.id.srch_upgrade_button).performClick();
        assertEquals(PurchaseActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPaidUserSeesEveryRowTheHeaderTheLastPortAndCanUploadAPhotoOrShare() throws Exception {
        // Marks the upgrade as bought before the details open, which is what gives the full page.
        Prefs.setSkuPurchased(host.app, "upgrade", true, null);
        ShipBWDetailsActivity details = openDetails();
        String page = page(details);
        assertTrue(page.split("<tr>").length - 1 > 3);
        // (?s) lets . match across the page's newlines; the ETA cell must hold two two-digit
        // numbers, an hour and minutes, and AM or PM.
        assertTrue(page, page.matches("(?s).*>ETA</td><td align='right'>\\d\\d/\\d\\d \\d+:\\d\\d[AP]M<.*"));
        assertTrue(page.contains(host.server.getUrl() + "/ais/shipheaderfetch.php"));
        assertEquals(View.GONE, details.findViewById(R.id.srch_upgrade_button).getVisibility());
        WebView web = details.findViewById(R.id.details_web_view);
        // The last port arrives in the background, so runUntil waits until the view loads a URL
        // holding the geocoded name.
        assertTrue(host.runUntil(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).contains("Port at 50.897/-1.398")));

        // the header page the script loads holds the photo link; following it opens the upload
        String header;
        try (InputStream in = new URL(host.server.getUrl() + "/ais/shipheaderfetch.php?mmsi=235009802").openStream()) {
            header = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String link = header.substring(header.indexOf("uploadphoto://"), header.indexOf("'", header.indexOf("uploadphoto://")));
        // true means the details screen handled the link itself, here by starting the upload with
        // the ship's mmsi.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        Intent upload = shadowOf(details).getNextStartedActivity();
        assertEquals("235009802", upload.getStringExtra("mmsi"));

        // The menu item with id 2 carries the share intent, whose text must include the mmsi.
        Intent share = shadowOf(details).getOptionsMenu().findItem(2).getIntent();
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("235009802"));
    }

    private static PhotoUploadActivity openUpload() {
        return Robolectric.buildActivity(PhotoUploadActivity.class, new Intent().putExtra("mmsi", "235009802")).setup().get();
    }

    private static void pickAndUpload(PhotoUploadActivity upload, Uri media) {
        upload.findViewById(R.id.pick_button).performClick();
        // The pick is started for a result, so the test answers it with receiveResult and the
        // chosen media URI.
        Intent pick = shadowOf(upload).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(upload).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(media));
        assertEquals(View.VISIBLE, upload.findViewById(R.id.upload_photo_preview).getVisibility());
        assertTrue(upload.findViewById(R.id.upload_button).isEnabled());

        // The upload asks for confirmation; its positive button starts the upload, and idling the
        // main looper runs the work it posts.
        upload.findViewById(R.id.upload_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPickedPhotoIsPreviewedAndUploadedToTheServer() throws Exception {
        PhotoUploadActivity upload = openUpload();
        WebView current = upload.findViewById(R.id.upload_photo_image_source);
        // Before a pick, the source view shows the ship's current photo from shipimagetrack.php.
        assertTrue(shadowOf(current).getLastLoadDataWithBaseURL().data.contains("shipimagetrack.php"));
        assertFalse(upload.findViewById(R.id.upload_button).isEnabled());

        // A real 400 by 300 PNG in the cache, so decoding the picked image succeeds.
        File picked = new File(host.app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // the gallery's answer: a media item, upright, holding the picked picture
        Uri media = Uri.parse("content://media/external/images/media/7");
        // Each read of the media URI opens a new stream on the picked file, so repeated reads each
        // see the whole picture.
        shadowOf(host.app.getContentResolver()).registerInputStreamSupplier(media, () -> {
            try {
                return new java.io.FileInputStream(picked);
            } catch (java.io.FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        // A one-row cursor whose every integer column reads 0.
        shadowOf(host.app.getContentResolver()).setCursor(media, new org.robolectric.fakes.BaseCursor() {
            @Override
            public int getCount() {
                return 1;
            }

            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public int getInt(int column) {
                return 0;
            }
        });
        // with the server out of reach the user is told that the upload failed
        String serverUrl = host.server.getUrl();
        // Binding port 0 takes a free port and closing the socket frees it again, so nothing
        // listens there and the upload's connection fails.
        int closedPort;
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // commit writes synchronously, so the preference is in place when the next line runs.
        android.preference.PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("server_url", "http://127.0.0.1:" + closedPort).commit();
        // A fresh upload screen makes the failing attempt; the first one, opened earlier, is
        // reused for the good upload after the URL is restored.
        pickAndUpload(openUpload(), media);
        assertTrue(host.runUntil(() -> "Photo upload failed".equals(String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()))));

        android.preference.PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("server_url", serverUrl).commit();
        pickAndUpload(upload, media);
        assertTrue(host.runUntil(() -> host.server.photos.containsKey("235009802")));
        // More than 100 bytes shows that real image data arrived rather than an empty body.
        assertTrue(host.server.photos.get("235009802").length > 100);
    }

    @Test
    public void thePhotoPermissionDialogsKeepTheirPermissionWhenTheScreenTurns() throws Exception {
        // The controller keeps its handle across recreate, so screen.get() returns the current
        // activity instance.
        org.robolectric.android.controller.ActivityController<PhotoUploadActivity> screen = Robolectric.buildActivity(
                PhotoUploadActivity.class, new Intent().putExtra("mmsi", "235009802")).setup();
        // write granted and read still wanted: the reason for reading comes first
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(android.Manifest.permission.READ_EXTERNAL_STORAGE, true);
        // Calls the permission callback directly with a granted write result instead of going
        // through a system prompt.
        screen.get().onRequestPermissionsResult(8, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        // recreate acts as the screen turn, so the rationale dialog must be shown again by the new
        // instance.
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog reason = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(host.app.getString(R.string.permission_rationale_read_upload), shadowOf(reason).getMessage().toString());
        reason.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // reading refused: the notice on settings, whose OK closes the upload
        screen.get().onRequestPermissionsResult(16, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // The notice for the refused read must likewise survive the recreate.
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(host.app.getString(R.string.permission_denied_read_uploads), shadowOf(notice).getMessage().toString());
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void aManOverboardMarkerIsDueItsTimestampInSecondsAfterItsFix() {
        ShipAnnotation mob = RulesTest.ship("MOB", "MOB", 50.78, -1.295, 60000, 0, 0);
        mob.timestamp = 450;
        // timestamp is in seconds, so 450 adds 450000 ms to the fix time, and the ETA row must
        // show that time as AppUtils.formatTime writes it.
        assertEquals(AppUtils.formatTime(mob.location.getTime() + 450000).toString(), new ShipDetails(host.app, mob).details.get("ETA"));
    }
}
