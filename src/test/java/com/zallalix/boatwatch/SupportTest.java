/*
 * Checks the messages that two exceptions build. A StatusException joins the status code and the
 * status message with a colon, and it returns the same Status object it was given. A
 * FeatureNotSupportedException puts "Missing " before the feature's string form.
 */
package com.zallalix.boatwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import api.support.FeatureNotSupportedException;
import api.support.StatusException;

/** The play-services exceptions in api.support, over the real Status and Feature. */
@RunWith(RobolectricTestRunner.class)
public class SupportTest {
    @Test
    public void exceptionsDescribeTheirStatusOrFeature() {
        Status status = new Status(7, "network down");
        StatusException failed = new StatusException(status);
        assertEquals("7: network down", failed.getMessage());
        assertSame(status, failed.getStatus());
        // When the Status has no message, the text is still the code, a colon and a space, with no
        // "null" after it.
        assertEquals("8: ", new StatusException(new Status(8)).getMessage());
        Feature feature = new Feature("boat_feature", 3L);
        assertEquals("Missing " + feature, new FeatureNotSupportedException(feature).getMessage());
    }
}
