/*
 * On media completion, posts the held in-game audio ad's close call to the main thread, the same
 * step the close listener takes.
 */
package com.calsavex.ads.ads;

import com.calsavex.ads.components.BaseMediaPlayer;
import com.calsavex.ads.tools.Utils;

public final class InGameAudioCompletionListener extends BaseMediaPlayer.OnCompletionListener {
	public final InGameAudio inGameAudio;

	public InGameAudioCompletionListener(InGameAudio inGameAudio) {
		this.inGameAudio = inGameAudio;
	}

	@Override
	public void onComplete() {
		Utils.runOnMainThread(inGameAudio::close);
	}
}
