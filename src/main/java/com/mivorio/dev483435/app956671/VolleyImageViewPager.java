/*
 * ViewPager subclass that adds nothing but the two constructors used from code and by layout
 * inflation.
 */
package com.mivorio.dev483435.app956671;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of the photo screen, whose pages show images that Volley loads.
 */
public class VolleyImageViewPager extends ViewPager {

    public VolleyImageViewPager(Context context) {
        super(context);
    }

    public VolleyImageViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
