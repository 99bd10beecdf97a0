package com.dalsaLix.billing;

import android.app.Activity;

import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.dalsaLix.billing.domain.model.BillingFlowResult;
import com.dalsaLix.billing.domain.model.PurchaseData;

import java.util.List;

import io.reactivex.Observable;
import io.reactivex.Single;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * The app store's billing: product details, purchase flows and the purchases the store reports.
 * Declared in Java so that its getters also read as properties.
 */
public interface AppBillingClient {
    Single<BillingFlowResult> launchBillingFlow(@Nullable Activity activity, PurchaseData purchaseData);

    void queryProductDetails(List<String> productIds, String productType, Function2<BillingResult, List<ProductDetails>, Unit> onResult);

    boolean isReady();

    Observable<Boolean> observeReady();

    Observable<List<String>> checkPurchasedSubscriptions();

    Single<List<Purchase>> getActiveSubscriptionPurchases();

    /** Purchases that the store reports and the backend has not confirmed yet, by product type. */
    Observable<Pair<String, List<Purchase>>> getUnacknowledgedPurchases();

    void onCreate();

    void onDestroy();
}
