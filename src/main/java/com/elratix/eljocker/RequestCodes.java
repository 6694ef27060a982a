package com.elratix.eljocker;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes, so that no two PendingIntents of the app replace each other. */
public class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger(100);

    public static int next() {
        return last.incrementAndGet();
    }
}
