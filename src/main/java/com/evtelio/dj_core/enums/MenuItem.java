package com.evtelio.dj_core.enums;

/**
 * The rows of the navigation drawer, in the order of the navigation_text array.
 */
public enum MenuItem {
    /**
     * Ordinals are the drawer positions MainActivity.selectItem indexes.
     */
    CMS_FEED, REMIX_FEED, VIDEO_FEED, DOWNLOADS, EVENTS, PHOTOS,
    WEBVIEW1, WEBVIEW2, WEBVIEW3, WEBVIEW4, WEBVIEW5, WEBVIEW6
}
