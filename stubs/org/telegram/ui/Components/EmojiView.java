// Stand-in for the messenger core's EmojiView: the input's emoji panel, here only its GIF and clip tabs, which the app's
// EmojiViewPresenter fills from the GIF service (trending, search, recent, categories, an ad), and a plain stickers tab (the stickers of
// stickers.json beside gifs.json), telling its delegate what is picked (see README).
package org.telegram.ui.Components;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalsaLix.fork.enums.KlipyCategoryType;
import com.dalsaLix.fork.ui.view.KlipyAdView;
import com.dalsaLix.storage.domain.model.klipy.IKlipyMeme;
import com.dalsaLix.storage.domain.model.klipy.KlipyAd;
import com.dalsaLix.ui.klipy.EmojiViewPresenter;
import com.dalsaLix.utils.helper.KlipyHelper;

import org.koin.java.KoinJavaComponent;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.Theme;

public class EmojiView extends LinearLayout implements com.dalsaLix.ui.klipy.EmojiView {

    public interface EmojiViewDelegate {
        /** A GIF or clip was picked; the delegate sends it. */
        void onGifSelected(IKlipyMeme meme, boolean clip);

        /** A sticker (its emoji, its file's link, whether it is premium) was picked; the delegate sends it. */
        void onStickerSelected(String emoji, String file, boolean premium);
    }

    private final EmojiViewPresenter presenter = KoinJavaComponent.get(EmojiViewPresenter.class);
    private final EmojiViewDelegate delegate;
    private final LinearLayout tabs;
    public final EditText searchField;
    private final LinearLayout results;
    private boolean clips;
    private boolean stickers;

    public EmojiView(Context context, EmojiViewDelegate delegate) {
        super(context);
        this.delegate = delegate;
        setOrientation(VERTICAL);
        setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        presenter.attachView(this);

        tabs = new LinearLayout(context);
        if (KlipyHelper.isGifsEnabled()) {
            addTab("GIFs", false);
        }
        addTab("Clips", true);
        addTab("Stickers", false);
        addView(tabs, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 40));
        clips = !KlipyHelper.isGifsEnabled();

        searchField = new EditText(context);
        searchField.setSingleLine(true);
        searchField.setHint("Search");
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                load();
            }
        });
        addView(searchField, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 44, 8, 0, 8, 0));

        ScrollView scroll = new ScrollView(context);
        results = new LinearLayout(context);
        results.setOrientation(VERTICAL);
        scroll.addView(results);
        addView(scroll, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 240));
        load();
    }

    private void addTab(String title, boolean clipsTab) {
        TextView tab = new TextView(getContext());
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        tab.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        tab.setOnClickListener(v -> {
            clips = clipsTab;
            stickers = "Stickers".equals(title);
            searchField.setText("");
            load();
        });
        tabs.addView(tab, LayoutHelper.createLinear(0, LayoutHelper.MATCH_PARENT, 1f));
    }

    public boolean isClipsTab() {
        return clips;
    }

    /** With an empty field the recent ones and the trending page show (and the ad on top); else what the search finds. */
    private void load() {
        results.removeAllViews();
        String query = searchField.getText().toString().trim();
        final boolean forClips = clips;
        if (stickers) {
            showStickers();
        } else if (query.isEmpty()) {
            presenter.loadKlipyAd(1, null, null, null, null, page -> {
                if (page instanceof TLRPC.TL_klipyAd && ((TLRPC.TL_klipyAd) page).ad instanceof KlipyAd) {
                    KlipyAdView adView = new KlipyAdView(getContext());
                    adView.setAd((KlipyAd) ((TLRPC.TL_klipyAd) page).ad);
                    results.addView(adView, 0, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
                }
            });
            if (forClips) {
                presenter.loadKlipyRecentClips(1, null, null, null, null, null, page -> show(page, true, true));
                presenter.loadKlipyTrendingClips(1, null, null, null, null, null, page -> show(page, true, false));
            } else {
                addCategories();
                presenter.loadKlipyRecentGifs(1, null, null, null, null, null, page -> show(page, false, true));
                presenter.loadKlipyTrendingGifs(1, null, null, null, null, null, page -> show(page, false, false));
            }
        } else if (forClips) {
            presenter.searchKlipyClips(query, 1, null, null, null, null, null, page -> showFound(page, query, true));
        } else {
            presenter.searchKlipyGifs(query, 1, null, null, null, null, null, page -> showFound(page, query, false));
        }
    }

    /** The GIF tab's categories (KlipyCategoryType) over the GIFs: a tap shows the service's GIFs of its keyword. */
    private void addCategories() {
        LinearLayout row = new LinearLayout(getContext());
        for (KlipyCategoryType category : KlipyCategoryType.values()) {
            TextView chip = new TextView(getContext());
            chip.setText(category.getTitle());
            chip.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText));
            chip.setGravity(Gravity.CENTER);
            chip.setPadding(AndroidUtilitiesDp(10), 0, AndroidUtilitiesDp(10), 0);
            chip.setOnClickListener(v -> {
                results.removeAllViews();
                presenter.getKlipyGifsByKeyword(category.getTitle(), 1, null, null, null, null, null, page -> show(page, false, false));
            });
            row.addView(chip, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, 40));
        }
        HorizontalScrollView scroll = new HorizontalScrollView(getContext());
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.addView(row);
        results.addView(scroll, 0, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 40));
    }

    private void showFound(Object page, String query, boolean forClips) {
        if (!query.equals(searchField.getText().toString().trim()) || forClips != clips) {
            return;
        }
        results.removeAllViews();
        if (!(page instanceof TLRPC.TL_klipyMemesPage) || ((TLRPC.TL_klipyMemesPage) page).results.isEmpty()) {
            TextView empty = new TextView(getContext());
            empty.setText(forClips ? "No clips found" : "No GIFs found");
            empty.setGravity(Gravity.CENTER);
            results.addView(empty, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48));
            return;
        }
        show(page, forClips, false);
    }

    private void show(Object page, boolean forClips, boolean recent) {
        if (!(page instanceof TLRPC.TL_klipyMemesPage) || forClips != clips) {
            return;
        }
        int index = recent ? 0 : results.getChildCount();
        for (TLRPC.TL_klipyMeme item : ((TLRPC.TL_klipyMemesPage) page).results) {
            if (!(item.meme instanceof IKlipyMeme) || item.meme instanceof KlipyAd) {
                continue;
            }
            IKlipyMeme meme = (IKlipyMeme) item.meme;
            TextView row = new TextView(getContext());
            row.setText(recent ? "Recent: " + meme.getMemeName() : meme.getMemeName());
            row.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            row.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(AndroidUtilitiesDp(12), 0, AndroidUtilitiesDp(12), 0);
            row.setOnClickListener(v -> delegate.onGifSelected(meme, forClips));
            row.setOnLongClickListener(v -> {
                showOptions(meme, forClips, recent, row);
                return true;
            });
            results.addView(row, index++, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 44));
            if (forClips) {
                presenter.onKlipyClipViewed(meme.getMemeId());
            } else {
                presenter.onKlipyGifViewed(meme.getMemeId());
            }
        }
    }

    /** The stickers of the data file, each a row of its emoji and title. */
    private void showStickers() {
        try (java.io.InputStream in = EmojiView.class.getResourceAsStream("/server/stickers.json")) {
            org.json.JSONArray list = new org.json.JSONArray(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
            for (int i = 0; i < list.length(); i++) {
                org.json.JSONObject sticker = list.getJSONObject(i);
                TextView row = new TextView(getContext());
                row.setText(sticker.getString("emoji") + " " + sticker.getString("title"));
                row.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                row.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(AndroidUtilitiesDp(12), 0, AndroidUtilitiesDp(12), 0);
                row.setOnClickListener(v -> delegate.onStickerSelected(sticker.optString("emoji"), sticker.optString("file"), sticker.optBoolean("premium")));
                results.addView(row, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 44));
            }
        } catch (java.io.IOException | org.json.JSONException e) {
            org.telegram.messenger.FileLog.e(e);
        }
    }

    // A long press: report it, or take it off the recent ones.
    private void showOptions(IKlipyMeme meme, boolean forClips, boolean recent, View row) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(meme.getMemeName());
        CharSequence[] items = recent ? new CharSequence[]{"Report", "Remove from recent"} : new CharSequence[]{"Report"};
        builder.setItems(items, (dialog, which) -> {
            if (which == 0) {
                if (forClips) {
                    presenter.sendKlipyClipReport(meme.getMemeId(), "inappropriate");
                } else {
                    presenter.sendKlipyGifReport(meme.getMemeId(), "inappropriate");
                }
            } else if (forClips) {
                presenter.removeRecentKlipyClip(meme.getMemeId(), done -> results.removeView(row));
            } else {
                presenter.removeRecentKlipyGif(meme.getMemeId(), done -> results.removeView(row));
            }
        });
        builder.show();
    }

    private int AndroidUtilitiesDp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /** Tells the GIF service that the GIF or clip was sent. */
    public void onSent(IKlipyMeme meme, boolean clip) {
        if (clip) {
            presenter.onKlipyClipSent(meme.getMemeId());
        } else {
            presenter.onKlipyGifSent(meme.getMemeId());
        }
    }

    public void onDestroy() {
        presenter.detachView(this);
        presenter.onDestroy();
    }

    @Override
    public void showToast(String text) {
        android.widget.Toast.makeText(getContext(), text, android.widget.Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showErrorBulletin(String message) {
        showToast(message);
    }

    @Override
    public void showLoadingDialog(boolean show, boolean cancellable, io.reactivex.disposables.Disposable disposable) {
    }
}
