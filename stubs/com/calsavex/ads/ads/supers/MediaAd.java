// Stand-in for the Display.io SDK's MediaAd: a video or audio ad. Its player (a stand-in, see
// BaseMediaPlayer) starts when the ad's view is attached; playing to the end is the ad's
// completion, after which the end card from the ad's companion data may take the video's place.
package com.calsavex.ads.ads.supers;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.calsavex.ads.ads.Ad;
import com.calsavex.ads.ads.companion.EndCard;
import com.calsavex.ads.components.BaseMediaPlayer;

import org.json.JSONObject;

public abstract class MediaAd extends Ad {

    public enum RewardedMode {
        NOT_REWARDED, REWARDED, REWARDED_AUTOCLOSABLE
    }

    protected final RewardedMode rewardedMode;
    protected final BaseMediaPlayer player;
    private final JSONObject companion;
    protected EndCard endCard;
    private FrameLayout frame;

    protected MediaAd(String requestId, RewardedMode rewardedMode, long durationMs, JSONObject companion) {
        super(requestId);
        this.rewardedMode = rewardedMode;
        this.companion = companion;
        player = new BaseMediaPlayer(durationMs);
        player.addOnCompleteListener(new BaseMediaPlayer.OnCompletionListener() {
            @Override
            public void onComplete() {
                notifyCompleted();
            }
        });
    }

    public boolean isEndCardAvailable() {
        return endCard != null;
    }

    @Override
    public View createView(Context context) {
        endCard = EndCard.createEndCard(companion, rewardedMode != RewardedMode.NOT_REWARDED);
        frame = new FrameLayout(context);
        frame.addView(super.createView(context));
        frame.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                v.removeOnAttachStateChangeListener(this);
                markImpressed();
                player.start();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
        return frame;
    }

    /** The end card's view takes the place of the video. */
    public void replaceVideoWithEndcard() {
        if (frame != null && endCard != null && endCard.getView() != null) {
            player.stop();
            frame.removeAllViews();
            frame.addView(endCard.getView());
        }
    }

    @Override
    public void close() {
        player.stop();
        if (endCard != null) {
            endCard.close();
        }
        super.close();
    }
}
