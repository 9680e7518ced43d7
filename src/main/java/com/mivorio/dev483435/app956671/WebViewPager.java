/*
 * ViewPager subclass with only the two constructors, one for code and one for layout inflation.
 */
package com.mivorio.dev483435.app956671;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of the text screen, whose pages show their body in a WebView.
 */
public class WebViewPager extends ViewPager {

    public WebViewPager(Context context) {
        super(context);
    }

    public WebViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
