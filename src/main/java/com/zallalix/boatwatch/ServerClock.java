package com.zallalix.boatwatch;

/**
 * Last known speed, course and fix time, shared between threads.
 */

public abstract class ServerClock {
    /**
     * Each field is guarded by one lock, so every read sees the latest completed write. Speed,
     * course and time read by separate calls may come from different updates.
     */
    private static final Object lock = new Object();
    private static long fixTime;
    private static float speed;
    private static float course;

    public static float getSpeed() {
        synchronized (lock) {
            return speed;
        }
    }

    public static float getCourse() {
        synchronized (lock) {
            return course;
        }
    }

    public static long getFixTime() {
        synchronized (lock) {
            return fixTime;
        }
    }

    public static void setSpeed( float s ) {
        synchronized (lock) {
            speed = s;
        }
    }

    public static void setCourse( float c ) {
        synchronized (lock) {
            course = c;
        }
    }

    public static void setFixTime( long t ) {
        synchronized (lock) {
            fixTime = t;
        }
    }
}
