package com.dev.app.georg.alrassi;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes and notification ids that are unique while the app runs. */
public final class NotificationIds {

    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private NotificationIds() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
