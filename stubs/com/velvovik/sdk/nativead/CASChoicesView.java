// Stand-in for the CAS mediation SDK's CASChoicesView: the slot for a network's ad choices icon.
package com.velvovik.sdk.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CASChoicesView extends FrameLayout {
    public CASChoicesView(Context context) {
        super(context);
    }

    public CASChoicesView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
