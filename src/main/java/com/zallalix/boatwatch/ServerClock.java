package com.zallalix.boatwatch;

/**
 * Last compass heading, map course and server clock offset (seconds the device is ahead),
 * shared between threads.
 */

public abstract class ServerClock {
    /**
     * Each field is guarded by one lock, so every read sees the latest completed write. Heading,
     * course and offset read by separate calls may come from different updates.
     */
    private static final Object lock = new Object();
    private static long clockOffset;
    private static float heading;
    private static float course;

    public static float getHeading() {
        synchronized (lock) {
            return heading;
        }
    }

    public static float getCourse() {
        synchronized (lock) {
            return course;
        }
    }

    public static long getClockOffset() {
        synchronized (lock) {
            return clockOffset;
        }
    }

    public static void setHeading( float h ) {
        synchronized (lock) {
            heading = h;
        }
    }

    public static void setCourse( float c ) {
        synchronized (lock) {
            course = c;
        }
    }

    public static void setClockOffset( long t ) {
        synchronized (lock) {
            clockOffset = t;
        }
    }
}
