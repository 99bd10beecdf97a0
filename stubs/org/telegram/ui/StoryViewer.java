// Stand-in for the messenger core's stories viewer: a plain screen that pages through the stories of
// the peers that the StoriesController stand-in holds (a page a peer: its name and its stories' captions),
// opened from the chat list's stories row (createStoriesRow). The app's AdsStoriesHelper reserves an
// ad page among the peers' pages; that page is the app's AdWrapperPeerStoriesView, which shows the
// stories ad.
package org.telegram.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dalsaLix.fork.extensions.ForkControllerExtKt;
import com.dalsaLix.fork.model.settings.stories.StoriesSettings;
import com.dalsaLix.manager.ads.helper.AdsStoriesHelper;
import com.dalsaLix.ui.ads.AdPeerStoriesView;
import com.dalsaLix.ui.ads.AdWrapperPeerStoriesView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_stories;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

import java.util.ArrayList;

public class StoryViewer extends BaseFragment {

    private final ArrayList<TL_stories.PeerStories> peers;
    private final int openedPosition;
    public ViewPager pager;
    private PagerAdapter adapter;

    public StoryViewer(ArrayList<TL_stories.PeerStories> peers, int openedPosition) {
        this.peers = peers;
        this.openedPosition = openedPosition;
    }

    /** The chat list's row of the peers that have stories: a tap opens the viewer at the peer. */
    public static View createStoriesRow(BaseFragment fragment, Context context) {
        return new StoriesRow(fragment, context);
    }

    /** The row's names follow the peers that the account has loaded. */
    private static class StoriesRow extends HorizontalScrollView implements NotificationCenter.NotificationCenterDelegate {
        private final BaseFragment fragment;
        private final LinearLayout row;

        StoriesRow(BaseFragment fragment, Context context) {
            super(context);
            this.fragment = fragment;
            setHorizontalScrollBarEnabled(false);
            row = new LinearLayout(context);
            row.setPadding(AndroidUtilities.dp(8), AndroidUtilities.dp(4), AndroidUtilities.dp(8), AndroidUtilities.dp(4));
            addView(row);
            update();
        }

        private void update() {
            ArrayList<TL_stories.PeerStories> peers = fragment.getMessagesController().getStoriesController().dialogListStories;
            row.removeAllViews();
            for (int i = 0; i < peers.size(); i++) {
                int position = i;
                TextView peer = new TextView(getContext());
                peer.setText(peerName(fragment.getMessagesController(), peers.get(i)));
                peer.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
                peer.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(16), 0xff8fc1e8));
                peer.setPadding(AndroidUtilities.dp(12), AndroidUtilities.dp(6), AndroidUtilities.dp(12), AndroidUtilities.dp(6));
                peer.setOnClickListener(v -> fragment.presentFragment(new StoryViewer(peers, position)));
                row.addView(peer, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, 0, 0, 8, 0));
            }
            // Shown where the Stories page keeps the stories bar.
            StoriesSettings stories = ForkControllerExtKt.forkController(fragment.getCurrentAccount()).getStoriesManager().getSettings();
            setVisibility(peers.isEmpty() || !stories.isSettingsEnabled() || !stories.isPanelEnabled() ? View.GONE : View.VISIBLE);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            fragment.getNotificationCenter().addObserver(this, NotificationCenter.dialogsNeedReload);
            fragment.getNotificationCenter().addObserver(this, NotificationCenter.storiesUpdated);
            update();
        }

        @Override
        protected void onDetachedFromWindow() {
            fragment.getNotificationCenter().removeObserver(this, NotificationCenter.dialogsNeedReload);
            fragment.getNotificationCenter().removeObserver(this, NotificationCenter.storiesUpdated);
            super.onDetachedFromWindow();
        }

        @Override
        public void didReceivedNotification(int id, int account, Object... args) {
            update();
        }
    }

    private static String peerName(MessagesController controller, TL_stories.PeerStories stories) {
        long dialogId = DialogObject.getPeerDialogId(stories.peer);
        if (dialogId > 0) {
            TLRPC.User user = controller.getUser(dialogId);
            return user != null ? UserObject.getUserName(user) : String.valueOf(dialogId);
        }
        TLRPC.Chat chat = controller.getChat(-dialogId);
        return chat != null ? chat.title : String.valueOf(dialogId);
    }

    @Override
    public View createView(Context context) {
        StandInScreen.setupActionBar(this, actionBar, peerName(getMessagesController(), peers.get(openedPosition)), true);
        AdsStoriesHelper.openStoryWithPosition(openedPosition, peers.size());
        AdsStoriesHelper.takeAdSlotOwnership(this);
        pager = new ViewPager(context);
        pager.setBackgroundColor(Color.BLACK);
        adapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return peers.size() + AdsStoriesHelper.countAdsForStoriesBeforePosition(peers.size(), AdsStoriesHelper.getReservedAdPosition());
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                AdsStoriesHelper.onPageInstantiated(position);
                View page;
                int reserved = AdsStoriesHelper.getReservedAdPosition();
                if (AdsStoriesHelper.shouldShowAdsStoryForPosition(position, reserved)) {
                    AdPeerStoriesView cached = AdsStoriesHelper.getCachedAdViewForPosition(position, reserved);
                    page = new AdWrapperPeerStoriesView(context, cached != null ? cached : new AdPeerStoriesView(context), position, () -> {
                        // The ad's close: the viewer goes on to the next peer.
                        AdsStoriesHelper.INSTANCE.setAdClosed(true);
                        pager.setCurrentItem(position + 1, false);
                    });
                } else {
                    page = peerPage(context, peers.get(position - AdsStoriesHelper.countAdsForStoriesBeforePosition(position, reserved)));
                }
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public int getItemPosition(Object object) {
                return POSITION_NONE;
            }
        };
        pager.setAdapter(adapter);
        pager.setCurrentItem(openedPosition, false);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The helper reserves the ad page ahead of the pages shown; the pager then holds it.
                int before = AdsStoriesHelper.getReservedAdPosition();
                AdsStoriesHelper.recalculateAdSlot(peers.size());
                int reserved = AdsStoriesHelper.getReservedAdPosition();
                if (reserved != before) {
                    adapter.notifyDataSetChanged();
                    // where the ad page came or went before it, the peer selected stays in view
                    if (!AdsStoriesHelper.shouldShowAdsStoryForPosition(position, before)) {
                        int peer = position - AdsStoriesHelper.countAdsForStoriesBeforePosition(position, before);
                        pager.setCurrentItem(AdsStoriesHelper.getPagerPositionForDataIndex(peer, reserved), false);
                    }
                }
            }
        });
        AdsStoriesHelper.recalculateAdSlot(peers.size());
        adapter.notifyDataSetChanged();
        fragmentView = pager;
        return fragmentView;
    }

    private View peerPage(Context context, TL_stories.PeerStories stories) {
        LinearLayout page = new LinearLayout(context);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER);
        TextView name = new TextView(context);
        name.setText(peerName(getMessagesController(), stories));
        name.setTextColor(Color.WHITE);
        name.setTextSize(20);
        page.addView(name);
        for (TL_stories.StoryItem story : stories.stories) {
            TextView caption = new TextView(context);
            caption.setText(story.caption);
            caption.setTextColor(Color.LTGRAY);
            page.addView(caption);
        }
        return page;
    }

    @Override
    public void onFragmentDestroy() {
        if (AdsStoriesHelper.isAdSlotOwner(this)) {
            AdsStoriesHelper.INSTANCE.closeStories();
            AdsStoriesHelper.onPagerAdapterReset();
        }
        super.onFragmentDestroy();
    }
}
