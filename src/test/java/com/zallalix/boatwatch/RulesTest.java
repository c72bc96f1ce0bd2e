/*
 * Checks the rules the screens rely on by calling Prefs, AppUtils, FavouriteShip, ShipAnnotation,
 * AppLog and RequestFlags directly against the Robolectric application context. App state is reset
 * before every test. The ship helper builds ShipAnnotation fixtures whose report age, speed and
 * course come from the caller, and ScreensTest reuses it. Trial dates in Prefs are in seconds
 * since the epoch, while ship ages are in milliseconds.
 */
package com.zallalix.boatwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on: trial, paid access, favourites, recent searches, ship ages, CPA. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * All state goes through the shared application context, so fresh must wipe it before each
     * test.
     */
    private final Context c = RuntimeEnvironment.getApplication();

    @Before
    public void fresh() throws Exception {
        // Without this reset, purchases, favourites and trial dates from an earlier test would
        // carry over and change the outcomes.
        Host.resetAppState();
    }

    /**
     * Builds a ship last reported ageMs milliseconds ago, with accuracy fixed at 10; speed and
     * course are set both on the location and on the annotation's own fields, so the two copies
     * agree.
     */
    static ShipAnnotation ship(String mmsi, String name, double lat, double lon, long ageMs, float speed, float course) {
        ShipAnnotation ship = new ShipAnnotation();
        ship.setMmsi(mmsi);
        ship.shipKey = mmsi;
        ship.shipName = name;
        ship.location = new Location("EP server");
        ship.location.setLatitude(lat);
        ship.location.setLongitude(lon);
        ship.location.setTime(System.currentTimeMillis() - ageMs);
        ship.location.setSpeed(speed);
        ship.location.setBearing(course);
        ship.location.setAccuracy(10);
        ship.speed = speed;
        ship.courseOverGround = course;
        return ship;
    }

    @Test
    public void trialRunsOneMonthFromTheFirstCheckAndPaidAccessEndsIt() {
        // The first trial check starts the free month: the expiry, in seconds, is stored 28 to 32
        // days ahead, at least now plus 2,419,200 s.
        assertFalse(AppUtils.isTrialExpired(c));
        long expiry = Prefs.getFreeExpiryDate(c);
        long inAMonth = System.currentTimeMillis() / 1000 + 28 * 86400;
        assertTrue("expiry stored about a month ahead", expiry >= inAMonth && expiry <= inAMonth + 4 * 86400);
        // An expiry 60 s in the past ends the trial, and the yearly flag then clears the expired
        // state again.
        Prefs.setFreeExpiryDate(c, System.currentTimeMillis() / 1000 - 60);
        assertTrue(AppUtils.isTrialExpired(c));
        Prefs.setSkuPurchased(c, "boat_watch_upgrade_yearly", true, null);
        assertFalse(AppUtils.isTrialExpired(c));
    }

    @Test
    public void paidAccessComesFromTheUpgradeOrYearlyFlagButNotLiveView() {
        assertFalse(Prefs.hasPaidAccess(c));
        // The live-view product, though bought, does not count as paid access; the upgrade product
        // does.
        Prefs.setSkuPurchased(c, "boat_watch_live_view", true, null);
        assertFalse(Prefs.hasPaidAccess(c));
        Prefs.setSkuPurchased(c, "upgrade", true, null);
        assertTrue(Prefs.hasPaidAccess(c));
    }

    @Test
    public void freeUserKeepsOneFavouriteAndOneRecentSearchPaidUserMore() {
        // As a free user, two favourites are trimmed to one, and three recent searches leave only
        // one stored.
        Prefs.addFavourite(c, new FavouriteShip(ship("235009802", "A", 50, -1, 0, 0, 0)));
        Prefs.addFavourite(c, new FavouriteShip(ship("232004411", "B", 50, -1, 0, 0, 0)));
        Prefs.trimFavourites(c);
        assertEquals(1, Prefs.getFavouriteCount(c));
        for (int i = 0; i < 3; i++) {
            Prefs.addSavedSelection(c, ship("24400000" + i, "S" + i, 50, -1, 0, 0, 0));
        }
        assertEquals(1, Prefs.getSavedSelectionCount(c));

        // After the upgrade the second favourite is kept, and seven searches are capped at five.
        Prefs.setSkuPurchased(c, "upgrade", true, null);
        Prefs.addFavourite(c, new FavouriteShip(ship("232004411", "B", 50, -1, 0, 0, 0)));
        Prefs.trimFavourites(c);
        assertEquals(2, Prefs.getFavouriteCount(c));
        for (int i = 0; i < 7; i++) {
            Prefs.addSavedSelection(c, ship("24500000" + i, "T" + i, 50, -1, 0, 0, 0));
        }
        assertEquals("at most five recent searches", 5, Prefs.getSavedSelectionCount(c));
    }

    @Test
    public void favouriteLabelFallsBackFromNameToMmsiToBeaconIdToUid() {
        // The label falls back in order: the name, then the fourth argument (MMSI), then "BB" plus
        // the fifth, then the third; a null name is treated like an empty one.
        assertEquals("NAME", new FavouriteShip("1", "NAME", "u", "235009802", "7", 0, false).sortableString());
        assertEquals("235009802", new FavouriteShip("1", "", "u", "235009802", "7", 0, false).sortableString());
        assertEquals("BB7", new FavouriteShip("1", "", "u", "", "7", 0, false).sortableString());
        assertEquals("u", new FavouriteShip("1", "", "u", null, null, 0, false).sortableString());
        assertEquals("235009802", new FavouriteShip("1", null, "u", "235009802", "7", 0, false).sortableString());
    }

    @Test
    public void shipGoesStaleAfterAnHourMovingOrTwoDaysStillAndHistoricIsFlagged() {
        // A ship moving at 5 m/s is fresh at 30 minutes and stale at 2 hours; a still one is fresh
        // at 2 hours and stale at 3 days.
        assertFalse(ship("1", "x", 50, -1, 30 * 60000L, 5, 0).isStale());
        assertTrue(ship("1", "x", 50, -1, 2 * 3600000L, 5, 0).isStale());
        assertFalse(ship("1", "x", 50, -1, 2 * 3600000L, 0, 0).isStale());
        assertTrue(ship("1", "x", 50, -1, 3 * 86400000L, 0, 0).isStale());
        ShipAnnotation historic = ship("1", "x", 50, -1, 0, 0, 0);
        // Historic is a plain flag, left unset by the helper.
        assertFalse(historic.isHistoric());
        historic.historic = true;
        assertTrue(historic.isHistoric());
    }

    @Test
    public void convergingShipsHaveAClosestApproachAheadAndNear() {
        // one ship heading east at 5 m/s towards a still one 1 km east of it
        ShipAnnotation moving = ship("1", "m", 50.0, -1.0, 0, 5, 90);
        // Converts 1000 m to degrees of longitude at 50°N: 1000 / (111320 × cos 50°) ≈ 0.014°,
        // which puts the still ship 1 km east.
        ShipAnnotation still = ship("2", "s", 50.0, -1.0 + 1000 / (111320 * Math.cos(Math.toRadians(50))), 0, 0, 0);
        GeoResult result = ShipAnnotation.closestApproach(moving, still);
        // At 5 m/s the 1 km gap closes in about 200 s, so the 150 to 250 s window leaves room for
        // approximation, and the ships must pass within 100 m.
        assertTrue("about 200 s ahead: " + result.secondsToClosest, result.secondsToClosest > 150 && result.secondsToClosest < 250);
        assertTrue("passes close: " + result.distanceMetres, result.distanceMetres < 100);
        // two still ships keep their distance and have no approach ahead
        result = ShipAnnotation.closestApproach(ship("1", "m", 50.0, -1.0, 0, 0, 90), still);
        // With neither ship moving, the distance stays 1000 m (±5) and secondsToClosest is -1,
        // meaning no approach ahead.
        assertEquals(1000, result.distanceMetres, 5);
        assertEquals(-1, result.secondsToClosest);
    }

    @Test
    public void theLogIsSharedThroughTheProviderWithItsFilesClosed() throws Exception {
        android.content.Intent share = new android.content.Intent(android.content.Intent.ACTION_SEND);
        // Attaching the log puts a content URI in EXTRA_STREAM, so the log is shared through a
        // provider and not as a file path.
        AppLog.attachLogFile(c, share);
        assertEquals("content", ((android.net.Uri) share.getParcelableExtra(android.content.Intent.EXTRA_STREAM)).getScheme());
        String log = new java.io.File(AppUtils.getExternalFilesDirCompat(c, null), "LogCat.txt").getCanonicalPath();
        // Each entry in /proc/self/fd links to an open file; none may resolve to LogCat.txt, which
        // shows attachLogFile closed it.
        for (java.io.File fd : new java.io.File("/proc/self/fd").listFiles()) {
            // A descriptor can close between listing and reading its link; that IOException is
            // ignored.
            try {
                assertFalse(log.equals(java.nio.file.Files.readSymbolicLink(fd.toPath()).toString()));
            } catch (java.io.IOException closedMeanwhile) {
            }
        }
    }

    @Test
    public void requestFlagsAreNamedForTheLog() {
        // Flags combine bitwise and their names are joined by '|': 1 | 0x80 = 0x81 gives both
        // names, and 0 gives "none".
        assertEquals("map|moved-after-search", RequestFlags.describe(1 | 0x80));
        assertEquals("periodic", RequestFlags.describe(0x200));
        assertEquals("none", RequestFlags.describe(0));
    }
}
