package com.dorsalio.mdfsdas.sarewe;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes that differ within the process, so that PendingIntents stay apart. */
public final class IdGenerator {

    /**
     * Starts at 0, so the first code handed out is 1.
     */
    private static final AtomicInteger LAST = new AtomicInteger();

    private IdGenerator() {
    }

    /**
     * Never repeats within a process until the counter wraps past Integer.MAX_VALUE.
     */
    public static int next() {
        return LAST.incrementAndGet();
    }
}
