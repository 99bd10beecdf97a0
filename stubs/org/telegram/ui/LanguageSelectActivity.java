// Stand-in for the messenger core's LanguageSelectActivity: the screen for the app's language. It lists the languages
// that the app's strings come in (LocaleController's list), then the app's translation languages from the backend;
// a tap makes one the app's language, and the page shows in it (see README).
package org.telegram.ui;

import android.content.Context;
import android.view.View;

import com.dalsaLix.storage.domain.interactor.translate.TranslationInteractor;
import com.dalsaLix.storage.domain.model.Result;
import com.dalsaLix.storage.domain.model.translation.TranslationLanguage;

import org.koin.java.KoinJavaComponent;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Cells.RadioColorCell;
import org.telegram.ui.Components.LayoutHelper;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

/**
 * Unlike the messenger's language screen, which also has a search field and translation settings,
 * this stub shows a plain column of radio rows with no search, rebuilding the whole column after
 * each change.
 */
public class LanguageSelectActivity extends BaseFragment {

    private final ArrayList<LocaleController.LocaleInfo> languages = new ArrayList<>(LocaleController.getInstance().languages);
    private StandInScreen.Page page;
    private Disposable translationLanguages;

    public LanguageSelectActivity() {
    }

    @Override
    public View createView(Context context) {
        page = new StandInScreen.Page(context);
        fragmentView = page.root;
        fill();
        translationLanguages = KoinJavaComponent.<TranslationInteractor>get(TranslationInteractor.class).getTranslationLanguages()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    if (result instanceof Result.Success) {
                        for (TranslationLanguage language : ((Result.Success<List<TranslationLanguage>>) result).getData()) {
                            add(LocaleController.LocaleInfo.of(language.getCode()));
                        }
                        fill();
                    }
                }, error -> { });
        return fragmentView;
    }

    private void add(LocaleController.LocaleInfo language) {
        for (LocaleController.LocaleInfo listed : languages) {
            if (listed.shortName.equals(language.shortName)) {
                return;
            }
        }
        languages.add(language);
    }

    // The title and the rows in the app's language, the current one checked.
    private void fill() {
        StandInScreen.setupActionBar(this, actionBar, LocaleController.getString(R.string.Language), true);
        page.column.removeAllViews();
        String current = LocaleController.getInstance().currentLocaleInfo.shortName;
        for (LocaleController.LocaleInfo language : languages) {
            RadioColorCell row = new RadioColorCell(page.column.getContext());
            row.setTextAndValue(language.name, language.shortName.equals(current));
            row.setOnClickListener(v -> {
                LocaleController.getInstance().applyLanguage(language);
                fill();
            });
            page.column.addView(row, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        }
    }

    @Override
    public void onFragmentDestroy() {
        if (translationLanguages != null) {
            translationLanguages.dispose();
        }
        super.onFragmentDestroy();
    }
}
