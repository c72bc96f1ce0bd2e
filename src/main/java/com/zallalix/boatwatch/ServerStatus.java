package com.zallalix.boatwatch;

/** What a ships reply says of the server: how far the device clock is ahead of it, in seconds. */
public class ServerStatus {
    private final long clockOffset;

    public ServerStatus(long clockOffset) {
        this.clockOffset = clockOffset;
    }

    public long getClockOffset() {
        return clockOffset;
    }
}
