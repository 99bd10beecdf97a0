// Stand-in for the Display.io SDK's NativeMediaView: the frame that a native ad's media is drawn
// in (here its plain placeholder).
package com.calsavex.ads.components;

import android.content.Context;
import android.widget.FrameLayout;

public class NativeMediaView extends FrameLayout {
    public NativeMediaView(Context context) {
        super(context);
    }
}
