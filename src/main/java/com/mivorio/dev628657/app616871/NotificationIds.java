package com.mivorio.dev628657.app616871;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ from each other, so PendingIntents are not reused.
 */
public final class NotificationIds {
    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private NotificationIds() {
    }

    public static int next() {
        return NEXT.getAndIncrement();
    }
}
