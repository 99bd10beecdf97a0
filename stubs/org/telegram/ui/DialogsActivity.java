// Stand-in for the messenger core's DialogsActivity: the chat list, LaunchActivity's first screen; it lists the dialogs that MessagesController holds and opens a chat on a tap (see README).
// Over the list, as the app's parts expect: the folder chooser (main list / archive) and the action bar's archive toggle, the hint cell for the app's banners,
// the fork's topic tabs, its sorting tabs (chats by kind) and the recent chats bar; the chats list's native ad as a row of the list.
package org.telegram.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.util.TypedValue;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.ChatObject;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserObject;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.DialogCell;
import org.telegram.ui.Components.LayoutHelper;

import com.dalsaLix.feature.advertisement.data.AdHolder;
import com.dalsaLix.fork.enums.DialogType;
import com.dalsaLix.fork.enums.FloatingActionButtonType;
import com.dalsaLix.fork.model.settings.common.FloatingActionButtonSettings;
import com.dalsaLix.ui.mini_apps.root.MiniAppsRootFragment;
import com.dalsaLix.ui.multifab.MultiFloatingActionButtonContainer;
import com.dalsaLix.fork.enums.DialogsSortingTabType;
import com.dalsaLix.fork.controller.ForkController;
import com.dalsaLix.fork.model.settings.dialogs_sorting.DialogsSortingSettings;
import com.dalsaLix.fork.model.settings.dialogs_sorting.DialogsSortingTabSettings;
import com.dalsaLix.fork.enums.RecentDialogType;
import com.dalsaLix.fork.extensions.ForkControllerExtKt;
import com.dalsaLix.fork.manager.RecentDialogsManager;
import com.dalsaLix.fork.manager.TopicsManager;
import com.dalsaLix.fork.model.TopicFilteredDialogs;
import com.dalsaLix.fork.model.settings.topics.TopicSettings;
import com.dalsaLix.ui.topics.TopicView;
import com.dalsaLix.fork.mapper.DialogTypeMappingKt;
import com.dalsaLix.fork.model.settings.recent_dialogs.RecentDialogSettings;
import com.dalsaLix.fork.model.settings.recent_dialogs.RecentDialogsSettings;
import com.dalsaLix.fork.ui.view.ArchiveToggleView;
import com.dalsaLix.fork.ui.view.DialogsFoldersChooserView;
import com.dalsaLix.manager.ads.AdsManager;
import com.dalsaLix.manager.ads.AdsPlacementVisibility;
import com.dalsaLix.manager.ads.helper.AdsArchiveHelper;
import com.dalsaLix.fork.model.settings.albums.AlbumsSettings;
import com.dalsaLix.manager.ads.helper.AdsChatsListHelper;
import com.dalsaLix.manager.ads.helper.AdsSearchHelper;
import com.dalsaLix.fork.enums.DialogsFolder;
import com.dalsaLix.utils.helper.PinnedChatsHelper;
import org.telegram.ui.ActionBar.ActionBarMenuItem;
import org.telegram.ui.ActionBar.AlertDialog;
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement;
import com.dalsaLix.ui.ads.AdDialogCell;
import com.dalsaLix.ui.ads.AdDialogWrapperView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.List;

public class DialogsActivity extends BaseFragment implements NotificationCenter.NotificationCenterDelegate {

    /** Set when the list was opened to pick the chat that messages are forwarded to. */
    public boolean isForward;
    public ArrayList<MessageObject> forwardingMessages;
    private boolean passcodeSelectMode;
    private int folderId;
    /** The albums list (DialogsActivityIntegrator.newInstanceForAlbums): only the chats that AlbumsManager keeps. */
    private boolean albumsMode;
    private final ArrayList<TLRPC.Dialog> dialogs = new ArrayList<>();
    private RecyclerView listView;
    /** Over the list: the hint cell and the views that a subclass puts there (addBannerView). */
    private LinearLayout bannersLayout;
    private LinearLayout hintCell;
    private TextView hintTitle;
    private TextView hintText;
    private ImageView hintClose;
    /** The main list's folders (main list / archive) and its bar of recent chats. */
    private DialogsFoldersChooserView foldersChooser;
    /** The action bar's archive toggle, which the folder chooser's pick turns too. */
    private ArchiveToggleView archiveToggle;
    private HorizontalScrollView recentScroll;
    private LinearLayout recentBar;
    /** The fork's topics as tabs over the list: all chats, then each topic with chats in this folder, and the chats of no topic before or after them. */
    private HorizontalScrollView topicsScroll;
    /** The topics bar's id of the "no topic" entry (TopicSettings.isNoTopic). */
    private static final long NO_TOPIC = -2L;
    private LinearLayout topicsBar;
    /** The sorting tabs: all chats (if that tab is on), then the folder's enabled kinds; null while all chats show. */
    private HorizontalScrollView sortingScroll;
    private LinearLayout sortingBar;
    private DialogsSortingTabType selectedSortingTab;
    // The chats list's native ad: AdsChatsListHelper picks the ad and its row, AdDialogCell shows it
    // inside AdDialogWrapperView, and AdsManager renders it (the app's own ads code).
    private static final int VIEW_TYPE_AD = 1;
    private AdDialogWrapperView adWrapper;
    private AdHolder shownAd;
    /** The search field's text: the list keeps the chats whose names hold it. */
    private String searchQuery;

    public DialogsActivity(Bundle args) {
        super(args);
    }

    /** The list opened from the premium settings to pick a chat to lock with a passcode. */
    public static DialogsActivity newInstanceForSelectPasscodeMode() {
        Bundle args = new Bundle();
        args.putBoolean("onlySelect", true);
        args.putBoolean("passcodeSelectMode", true);
        return new DialogsActivity(args);
    }

    @Override
    public boolean onFragmentCreate() {
        if (arguments != null) {
            passcodeSelectMode = arguments.getBoolean("passcodeSelectMode", false);
            folderId = arguments.getInt("folderId", 0);
            albumsMode = arguments.getBoolean("albumsMode", false);
        }
        getNotificationCenter().addObserver(this, NotificationCenter.dialogsNeedReload);
        getNotificationCenter().addObserver(this, NotificationCenter.adLoaded);
        getNotificationCenter().addObserver(this, NotificationCenter.recentDialogsDidLoad);
        getNotificationCenter().addObserver(this, NotificationCenter.topicsDidLoad);
        getNotificationCenter().addObserver(this, NotificationCenter.dialogFiltersUpdated);
        getNotificationCenter().addObserver(this, NotificationCenter.updateInterfaces);
        if (!getMessagesController().dialogsLoaded) {
            getMessagesController().loadDialogs(folderId, 0, 100, true);
        }
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        getNotificationCenter().removeObserver(this, NotificationCenter.dialogsNeedReload);
        getNotificationCenter().removeObserver(this, NotificationCenter.adLoaded);
        getNotificationCenter().removeObserver(this, NotificationCenter.recentDialogsDidLoad);
        getNotificationCenter().removeObserver(this, NotificationCenter.topicsDidLoad);
        getNotificationCenter().removeObserver(this, NotificationCenter.dialogFiltersUpdated);
        getNotificationCenter().removeObserver(this, NotificationCenter.updateInterfaces);
        super.onFragmentDestroy();
    }

    @Override
    public View createView(Context context) {
        boolean back = passcodeSelectMode || folderId != 0 || isForward;
        StandInScreen.setupActionBar(this, actionBar, passcodeSelectMode || isForward ? "Select chat" : folderId == 1 ? "Archived Chats" : albumsMode ? LocaleController.getString(R.string.music_albums_tab) : "Chats", back || albumsMode);
        if (!back && actionBar != null) {
            // The side menu's button.
            actionBar.setBackButtonImage(R.drawable.ic_ab_other);
            actionBar.getBackButton().setContentDescription("Menu");
            actionBar.setOnBackClickAction(() -> showDialog(new SideMenu(this)));
            // The list's search: its ads placement opens and closes with it.
            actionBar.createMenu().addItem(1, R.drawable.fork_ic_ab_search).setIsSearchField(true).setActionBarMenuItemSearchListener(new ActionBarMenuItem.ActionBarMenuItemSearchListener() {
                @Override
                public void onSearchExpand() {
                    AdsSearchHelper.onSearchOpened();
                }

                @Override
                public void onSearchCollapse() {
                    searchQuery = null;
                    AdsSearchHelper.onSearchClosed();
                    updateDialogs();
                }

                @Override
                public void onTextChanged(android.widget.EditText editText) {
                    // Only chat names are matched here, against the trimmed lower-cased text; the
                    // messenger core's search also finds messages and global results.
                    searchQuery = editText.getText().toString().trim().toLowerCase();
                    updateDialogs();
                }
            });
            // The archive toggle: the list fades out, the archive or the main list comes in with the folder chooser following.
            archiveToggle = new ArchiveToggleView(context, new ArchiveToggleView.Delegate() {
                @Override
                public void onToggle(boolean isArchiveSelected) {
                    foldersChooser.setArchiveSelected(isArchiveSelected);
                    if (isArchiveSelected != (folderId == 1)) {
                        showFolder(isArchiveSelected);
                    }
                }

                @Override
                public List<Animator> onAnimate(boolean isDisappear) {
                    return Collections.singletonList(ObjectAnimator.ofFloat(listView, View.ALPHA, isDisappear ? 0f : 1f));
                }
            });
            actionBar.createMenu().addView(archiveToggle, LayoutHelper.createLinear(48, LayoutHelper.MATCH_PARENT));
        }
        FrameLayout frame = new FrameLayout(context);
        frame.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        listView = new RecyclerView(context);
        listView.setLayoutManager(new LinearLayoutManager(context));
        listView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                if (viewType == VIEW_TYPE_AD) {
                    FrameLayout adRow = new FrameLayout(parent.getContext());
                    adRow.setLayoutParams(new RecyclerView.LayoutParams(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
                    return new RecyclerView.ViewHolder(adRow) {
                    };
                }
                DialogCell cell = new DialogCell(DialogsActivity.this, parent.getContext(), false, false);
                cell.setLayoutParams(new RecyclerView.LayoutParams(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
                cell.setForeground(Theme.getSelectorDrawable(false));
                cell.setOnClickListener(v -> openDialog(((DialogCell) v).getDialogId()));
                cell.setOnLongClickListener(v -> showDialogOptions(((DialogCell) v).getDialogId()));
                return new RecyclerView.ViewHolder(cell) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                int adPosition = adPosition();
                if (position == adPosition) {
                    // A holder that the helper marks rendered keeps its ad view; its marks go when the views are released or the ad closes.
                    if (!AdsChatsListHelper.INSTANCE.isAdRenderedForViewHolder(holder) || shownAd != AdsChatsListHelper.INSTANCE.getAdHolder()) {
                        bindAd((FrameLayout) holder.itemView);
                        AdsChatsListHelper.INSTANCE.markAdIsRenderedForViewHolder(holder);
                    }
                    return;
                }
                ((DialogCell) holder.itemView).setDialog(dialogs.get(adPosition >= 0 && position > adPosition ? position - 1 : position));
            }

            @Override
            public void onViewRecycled(RecyclerView.ViewHolder holder) {
                AdsChatsListHelper.INSTANCE.deMarkAdIsRenderedForViewHolder(holder);
            }

            @Override
            public int getItemViewType(int position) {
                return position == adPosition() ? VIEW_TYPE_AD : 0;
            }

            @Override
            public int getItemCount() {
                return dialogs.size() + (adPosition() >= 0 ? 1 : 0);
            }
        });
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        bannersLayout = new LinearLayout(context);
        bannersLayout.setOrientation(LinearLayout.VERTICAL);
        createHintCell(context);
        if (!back) {
            foldersChooser = new DialogsFoldersChooserView(context);
            foldersChooser.setArchiveSelectCallback(archive -> {
                showFolder(archive);
                if (archiveToggle != null && archiveToggle.isArchiveSelected() != archive) {
                    archiveToggle.setArchiveSelected(archive);
                }
            });
            content.addView(foldersChooser, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        }
        content.addView(bannersLayout, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        if (!back) {
            // The peers' stories: a tap opens the stories viewer.
            content.addView(StoryViewer.createStoriesRow(this, context), LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
            topicsScroll = new HorizontalScrollView(context);
            topicsScroll.setHorizontalScrollBarEnabled(false);
            topicsBar = new LinearLayout(context);
            topicsBar.setOrientation(LinearLayout.HORIZONTAL);
            topicsScroll.addView(topicsBar);
            content.addView(topicsScroll, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48));
            topicsManager().filterTopics();
            updateTopicsBar();
            sortingScroll = new HorizontalScrollView(context);
            sortingScroll.setHorizontalScrollBarEnabled(false);
            sortingBar = new LinearLayout(context);
            sortingBar.setOrientation(LinearLayout.HORIZONTAL);
            sortingScroll.addView(sortingBar);
            content.addView(sortingScroll, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48));
            updateSortingBar();
            recentScroll = new HorizontalScrollView(context);
            recentScroll.setHorizontalScrollBarEnabled(false);
            recentBar = new LinearLayout(context);
            recentBar.setOrientation(LinearLayout.HORIZONTAL);
            recentBar.setPadding(AndroidUtilities.dp(8), AndroidUtilities.dp(4), AndroidUtilities.dp(8), AndroidUtilities.dp(4));
            recentScroll.addView(recentBar);
            content.addView(recentScroll, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
            updateRecentDialogs();
        }
        content.addView(listView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 0, 1f));
        if (topicsScroll != null && topicsManager().getSettings().isBarAtBottom()) {
            // The topics bar under the list, where the topics settings put it.
            content.removeView(topicsScroll);
            content.addView(topicsScroll, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48));
        }
        frame.addView(content, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        if (!back) {
            // The tab's floating buttons, as its settings enable them.
            floatingButtons = new MultiFloatingActionButtonContainer(context, this::onFloatingButtonClick);
            frame.addView(floatingButtons, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.RIGHT | Gravity.BOTTOM, 0, 0, 16, 16));
            updateFloatingButtons();
        }
        fragmentView = frame;
        updateDialogs();
        return fragmentView;
    }

    private void createHintCell(Context context) {
        hintCell = new LinearLayout(context);
        hintCell.setOrientation(LinearLayout.HORIZONTAL);
        hintCell.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(10), AndroidUtilities.dp(8), AndroidUtilities.dp(10));
        hintCell.setBackground(Theme.getSelectorDrawable(true));
        hintCell.setVisibility(View.GONE);
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        hintTitle = new TextView(context);
        hintTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        hintTitle.setTypeface(AndroidUtilities.bold());
        hintTitle.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        hintText = new TextView(context);
        hintText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        hintText.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText2));
        texts.addView(hintTitle, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        texts.addView(hintText, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        hintCell.addView(texts, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1f));
        hintClose = new ImageView(context);
        hintClose.setImageResource(R.drawable.msg_close);
        hintClose.setContentDescription("Close");
        hintCell.addView(hintClose, LayoutHelper.createLinear(36, 36));
        bannersLayout.addView(hintCell, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
    }

    /** Puts a view over the list, under the hint cell. */
    protected void addBannerView(View view) {
        bannersLayout.addView(view, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
    }

    /** Shows the hint cell over the list: a tap on it runs onClick, its close button (if any) onClose. */
    public void showHint(CharSequence title, CharSequence text, boolean closable, Runnable onClick, Runnable onClose) {
        if (hintCell == null) {
            return;
        }
        hintTitle.setText(title);
        hintText.setText(text);
        hintCell.setOnClickListener(v -> onClick.run());
        hintClose.setVisibility(closable ? View.VISIBLE : View.GONE);
        hintClose.setOnClickListener(v -> onClose.run());
        hintCell.setVisibility(View.VISIBLE);
    }

    public void hideHint() {
        if (hintCell != null) {
            hintCell.setVisibility(View.GONE);
        }
    }

    /** The folder chooser's pick: the archive's dialogs, or the main list's. */
    private void showFolder(boolean archive) {
        if (archive) {
            AdsArchiveHelper.onArchiveOpened();
        } else if (folderId == 1) {
            AdsArchiveHelper.onArchiveClosed();
        }
        folderId = archive ? 1 : 0;
        if (archive && getMessagesController().getDialogs(1).isEmpty()) {
            getMessagesController().loadDialogs(1, 0, 100, true);
        }
        selectedSortingTab = null;
        updateSortingBar();
        updateDialogs();
        updateTopicsBar();
    }

    /** The sorting tabs, while sorting is on for this folder. Without the all chats tab the first kind is picked. */
    private void updateSortingBar() {
        if (sortingBar == null) {
            return;
        }
        sortingBar.removeAllViews();
        ForkController fork = ForkControllerExtKt.forkController(currentAccount);
        DialogsSortingSettings settings = fork.getDialogsSortingManager().getSettings();
        boolean archive = folderId == 1;
        List<DialogsSortingTabSettings> tabs = settings.isSettingsEnabled(archive) ? settings.getEnabledTabs(archive) : Collections.emptyList();
        boolean allChatsTab = fork.getAllDialogsTabManager().getSettings().isSettingsEnabled();
        if (tabs.isEmpty()) {
            selectedSortingTab = null;
        } else if (selectedSortingTab != null && !settings.isTabEnabled(selectedSortingTab) || selectedSortingTab == null && !allChatsTab) {
            selectedSortingTab = allChatsTab ? null : tabs.get(0).getTabType();
        }
        if (!tabs.isEmpty()) {
            if (allChatsTab) {
                SpannableString allChats = new SpannableString(LocaleController.getString(R.string.FilterAllChats));
                if (fork.getAllDialogsTabManager().getSettings().isIconEnabled()) {
                    // The page's icon in place of the tab's title.
                    allChats.setSpan(new ImageSpan(sortingBar.getContext(), R.drawable.fork_filter_icon_bubbles), 0, allChats.length(), 0);
                }
                addSortingTab(allChats, null);
            }
            for (DialogsSortingTabSettings tab : tabs) {
                addSortingTab(tab.getTabType().getTitle(), tab.getTabType());
            }
        }
        sortingScroll.setVisibility(tabs.isEmpty() ? View.GONE : View.VISIBLE);
        updateFloatingButtons();
    }

    private MultiFloatingActionButtonContainer floatingButtons;

    /** The buttons that the selected tab (all chats or a sorting tab) enables. */
    private void updateFloatingButtons() {
        if (floatingButtons == null) {
            return;
        }
        ForkController fork = ForkControllerExtKt.forkController(currentAccount);
        Set<FloatingActionButtonType> buttons = new LinkedHashSet<>();
        if (selectedSortingTab == null) {
            for (FloatingActionButtonSettings button : fork.getAllDialogsTabManager().getSettings().getButtons().values()) {
                if (button.isEnabled()) {
                    buttons.add(button.getButtonType());
                }
            }
        } else {
            for (DialogsSortingTabSettings tab : fork.getDialogsSortingManager().getSettings().getEnabledTabs(folderId == 1)) {
                if (tab.getTabType() == selectedSortingTab) {
                    buttons.addAll(tab.getEnabledButtons());
                }
            }
        }
        floatingButtons.setButtons(buttons);
        floatingButtons.show(true);
    }

    private void onFloatingButtonClick(FloatingActionButtonType type) {
        switch (type) {
            case MINI_APPS:
                presentFragment(MiniAppsRootFragment.Companion.newInstance());
                break;
            case TODO:
                LaunchActivity.instance.openToDoScreen();
                break;
            case MUSIC:
                LaunchActivity.instance.openMusicScreen();
                break;
            default:
                break;
        }
    }

    private void addSortingTab(CharSequence title, DialogsSortingTabType tabType) {
        TopicView tab = new TopicView(sortingBar.getContext(), null, 0, 16, false, true);
        tab.setTitle(title);
        tab.setSelectionProgress(tabType == selectedSortingTab ? 1f : 0f);
        tab.setOnClickListener(v -> {
            AdsChatsListHelper.setTabId(tabType == null ? 0 : tabType.ordinal() + 1);
            selectedSortingTab = tabType;
            updateSortingBar();
            updateDialogs();
        });
        sortingBar.addView(tab, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, 48));
    }

    /** Whether the dialog is of the selected sorting tab's kind. */
    private boolean inSortingTab(long dialogId) {
        if (selectedSortingTab == null) {
            return true;
        }
        DialogType type = DialogType.getDialogType(dialogId, getMessagesController());
        if (type == null) {
            return false;
        }
        switch (selectedSortingTab) {
            case USERS:
            case ARCHIVE_USERS:
                return type == DialogType.CHAT;
            case GROUPS:
            case ARCHIVE_GROUPS:
                return type == DialogType.GROUP || type == DialogType.TOPIC;
            case CHANNELS:
            case ARCHIVE_CHANNELS:
                return type == DialogType.CHANNEL;
            default:
                return type == DialogType.BOT;
        }
    }

    private TopicsManager topicsManager() {
        return ForkControllerExtKt.forkController(currentAccount).getTopicsManager();
    }

    /** The topics bar: shown while the bar is on and a topic holds chats of this folder. */
    private void updateTopicsBar() {
        if (topicsBar == null) {
            return;
        }
        topicsBar.removeAllViews();
        TopicsManager manager = topicsManager();
        boolean archive = folderId == 1;
        List<TopicSettings> topics = manager.getSettings().isBarEnabled() ? manager.getDialogsTopics(archive) : Collections.emptyList();
        if (!topics.isEmpty()) {
            long selected = manager.getSelectedTopicId(archive);
            addTopicTab(LocaleController.getString(R.string.FilterAllChats), -1L, selected == -1L);
            // The "no topic" entry (id -2: the chats that no topic holds) before the topics where the topics settings put it, else after them.
            boolean noTopicFirst = manager.getSettings().getShouldShowNoTopicAtFirst();
            if (noTopicFirst) {
                addTopicTab(LocaleController.getString(R.string.topic_none), NO_TOPIC, selected == NO_TOPIC);
            }
            for (TopicSettings topic : topics) {
                addTopicTab(topic.getName(), topic.getTopicId(), selected == topic.getTopicId());
            }
            if (!noTopicFirst) {
                addTopicTab(LocaleController.getString(R.string.topic_none), NO_TOPIC, selected == NO_TOPIC);
            }
        }
        topicsScroll.setVisibility(topics.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void addTopicTab(CharSequence title, long topicId, boolean selected) {
        TopicView tab = new TopicView(topicsBar.getContext(), null, 0, 16, false, true);
        tab.setTitle(title);
        tab.setSelectionProgress(selected ? 1f : 0f);
        tab.setOnClickListener(v -> {
            AdsChatsListHelper.setTabId((int) topicId);
            topicsManager().selectTopic(folderId == 1, topicId);
            updateTopicsBar();
        });
        topicsBar.addView(tab, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, 48));
    }

    /** Whether the selected topic, if any, holds the dialog. */
    private boolean inSelectedTopic(long dialogId) {
        TopicsManager manager = topicsManager();
        boolean archive = folderId == 1;
        if (topicsBar == null || !manager.hasSelectedTopic(archive)) {
            return true;
        }
        if (manager.getSelectedTopicId(archive) == NO_TOPIC) {
            return !manager.getSettings().isDialogPresentInAnyTopic(dialogId);
        }
        TopicFilteredDialogs filtered = manager.getFilteredDialogs(manager.getSelectedTopicId(archive));
        return filtered != null && (archive ? filtered.getArchivedDialogIds() : filtered.getMainDialogIds()).contains(dialogId);
    }

    private static RecentDialogType recentType(long dialogId, org.telegram.messenger.MessagesController controller) {
        DialogType type = DialogType.getDialogType(dialogId, controller);
        return DialogTypeMappingKt.mapToRecent(type);
    }

    /** A chat opened from the main list or the archive joins the recent chats, as the manager's switches allow. */
    private void rememberRecentDialog(long dialogId) {
        RecentDialogsManager manager = ForkControllerExtKt.recentDialogsManager(currentAccount);
        RecentDialogsSettings settings = manager.getSettings();
        RecentDialogType type = recentType(dialogId, getMessagesController());
        if (!settings.isSettingsEnabled() || type == null || !settings.isDialogTypeEnabled(type) || folderId == 1 && !settings.getShouldSaveArchivedDialogs()) {
            return;
        }
        manager.setSettings(settings.addOrUpdateUnpinnedDialog(dialogId).removeExcessUnpinnedDialogs(), false);
    }

    /** The recent chats bar: pinned first, then the newest; hidden chats and switched-off kinds left out. */
    private void updateRecentDialogs() {
        if (recentBar == null) {
            return;
        }
        recentBar.removeAllViews();
        RecentDialogsSettings settings = ForkControllerExtKt.recentDialogsManager(currentAccount).getSettings();
        if (settings.isSettingsEnabled()) {
            for (RecentDialogSettings recent : settings.getDialogsList()) {
                long dialogId = recent.getDialogId();
                RecentDialogType type = recentType(dialogId, getMessagesController());
                if (type == null || !settings.isDialogTypeEnabled(type) || ForkControllerExtKt.hiddenDialogsSettings(currentAccount).hasHiddenDialog(dialogId)) {
                    continue;
                }
                TextView item = new TextView(recentBar.getContext());
                item.setText(DialogObject.isUserDialog(dialogId) ? UserObject.getFirstName(getMessagesController().getUser(dialogId)) : getMessagesController().getChat(-dialogId).title);
                item.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                item.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
                item.setPadding(AndroidUtilities.dp(10), AndroidUtilities.dp(6), AndroidUtilities.dp(10), AndroidUtilities.dp(6));
                item.setBackground(Theme.getSelectorDrawable(true));
                item.setOnClickListener(v -> openDialog(dialogId));
                recentBar.addView(item, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT));
            }
        }
        recentScroll.setVisibility(recentBar.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    private void updateDialogs() {
        dialogs.clear();
        // The app's pinned chats head the main list, the account's own chat or one made for it.
        ArrayList<Long> pinned = new ArrayList<>();
        if (folderId == 0 && !passcodeSelectMode && !isForward) {
            for (long id : PinnedChatsHelper.getVisiblePinnedDialogIds()) {
                if (!PinnedChatsHelper.isDeletionRunning(id) && listed(id)) {
                    TLRPC.Dialog dialog = getMessagesController().getDialog(id);
                    if (dialog == null) {
                        dialog = new TLRPC.TL_dialog();
                        dialog.id = id;
                    }
                    pinned.add(id);
                    dialogs.add(dialog);
                }
            }
        }
        ArrayList<TLRPC.Dialog> list = getMessagesController().getDialogs(folderId);
        if (list != null) {
            for (TLRPC.Dialog dialog : list) {
                if (!pinned.contains(dialog.id) && listed(dialog.id)) {
                    dialogs.add(dialog);
                }
            }
        }
        updateAd();
        if (listView != null && listView.getAdapter() != null) {
            listView.getAdapter().notifyDataSetChanged();
        }
    }

    /** Whether the list shows the dialog: not hidden, in the selected topic and sorting tab, and its name holding the search's text. */
    private boolean listed(long dialogId) {
        if (ForkControllerExtKt.hiddenDialogsSettings(currentAccount).hasHiddenDialog(dialogId) || !inSelectedTopic(dialogId) || !inSortingTab(dialogId)) {
            return false;
        }
        if (albumsMode && !ForkControllerExtKt.forkController(currentAccount).getAlbumsManager().getSettings().hasAlbum(dialogId)) {
            return false;
        }
        if (searchQuery == null || searchQuery.isEmpty()) {
            return true;
        }
        String name = DialogCell.dialogName(getMessagesController(), dialogId);
        return name.toLowerCase().contains(searchQuery);
    }

    /** The chat's long-press options: archive or unarchive, pin or unpin, hide, and for a channel add to or remove from the albums. */
    private boolean showDialogOptions(long dialogId) {
        if (passcodeSelectMode || isForward || getParentActivity() == null) {
            return false;
        }
        TLRPC.Dialog dialog = getMessagesController().getDialog(dialogId);
        boolean archived = dialog != null && dialog.folder_id == 1;
        boolean promoted = PinnedChatsHelper.isPinned(dialogId);
        boolean pinned = promoted || dialog != null && dialog.pinned;
        CharSequence[] items = {
                LocaleController.getString(archived ? R.string.Unarchive : R.string.Archive),
                LocaleController.getString(pinned ? R.string.UnpinFromTop : R.string.PinToTop),
                LocaleController.getString(R.string.Hide),
                LocaleController.getString(albums().hasAlbum(dialogId) ? R.string.RemoveFromAlbums : R.string.AddToAlbums)};
        if (!ChatObject.isChannelAndNotMegaGroup(getMessagesController().getChat(-dialogId))) {
            items = java.util.Arrays.copyOf(items, 3);
        }
        showDialog(new AlertDialog.Builder(getParentActivity()).setItems(items, (d, which) -> {
            if (which == 0) {
                getMessagesController().moveDialogToFolder(dialogId, archived ? DialogsFolder.MAIN : DialogsFolder.ARCHIVE);
            } else if (which == 1 && promoted) {
                PinnedChatsHelper.dismiss(dialogId);
            } else if (which == 1) {
                getMessagesController().pinDialog(dialogId, !pinned);
            } else if (which == 3) {
                ForkControllerExtKt.forkController(currentAccount).getAlbumsManager().setSettings(albums().toggleAlbum(dialogId), false);
                updateDialogs();
            } else {
                ForkController fork = ForkControllerExtKt.forkController(currentAccount);
                fork.getHiddenDialogsManager().setSettings(ForkControllerExtKt.hiddenDialogsSettings(currentAccount).addDialog(dialogId), false);
                updateDialogs();
            }
        }).create());
        return true;
    }

    private AlbumsSettings albums() {
        return ForkControllerExtKt.forkController(currentAccount).getAlbumsManager().getSettings();
    }

    /** The ad's row, or -1 while the list shows no ad. */
    private int adPosition() {
        if (passcodeSelectMode || isForward || folderId != 0 || AdsChatsListHelper.INSTANCE.getAdHolder() == null) {
            return -1;
        }
        return Math.min(Math.max(AdsChatsListHelper.INSTANCE.getCurrentAdPosition(), 0), dialogs.size());
    }

    /** Takes a loaded ad for the list when it has none, at the row the helper picks. */
    private void updateAd() {
        if (passcodeSelectMode || isForward || folderId != 0 || AdsChatsListHelper.INSTANCE.isAdClosed() || !AdsManager.isAdChatsListEnabled()) {
            return;
        }
        if (listView != null && listView.getHeight() > 0) {
            // The chats that fit on the screen: the ad's interval.
            AdsChatsListHelper.setVisibleChatsCount(AdsChatsListHelper.calculateAvailableItemsHeight(listView, AndroidUtilities.displaySize.y) / AndroidUtilities.dp(72));
        }
        if (AdsChatsListHelper.INSTANCE.getAdHolder() == null) {
            AdsChatsListHelper.INSTANCE.consumeAd(AdsChatsListHelper.INSTANCE.getAdPosition(dialogs.size()));
        }
    }

    private void bindAd(FrameLayout row) {
        AdHolder ad = AdsChatsListHelper.INSTANCE.getAdHolder();
        if (ad == null) {
            return;
        }
        if (adWrapper == null || shownAd != ad) {
            AdDialogCell cell = new AdDialogCell(AdPlacement.CHATS_LIST, this, row.getContext());
            adWrapper = new AdDialogWrapperView(row.getContext(), cell.createAdViewHolder(ad), cell, AdPlacement.CHATS_LIST, this, new AdDialogWrapperView.AdDialogDelegate() {
                @Override
                public boolean isPossibleToClickAd() {
                    return false;
                }

                @Override
                public void onShowAdPopupMenu(AdDialogWrapperView view) {
                }

                @Override
                public void onHideAdPopupMenu() {
                }
            });
            AdsManager.renderAd(AdPlacement.CHATS_LIST, ad, cell.getContainer(), null);
            cell.fixViewIfNeeded(ad);
            shownAd = ad;
        }
        if (adWrapper.getParent() != row) {
            if (adWrapper.getParent() != null) {
                ((ViewGroup) adWrapper.getParent()).removeView(adWrapper);
            }
            row.removeAllViews();
            row.addView(adWrapper, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AdsChatsListHelper.onChatsOpened();
        // The ad held while a chat was open may change again once the list has settled.
        int swapHold = AdsChatsListHelper.onListResumed();
        if (swapHold != -1) {
            AndroidUtilities.runOnUIThread(() -> AdsChatsListHelper.releaseAdSwapHold(swapHold), 1000);
        }
        AdsPlacementVisibility.onChatsListOpened();
        AdsManager.loadAd(AdPlacement.CHATS_LIST);
        updateDialogs();
        updateFloatingButtons();
    }

    @Override
    public void onPause() {
        super.onPause();
        AdsChatsListHelper.onChatsClosed();
        AdsPlacementVisibility.onChatsListClosed();
    }

    private void openDialog(long dialogId) {
        if (!passcodeSelectMode && !isForward) {
            // A pinned chat that the account doesn't have opens as its pin says (join, start, open).
            if (!getMessagesController().hasDialog(dialogId) && PinnedChatsHelper.isPinned(dialogId)) {
                PinnedChatsHelper.performClick(dialogId, this);
                return;
            }
            rememberRecentDialog(dialogId);
            // The list's ad stays as it is while the chat is open.
            AdsChatsListHelper.holdAdSwap();
        }
        Bundle args = new Bundle();
        if (DialogObject.isUserDialog(dialogId)) {
            args.putLong("user_id", dialogId);
        } else {
            args.putLong("chat_id", -dialogId);
        }
        if (passcodeSelectMode) {
            // The chosen chat's passcode page: a new passcode is set there, an existing one asked for.
            presentFragment(new com.dalsaLix.fork.ui.fragment.ForkPasscodeFragment(null, com.dalsaLix.fork.enums.PasscodeSectionType.DIALOG, dialogId));
            return;
        }
        // The picked chat is opened here with the forward panel; in select mode the messenger
        // core's list hands picked chats to its delegate instead.
        if (isForward && forwardingMessages != null) {
            ChatActivity chat = new ChatActivity(args);
            if (presentFragment(chat, true)) {
                chat.showFieldPanelForForward(true, forwardingMessages);
            }
            return;
        }
        if (com.dalsaLix.fork.extensions.ForkControllerExtKt.forkController(currentAccount).getPasscodesManager().getSettings().hasDialogPasscode(dialogId)) {
            presentFragment(new com.dalsaLix.fork.ui.fragment.ForkPasscodeFragment(new ChatActivity(args), com.dalsaLix.fork.enums.PasscodeSectionType.DIALOG, dialogId));
            return;
        }
        // Every chat opens a ChatActivity; the messenger core's list opens a forum chat's topics
        // list first.
        presentFragment(new ChatActivity(args));
    }

    /** Whether the top of the list, where the fork's banners show, is on screen. */
    public boolean isForkBannerOnScreen() {
        return listView != null && listView.isShown() && !listView.canScrollVertically(-1);
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id == NotificationCenter.dialogsNeedReload || id == NotificationCenter.adLoaded) {
            if (id == NotificationCenter.dialogsNeedReload && topicsBar != null) {
                topicsManager().filterTopics();
            }
            updateDialogs();
        } else if (id == NotificationCenter.recentDialogsDidLoad) {
            updateRecentDialogs();
        } else if (id == NotificationCenter.dialogFiltersUpdated) {
            updateSortingBar();
            updateDialogs();
        } else if (id == NotificationCenter.topicsDidLoad) {
            updateTopicsBar();
            updateDialogs();
        } else if (id == NotificationCenter.updateInterfaces && ((int) args[0] & MessagesController.UPDATE_MASK_EMOJI_STATUS) != 0) {
            // the users' emoji statuses (the Telegram premium page): the rows are bound anew
            if (listView != null && listView.getAdapter() != null) {
                listView.getAdapter().notifyDataSetChanged();
            }
        }
    }
}
