package com.WelvoMex;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes, a new one per call, so PendingIntents do not replace each other. */
public final class IdGenerator {
    private static final AtomicInteger last = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        // Ids start at 1 and are unique only within one process run.
        return last.incrementAndGet();
    }
}
