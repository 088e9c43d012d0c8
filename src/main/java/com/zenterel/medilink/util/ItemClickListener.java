package com.zenterel.medilink.util;

import android.view.View;

/**
 * Row click callback of the list adapters' view holders: the tapped view, the holder's position,
 * and whether it was a long press.
 */
public interface ItemClickListener {

    void onClick(View view, int position, boolean isLongClick);
}
