package com.handmark.pulltorefresh.library;

/**
 * Stand-in for Android-PullToRefresh's ILoadingLayout (not served by any registry): the refresh header.
 */
public interface ILoadingLayout {

    void setLastUpdatedLabel(CharSequence label);
}
