// Stand-in for the Display.io SDK's EndCardTouchListener: touches go on to the end card's WebView,
// whose navigation is its click (see EndCardWebViewClient).
package com.calsavex.ads.ads.companion;

import android.view.MotionEvent;
import android.view.View;

public final class EndCardTouchListener implements View.OnTouchListener {
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return false;
    }
}
