package com.zenterel.medilink.util;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * BottomNavigationView that takes six items. The contents viewer's menu has home, table of
 * contents, reference, marker, search and history, one more than BottomNavigationView allows.
 */
public class CustomBottomNavigationView extends BottomNavigationView {

    private static final int MAX_ITEM_COUNT = 6;

    public CustomBottomNavigationView(Context context) {
        super(context);
    }

    public CustomBottomNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomBottomNavigationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Also read by the superclass constructor while it inflates the menu, so it must not depend on
     * fields of this class.
     */
    @Override
    public int getMaxItemCount() {
        return MAX_ITEM_COUNT;
    }
}
