package com.dalsaLix.ui.base.mvp;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.dalsaLix.ui.base.mvp.base.BaseView;
import com.dalsaLix.ui.base.mvp.base.MvpBaseDelegate;

import org.koin.core.Koin;
import org.koin.core.component.KoinComponent;
import org.koin.java.KoinJavaComponent;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.BulletinFactory;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import moxy.MvpDelegate;
import moxy.MvpDelegateHolder;

/**
 * Screen with presenters. Its presenters are created with the fragment, get this screen as their
 * view while it is resumed, and are destroyed with the fragment; {@link #onViewReady()} runs once
 * the view from {@link #onCreateView(Context)} is built. It also hands its pages the fork settings
 * of the fragment's account.
 */
public abstract class MvpFragment extends BaseFragment implements MvpDelegateHolder, KoinComponent, BaseView {

    private final MvpBaseDelegate mvpBaseDelegate = new MvpBaseDelegate(this);
    private final CompositeDisposable disposables = new CompositeDisposable();
    private boolean isMvpCreated;

    public MvpFragment() {
        super();
    }

    public MvpFragment(Bundle args) {
        super(args);
    }

    public MvpBaseDelegate getMvpBaseDelegate() {
        return mvpBaseDelegate;
    }

    @Override
    public MvpDelegate<?> getMvpDelegate() {
        return mvpBaseDelegate.getMvpDelegate();
    }

    public abstract View onCreateView(Context context);

    public void onViewCreated() {
    }

    public void onViewReady() {
    }

    public void onDestroyView() {
        getMvpDelegate().onDetach();
        getMvpDelegate().onDestroyView();
        mvpBaseDelegate.getResettableLazyManager().reset();
    }

    private void createPresenters() {
        if (!isMvpCreated) {
            isMvpCreated = true;
            getMvpDelegate().onCreate(arguments);
        }
    }

    @Override
    public boolean onFragmentCreate() {
        createPresenters();
        return super.onFragmentCreate();
    }

    @Override
    public View createView(Context context) {
        createPresenters();
        if (fragmentView != null) {
            onDestroyView();
        }
        fragmentView = onCreateView(context);
        onViewCreated();
        onViewReady();
        return fragmentView;
    }

    /**
     * The presenters' view is this screen while it is shown: commands sent while it is paused are
     * kept and reach it when it resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        getMvpDelegate().onAttach();
    }

    @Override
    public void onPause() {
        getMvpDelegate().onDetach();
        super.onPause();
    }

    @Override
    public void onFragmentDestroy() {
        mvpBaseDelegate.showLoadingDialog(false, false, null);
        onDestroyView();
        getMvpDelegate().onDestroy();
        disposables.dispose();
        super.onFragmentDestroy();
    }

    public void autoDispose(Disposable disposable) {
        disposables.add(disposable);
    }

    @Override
    public void showToast(String text) {
        mvpBaseDelegate.showToast(text);
    }

    @Override
    public void showErrorBulletin(String message) {
        if (!TextUtils.isEmpty(message)) {
            BulletinFactory.of(this).createForkErrorBulletin(AndroidUtilities.replaceTags(message)).show();
        }
    }

    @Override
    public void showInfoBulletin(String message) {
        if (!TextUtils.isEmpty(message)) {
            BulletinFactory.of(this).createSimpleBulletin(R.raw.info, message).show();
        }
    }

    @Override
    public void showLoadingDialog(boolean show, boolean cancellable, Disposable disposable) {
        mvpBaseDelegate.showLoadingDialog(show, cancellable, disposable);
    }

    @Override
    public void finishScreen() {
        finishFragment();
    }

    /** The app's Koin, which the Kotlin screens' inject() reads (a Java class gets no interface default). */
    @Override
    public Koin getKoin() {
        return KoinJavaComponent.getKoin();
    }
}
