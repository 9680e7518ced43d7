/*
 * Holds a single constant, and its private constructor means it is never instantiated.
 */
package com.mivorio.dev483435.app956671;

/**
 * How a feed list opens its items; a standard feed opens them in its detail pages.
 */
public final class FeedType {
    public static final int STANDARD = RSSActivityBase.ItemAction.DETAIL;

    private FeedType() {
    }
}
