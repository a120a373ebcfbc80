/*
 * Callback that receives the view plus the new and old scroll positions from
 * FCHorizontalScrollView.
 */
package com.brasavia.utils;

public interface FCScrollViewListener {
    void onScrollChanged(FCHorizontalScrollView scrollView, int x, int y, int oldx, int oldy);
}
