package com.dalsaLix.ui.premium.subscription;

import java.util.ArrayList;
import java.util.List;

import moxy.MvpPresenter;
import moxy.PresenterBinder;
import moxy.presenter.PresenterField;

/**
 * Moxy's binder of {@link ForkPremiumFragment}'s presenter field, in the form that Moxy's
 * annotation processor writes: the field is filled from the fragment's
 * {@code @ProvidePresenter} method.
 */
public class ForkPremiumFragment$$PresentersBinder extends PresenterBinder<ForkPremiumFragment> {

    @Override
    public List<PresenterField<? super ForkPremiumFragment>> getPresenterFields() {
        List<PresenterField<? super ForkPremiumFragment>> presenters = new ArrayList<>(1);
        presenters.add(new PresenterFieldBinder());
        return presenters;
    }

    public class PresenterFieldBinder extends PresenterField<ForkPremiumFragment> {
        public PresenterFieldBinder() {
            super("presenter", null, PremiumSubscriptionPresenter.class);
        }

        @Override
        public void bind(ForkPremiumFragment target, MvpPresenter presenter) {
            target.presenter = (PremiumSubscriptionPresenter) presenter;
        }

        @Override
        public MvpPresenter<?> providePresenter(ForkPremiumFragment delegated) {
            return delegated.providePresenter();
        }
    }
}
