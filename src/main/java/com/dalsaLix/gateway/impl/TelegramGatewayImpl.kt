/*
 * Adapts Telegram client state, the Android context and a lazily resolved API object to the
 * TelegramGateway interface that mini-app code calls. Most methods are one-line reads from
 * Telegram singletons or per-account helpers. Bot users cross the interface only as Any or byte
 * arrays: they are written and read with SerializedData as TLRPC.User objects, and deserialized
 * users are offered to the API cache. Each network method casts telegramApi.value to TelegramApi
 * at the point of use. Country ISO codes are cached per account and recomputed when that account's
 * phone changes.
 */
package com.dalsaLix.gateway.impl

import android.content.Context
import android.content.SharedPreferences

import com.dalsaLix.fork.extensions.connectionsManager
import com.dalsaLix.fork.extensions.getStaticCurrentAccount
import com.dalsaLix.fork.extensions.messagesController
import com.dalsaLix.fork.extensions.otherManager
import com.dalsaLix.fork.extensions.userConfig
import com.dalsaLix.manager.TelegramApi
import com.dalsaLix.storage.data.network.model.request.sync.common.PeerIdRequest
import com.dalsaLix.storage.domain.gateway.TelegramGateway
import com.dalsaLix.storage.domain.model.chat.TelegramMiniAppInfo
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.utils.common.CountryHelper
import com.dalsaLix.utils.extentions.common.getAndroidDeviceId
import com.dalsaLix.utils.helper.DeviceHelper
import com.dalsaLix.utils.helper.LanguageTagHelper

import io.reactivex.Completable
import io.reactivex.Observable

import java.io.File
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

import kotlin.math.abs

import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.ApplicationLoader
import org.telegram.messenger.BuildVars
import org.telegram.messenger.ChatObject
import org.telegram.messenger.DialogObject
import org.telegram.messenger.LocaleController
import org.telegram.messenger.MessagesController
import org.telegram.messenger.UserConfig
import org.telegram.messenger.Utilities
import org.telegram.tgnet.SerializedData
import org.telegram.tgnet.TLRPC
import org.telegram.ui.ActionBar.Theme

import timber.log.Timber

class TelegramGatewayImpl(
    private val context: Context,
    private val telegramApi: Lazy<Any>,
) : TelegramGateway {

    /**
     * Stores the phone the ISO code was computed from, so the entry can be checked against the
     * current phone. A null ISO result is cached too, so a phone with no resolvable country is not
     * looked up again.
     */
    private data class CountryCodeCacheEntry(
        val phone: String,
        val countryIsoCode: String?,
    )

    /**
     * Keyed by clientUserId, and the concurrent map lets callers on any thread share it without
     * locking. Entries are only ever overwritten, never removed.
     */
    private val countryCodeCache = ConcurrentHashMap<Long, CountryCodeCacheEntry>()

    override fun deserializeBotUser(user: ByteArray): Any? {
        return try {
            val serializedData = SerializedData(user)
            // The first int32 in the buffer is the constructor id. Passing exception true makes
            // bad data throw, and so does a failed cast of telegramApi; both end in the catch and
            // return null.
            TLRPC.User.TLdeserialize(
                /* stream = */ serializedData,
                /* constructor = */ serializedData.readInt32(true),
                /* exception = */ true
            ).also { createdUser ->
                (telegramApi.value as TelegramApi).putUserInCacheIfNeeded(
                    user = createdUser
                )
            }
        } catch (e: Throwable) {
            if (StorageGateway.isLogsEnabled()) {
                Timber.e(
                    e,
                    "MiniApps failed to deserialize user | user: $user",
                )
            }
            null
        }
    }

    override fun getAppVersionName(): String {
        return BuildVars.BUILD_VERSION_STRING
    }

    override fun getCurrentLanguage(): String {
        val localInfo = LocaleController.getInstance().currentLocaleInfo
        // Unofficial language packs report their pluralLangCode instead of the system ISO 639
        // code.
        return if (localInfo != null && localInfo.isUnofficial) {
            localInfo.pluralLangCode
        } else {
            LocaleController.getLocaleStringIso639()
        }
    }

    override fun getCurrentLanguageTag(): String {
        val localInfo = LocaleController.getInstance().currentLocaleInfo
        // Without locale info, getCurrentLanguage also takes its ISO 639 branch, so the tag is
        // just that code.
        if (localInfo == null) {
            return getCurrentLanguage()
        }
        return LanguageTagHelper.resolveContentLanguageTag(
            getCurrentLanguage(),
            localInfo.langCode,
            localInfo.baseLangCode,
            localInfo.pluralLangCode
        )
    }

    override fun getSelectedAccountIndex(): Int {
        return getStaticCurrentAccount()
    }

    override fun getSelectedAccountId(): Long {
        return userConfig().clientUserId
    }

    override fun isTelegramPremium(): Boolean {
        return userConfig().isPremium()
    }

    override fun isDarkThemeEnabled(): Boolean {
        return Theme.isCurrentThemeDark()
    }

    override fun isNetworkOnline(): Boolean {
        return ApplicationLoader.isNetworkOnline()
    }

    override fun isConnectedToTelegram(): Boolean {
        return connectionsManager().isConnected
    }

    override fun getDeviceId(): String {
        return context.getAndroidDeviceId()
    }

    override fun getExtendedDeviceId(): String {
        return DeviceHelper.getDevice(context)
    }

    override fun getCacheDirectory(): File {
        return AndroidUtilities.getCacheDir()
    }

    override fun getRandom(): SecureRandom {
        return Utilities.random
    }

    /**
     * The time comes from the connections manager, not from the device clock.
     */
    override fun getCurrentTimeSeconds(): Int {
        return connectionsManager().currentTime
    }

    override fun getTelegramAppPreferences(): SharedPreferences {
        return MessagesController.getGlobalMainSettings()
    }

    override fun getActivatedAccountsCount(): Int {
        return UserConfig.getActivatedAccountsCount()
    }

    override fun setAppVersionRequiredUpdate(value: String) {
        // The setter runs inside an editSettings block rather than being written directly.
        otherManager().editSettings {
            setAppVersionRequiredUpdate(value)
        }
    }

    override fun getCurrentAccountCountryIsoCode(): String? {
        val selectedAccountIndex = getSelectedAccountIndex()
        val userConfig = UserConfig.getInstance(selectedAccountIndex)
        val currentAccountId = userConfig.clientUserId
        val phone = userConfig.clientPhone
        // An empty phone returns null before the cache is read or written.
        if (phone.isEmpty()) return null

        // The entry counts only while the phone matches. For example, account 42 cached for phone
        // A misses once its phone becomes B, and the lookup below overwrites the entry.
        val cachedValue = countryCodeCache[currentAccountId]?.takeIf { it.phone == phone }
        if (cachedValue != null) {
            return cachedValue.countryIsoCode
        }

        val countryIso = CountryHelper.getCountryIsoCode(context, phone)
        // Two threads may both miss and compute the code; the later write wins, and both return
        // the same lookup result.
        countryCodeCache[currentAccountId] = CountryCodeCacheEntry(
            phone = phone,
            countryIsoCode = countryIso,
        )
        return countryIso
    }

    override fun getCurrentAccountPhoneCountry(): String? {
        val selectedAccountIndex = getSelectedAccountIndex()
        val rawPhone = UserConfig.getInstance(selectedAccountIndex).clientPhone
        // Unlike the ISO code, this value is computed again on every call.
        val phone = rawPhone.takeIf { it.isNotEmpty() } ?: return null

        return CountryHelper.getPhoneCountryForAnalytics(context, phone)
    }

    /**
     * User dialog ids are kept as they are, while chat ids are negated to load the chat. abs
     * strips the sign for the request. For example, -123 loads chat 123 and yields "123" in the
     * channel or group field. Ids that match neither check give null.
     */
    override fun mapToApiPeerId(peerId: Long): PeerIdRequest? {
        return when {
            DialogObject.isUserDialog(peerId) -> {
                PeerIdRequest(
                    userId = abs(peerId).toString(),
                    groupId = null,
                    channelId = null
                )
            }
            DialogObject.isChatDialog(peerId) -> {
                val chat = messagesController().getChat(-peerId)
                // Megagroups go out as channels; only basic groups fill groupId.
                if (ChatObject.isChannel(chat) || ChatObject.isMegagroup(chat)) {
                    PeerIdRequest(
                        userId = null,
                        groupId = null,
                        channelId = abs(peerId).toString()
                    )
                } else {
                    PeerIdRequest(
                        userId = null,
                        groupId = abs(peerId).toString(),
                        channelId = null
                    )
                }
            }
            else -> null
        }
    }

    /**
     * Makes two chained requests, username to user and then user id to full info. The description
     * uses about first, then the bot description, then an empty string.
     */
    override fun getBotInfo(username: String): Observable<TelegramMiniAppInfo> {
        return (telegramApi.value as TelegramApi).getUserInfoByUsername(username = username).flatMap { user ->
            (telegramApi.value as TelegramApi).getFullUserInfoById(id = user.id)
        }.map {
            TelegramMiniAppInfo(
                title = it.user.first_name,
                description = it.about ?: it.bot_info?.description ?: "",
                botUser = it.user,
                botUsername = username,
            )
        }
    }

    override fun serializeBotUser(user: Any): ByteArray {
        val stream = SerializedData()
        (user as TLRPC.User).serializeToStream(stream)
        return stream.toByteArray()
    }

    override fun getRecentMiniApps(): Observable<List<TelegramMiniAppInfo>> {
        return (telegramApi.value as TelegramApi).getRecentMiniApps().map {
            // The recent list carries only user objects, so each description is empty and the
            // title is the bot's first name.
            it.map { user ->
                TelegramMiniAppInfo(
                    title = user.first_name,
                    botUser = user,
                    botUsername = user.username,
                    description = "",
                )
            }
        }
    }
    /**
     * The invokeSource value is passed to the API unchanged.
     */
    override fun removeWebApp(invokeSource: Long): Completable {
        return (telegramApi.value as TelegramApi).removeWebApp(invokeSource = invokeSource)
    }
}
