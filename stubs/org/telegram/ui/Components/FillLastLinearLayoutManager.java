// Stand-in for the messenger core's FillLastLinearLayoutManager: a vertical LinearLayoutManager with extra space below the last row (see README).
package org.telegram.ui.Components;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class FillLastLinearLayoutManager extends LinearLayoutManager {

    /**
     * Heights are only stored: unlike the real manager, nothing is added below the last row.
     */
    private int additionalHeight;
    private int minimumLastViewHeight;
    private final RecyclerView listView;

    public FillLastLinearLayoutManager(Context context, int additionalHeight, RecyclerView listView) {
        super(context);
        this.additionalHeight = additionalHeight;
        this.listView = listView;
    }

    public void setAdditionalHeight(int value) {
        additionalHeight = value;
    }

    public void setMinimumLastViewHeight(int height) {
        minimumLastViewHeight = height;
    }

    public int getAdditionalHeight() {
        return additionalHeight;
    }
}
