// Stand-in for the Display.io SDK's in-game audio ad: audio that plays over the app (no sound
// here, see BaseMediaPlayer) with a small placeholder view, closing itself when it ends.
package com.calsavex.ads.ads;

import com.calsavex.ads.ads.supers.MediaAd;

public class InGameAudio extends MediaAd {
    public InGameAudio(String requestId, long durationMs) {
        super(requestId, RewardedMode.NOT_REWARDED, durationMs, null);
        player.addOnCompleteListener(new InGameAudioCompletionListener(this));
    }
}
