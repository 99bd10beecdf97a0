// Stand-in for the Display.io SDK's interstitial ads: an HTML, a video and an audio interstitial,
// each shown full screen in DioInterstitialActivity as a plain placeholder (see Ad, MediaAd).
package com.calsavex.ads.ads;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.calsavex.ads.Controller;
import com.calsavex.ads.ads.supers.MediaAd;
import com.calsavex.ads.components.BaseMediaPlayer;
import com.calsavex.ads.components.Container;
import com.calsavex.ads.components.ViewabilityMeasurer;

import org.json.JSONObject;

public final class Interstitial {
    private Interstitial() {
    }

    public static class InterstitialHtml extends Ad {
        private final Container container = new Container();
        private View adView;

        public InterstitialHtml(String requestId) {
            super(requestId);
        }

        public static Container getContainer(InterstitialHtml ad) {
            return ad.container;
        }

        public static View getAdView(InterstitialHtml ad) {
            return ad.adView;
        }

        @Override
        protected boolean isFullscreen() {
            return true;
        }

        @Override
        public View createView(Context context) {
            adView = super.createView(context);
            container.setOnOpenListener(new InterstitialHtmlOpenListener(this));
            container.setContainedView(adView);
            return adView;
        }

        /** Logs the viewable (MRC) impression once at least half the view has been on screen for the time given. */
        public void registerMRCImpression(View view, int timeMs) {
            ViewabilityMeasurer measurer = new ViewabilityMeasurer();
            measurer.track(view);
            view.postDelayed(() -> {
                if (measurer.getLastViewability() >= 50) {
                    Controller.getInstance().logMessage("MRC impression. " + getDescription(), 3, "DIO_SDK");
                }
                measurer.stopTracking();
            }, timeMs);
        }

        /** Logs the ad's viewability events after the delay given. */
        public void collectAndTriggerEvent(int delayMs) {
            Controller.getInstance().logMessage("Events collected after " + delayMs + " ms. " + getDescription(), 3, "DIO_SDK");
        }

        @Override
        public void close() {
            adView = null;
            super.close();
        }
    }

    public static class InterstitialVideo extends MediaAd {
        /** Set while an auto-closable rewarded video waits to close on its end card. */
        public Handler autoCloseHandler;

        public InterstitialVideo(String requestId, RewardedMode rewardedMode, long durationMs, JSONObject companion) {
            super(requestId, rewardedMode, durationMs, companion);
            player.addOnCompleteListener(new InterstitialVideoCompletionListener(this));
        }

        public static RewardedMode getRewardedMode(InterstitialVideo ad) {
            return ad.rewardedMode;
        }

        public static BaseMediaPlayer getPlayer(InterstitialVideo ad) {
            return ad.player;
        }

        public static BaseMediaPlayer getVideoPlayer(InterstitialVideo ad) {
            return ad.player;
        }

        public static BaseMediaPlayer getMediaPlayer(InterstitialVideo ad) {
            return ad.player;
        }

        @Override
        protected boolean isFullscreen() {
            return true;
        }

        @Override
        public void close() {
            if (autoCloseHandler != null) {
                autoCloseHandler.removeCallbacksAndMessages(null);
            }
            super.close();
        }
    }

    public static class InterstitialAudio extends MediaAd {
        public InterstitialAudio(String requestId, RewardedMode rewardedMode, long durationMs) {
            super(requestId, rewardedMode, durationMs, null);
            player.addOnCompleteListener(new InterstitialAudioCompletionListener(this));
        }

        public static RewardedMode getRewardedMode(InterstitialAudio ad) {
            return ad.rewardedMode;
        }

        @Override
        protected boolean isFullscreen() {
            return true;
        }
    }
}
