package com.dalsaLix.ui.base.mvp;

import android.os.Bundle;

/**
 * {@link MvpFragment} for screens written in Java, whose presenters are fields marked with
 * {@code @InjectPresenter} and built by their {@code @ProvidePresenter} method.
 */
public abstract class JavaMvpFragment extends MvpFragment {

    public JavaMvpFragment() {
        super();
    }

    public JavaMvpFragment(Bundle args) {
        super(args);
    }
}
