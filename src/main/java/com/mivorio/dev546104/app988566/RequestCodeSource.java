/*
 * Counts up from one counter shared by all threads, so codes run 1, 2, 3 and so on, and wrap to
 * negative values after Integer.MAX_VALUE.
 */
package com.mivorio.dev546104.app988566;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one on each call: PendingIntent treats intents that
 * differ only in their extras as one, so each gets a code of its own.
 */
public final class RequestCodeSource {

    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodeSource() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
