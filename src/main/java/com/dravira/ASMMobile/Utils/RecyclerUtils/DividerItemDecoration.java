package com.dravira.ASMMobile.Utils.RecyclerUtils;

import android.content.Context;

/**
 * A line between the rows of a list: AndroidX's divider, under the name the screens use.
 */
public class DividerItemDecoration extends androidx.recyclerview.widget.DividerItemDecoration {

    /**
     * orientation takes the superclass's HORIZONTAL or VERTICAL.
     */
    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
