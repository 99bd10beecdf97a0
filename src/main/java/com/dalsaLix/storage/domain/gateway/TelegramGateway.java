/*
 * Declares, as a Java interface, what the storage code asks of the messenger app: account, device
 * and language facts, preferences, time and randomness, peer-id mapping, bot-user serialization
 * and mini-app streams. The NonNull and Nullable annotations decide how Kotlin callers see each
 * type. Methods marked Nullable come through as nullable types that Kotlin callers must check.
 */
package com.dalsaLix.storage.domain.gateway;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dalsaLix.storage.data.network.model.request.sync.common.PeerIdRequest;
import com.dalsaLix.storage.domain.model.chat.TelegramMiniAppInfo;

import java.io.File;
import java.security.SecureRandom;
import java.util.List;

import io.reactivex.Completable;
import io.reactivex.Observable;

/**
 * What the storage layer reads from the messenger core: the signed-in account, device, language,
 * network state and mini apps. Declared in Java so that its getters read both as calls and as
 * properties.
 */
public interface TelegramGateway {
    /**
     * Counterpart of serializeBotUser; the result is nullable, so Kotlin sees it as Any?.
     */
    @Nullable
    Object deserializeBotUser(@NonNull byte[] user);

    @NonNull
    String getAppVersionName();

    @NonNull
    String getCurrentLanguage();

    @NonNull
    String getCurrentLanguageTag();

    int getSelectedAccountIndex();

    long getSelectedAccountId();

    boolean isTelegramPremium();

    boolean isDarkThemeEnabled();

    boolean isNetworkOnline();

    boolean isConnectedToTelegram();

    @NonNull
    String getDeviceId();

    @NonNull
    String getExtendedDeviceId();

    @NonNull
    File getCacheDirectory();

    @NonNull
    SecureRandom getRandom();

    /**
     * Whole seconds in an int, not milliseconds.
     */
    int getCurrentTimeSeconds();

    @NonNull
    SharedPreferences getTelegramAppPreferences();

    int getActivatedAccountsCount();

    void setAppVersionRequiredUpdate(@NonNull String value);

    @Nullable
    String getCurrentAccountCountryIsoCode();

    @Nullable
    String getCurrentAccountPhoneCountry();

    /**
     * Nullable: callers must handle a peer id that has no API form.
     */
    @Nullable
    PeerIdRequest mapToApiPeerId(long peerId);

    @NonNull
    Observable<TelegramMiniAppInfo> getBotInfo(@NonNull String username);

    @NonNull
    byte[] serializeBotUser(@NonNull Object user);

    /**
     * Emits lists, so one emission carries the whole set of recent mini apps.
     */
    @NonNull
    Observable<List<TelegramMiniAppInfo>> getRecentMiniApps();

    @NonNull
    Completable removeWebApp(long invokeSource);
}
