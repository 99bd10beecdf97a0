/*
 * Chooses what an in-feed video does once playback ends: a cover layout in headline state slides
 * up out of view over 500 ms, then leaves its parent and the ad closes; otherwise an available end
 * card replaces the video, and without one the player restarts.
 */
package com.calsavex.ads.ads;

import android.view.ViewGroup;

import com.calsavex.ads.components.BaseMediaPlayer;

public final class InfeedVideoCompletionListener extends BaseMediaPlayer.OnCompletionListener {
	public final Infeed.InfeedVideo infeedVideo;

	public InfeedVideoCompletionListener(Infeed.InfeedVideo infeedVideo) {
		this.infeedVideo = infeedVideo;
	}

	@Override
	public void onComplete() {
		if (infeedVideo.coverLayout != null && infeedVideo.coverLayout.isInHeadlineState()) {
			Runnable afterAnimation = () -> {
				// The parent is checked again at the end of the animation, since the layout can be
				// detached by then.
				if (infeedVideo.coverLayout.getParent() != null) {
					((ViewGroup) infeedVideo.coverLayout.getParent()).removeView(infeedVideo.coverLayout);
				}
				infeedVideo.close();
			};
			infeedVideo.coverLayout.animate()
					.withEndAction(afterAnimation)
					.y(-infeedVideo.coverLayout.getHeight())
					.setDuration(500)
					.start();
		} else {
			if (infeedVideo.isEndCardAvailable()) {
				Infeed.InfeedVideo.getVideoPlayer(infeedVideo).removeOnCompleteListener(this);
				infeedVideo.replaceVideoWithEndcard();
			} else {
				Infeed.InfeedVideo.getMediaPlayer(infeedVideo).reStart();
			}
		}
	}
}
