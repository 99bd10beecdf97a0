/*
 * Decides whether a native ad creative is spent, and how many seconds it has left, by reading
 * lifetime getters on an SDK response object reached through the content's fields by reflection.
 * SDK classes and getters are resolved once when the object initializes, and any that are missing
 * make reads give null or false. adResponseOf caches each content's response, or a sentinel for a
 * failed read, in a synchronized weak-keyed map, so a failed walk is diagnosed and reported only
 * once per cached content. Failures go to SentryHelper as warnings, with a map naming the link
 * where the walk broke.
 */
package com.dalsaLix.manager.ads.cas

import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.sdk.nativead.NativeAdContent
import com.dalsaLix.utils.debug.SentryHelper
import io.sentry.SentryLevel
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.Collections
import java.util.WeakHashMap

/**
 * Reads Maticoo ad campaign state (creation time, expiry, status) from a CAS
 * native ad creative by walking its fields via reflection.
 */
object MaticooCampaign {

    /**
     * Null when the class cannot be loaded; readAdResponse then returns null and the diagnosis
     * reports "sdk_classes".
     */
    private val nativeAdClass: Class<*>? = classOrNull(
        "com.zmaticoo.sdk.ads.nativead.NativeAd"
    )
    private val adResponseClass: Class<*>? = classOrNull(
        "com.zmaticoo.sdk.base.network.AdResponse"
    )
    /**
     * These initializers run after adResponseClass because they are declared below it; each is
     * null if the class or a public no-arg getter of that name is missing.
     */
    private val createTimeMethod: Method? = adResponseMethodOrNull("getCreateTime")
    private val expireMethod: Method? = adResponseMethodOrNull("getExpire")
    private val statusMethod: Method? = adResponseMethodOrNull("getStatus")

    /**
     * Weak keys let an entry go once its content is collected; each get and put is synchronized on
     * its own, but the lookup and the store in adResponseOf are separate steps.
     */
    private val adResponses = Collections.synchronizedMap(
        WeakHashMap<NativeAdContent, Any>()
    )

    /**
     * True when the creative is flagged not-alive (`status == 2`) or [nowMs]
     * is within one minute of its `createTime + expire`.
     *
     * Undecidable is treated as not-spent.
     */
    fun isSpent(content: NativeAdContent, nowMs: Long): Boolean {
        // The elvis return exits isSpent, so a content with no readable response counts as not
        // spent.
        return isSpent(adResponseOf(content) ?: return false, nowMs)
    }

    /** Same check against an already read ad response. */
    fun isSpent(adResponse: Any, nowMs: Long): Boolean = runCatching {
        // Example: createTime 1_000_000 and expire 300 give an expiry of 1_300_000; at nowMs
        // 1_240_000, 1_240_000 + 60_000 >= 1_300_000, so the creative is spent. A zero or negative
        // createTime or expire means not spent.
        statusMethod?.invoke(adResponse) == 2 || run {
            // runCatching is inline, so these returns leave isSpent with false when a getter is
            // missing or returns another type.
            val createTime = createTimeMethod?.invoke(adResponse) as? Long
                ?: return false
            val expire = expireMethod?.invoke(adResponse) as? Int
                ?: return false
            createTime > 0 && expire > 0 &&
                nowMs + 60_000L >= createTime + expire * 1000L
        }
    }.getOrElse { error ->
        reportUnreadable(adResponse.javaClass, error)
        // Reflection errors are reported on every call and count as not spent.
        false
    }

    /**
     * Seconds remaining before this creative hard-expires, or null when its
     * lifetime cannot be read.
     */
    fun secondsLeft(content: NativeAdContent, nowMs: Long): Long? = runCatching {
        // Status is ignored and the values are not checked for positivity, so the result goes
        // negative after expiry; division truncates toward zero, e.g. 300_000 - 301_500 ms gives
        // -1.
        val adResponse = adResponseOf(content) ?: return null
        val createTime = createTimeMethod?.invoke(adResponse) as? Long ?: return null
        val expire = expireMethod?.invoke(adResponse) as? Int ?: return null
        (createTime + expire * 1000L - nowMs) / 1000L
    }.getOrElse { error ->
        reportUnreadable(content.javaClass, error)
        null
    }

    /** Null when no response could be read; failures are reported and cached. */
    private fun adResponseOf(content: NativeAdContent): Any? {
        // A cached sentinel returns null without walking or reporting again.
        adResponses[content]?.let {
            return it.takeUnless { it === unreadable }
        }
        // When any getter is missing the walk is skipped, and the content is still cached as
        // unreadable.
        val gettersReadable =
            createTimeMethod != null && expireMethod != null && statusMethod != null
        val result = if (gettersReadable) {
            runCatching { readAdResponse(content) }
        } else {
            Result.success(null)
        }
        val response = result.getOrNull()
        // A thrown exception and a null result are both stored as the sentinel.
        adResponses[content] = response ?: unreadable
        if (response == null) {
            reportUnreadable(
                content.javaClass,
                result.exceptionOrNull(),
                diagnosisFor(content, gettersReadable = gettersReadable)
            )
        }
        return response
    }

    /**
     * Compared by identity; a stored null could not be told apart from a missing key on lookup.
     */
    private val unreadable = Any()

    private fun reportUnreadable(
        contentClass: Class<*>,
        error: Throwable?,
        diagnosis: Map<String, String> = emptyMap()
    ) {
        SentryHelper.captureIssue(
            "maticoo_campaign_unreadable",
            "Maticoo campaign state could not be read from a Maticoo creative",
            mapOf("content_class" to contentClass.name) + diagnosis,
            error,
            SentryLevel.WARNING
        )
    }

    /**
     * Names the step where the read chain breaks and dumps the field types of
     * every object it reaches.
     */
    private fun diagnosisFor(
        content: NativeAdContent,
        gettersReadable: Boolean
    ): Map<String, String> = runCatching {
        // Repeats the walk of readAdResponse so the first missing link can be named.
        val adapter = fieldValueOfType(content, MediationNativeAdContent::class.java)
        val nativeAd = if (nativeAdClass != null && adapter != null) {
            fieldValueOfType(adapter, nativeAdClass)
        } else {
            null
        }
        // Earlier links are checked first; "ad_response" means the NativeAd was reached but no
        // AdResponse value came back.
        val failedStep = when {
            nativeAdClass == null || adResponseClass == null -> "sdk_classes"
            !gettersReadable -> "ad_response_getters"
            adapter == null -> "adapter_content"
            nativeAd == null -> "native_ad"
            else -> "ad_response"
        }
        buildMap {
            put("failed_step", failedStep)
            adapter?.let {
                put("adapter_class", it.javaClass.name)
                put("adapter_fields", fieldTypesOf(it))
            }
            nativeAd?.let {
                put("native_ad_class", it.javaClass.name)
                put("native_ad_fields", fieldTypesOf(it))
            }
        }
    }.getOrElse {
        // Any error during inspection reduces the map to this single entry.
        mapOf("failed_step" to "inspection_failed: ${it.javaClass.simpleName}")
    }

    /**
     * Only the runtime class's own fields, not inherited ones, and the text is cut to 200
     * characters.
     */
    private fun fieldTypesOf(obj: Any): String =
        obj.javaClass.declaredFields
            .filterNot { Modifier.isStatic(it.modifiers) }
            .joinToString(",") { it.type.simpleName }
            .take(200)

    /**
     * Walks content → [MediationNativeAdContent] → `NativeAd` → `AdResponse`,
     * finding each link by field type.
     */
    internal fun readAdResponse(content: Any): Any? {
        // Local copies of the properties allow smart casts below.
        val nativeAdClass = this.nativeAdClass ?: return null
        val adResponseClass = this.adResponseClass ?: return null
        val adapterContent = fieldValueOfType(
            content, MediationNativeAdContent::class.java
        ) ?: return null
        val nativeAd = fieldValueOfType(adapterContent, nativeAdClass) ?: return null
        return fieldValueOfType(nativeAd, adResponseClass)
    }

    /**
     * Walks from the runtime class up through its superclasses, stopping before Object, and takes
     * the first non-static field whose declared type is assignable to type. If several fields
     * match, declaredFields order decides which one is used. Errors from setting access or reading
     * the field propagate to the caller's runCatching.
     */
    private fun fieldValueOfType(obj: Any, type: Class<*>): Any? {
        var clazz: Class<*>? = obj.javaClass
        while (clazz != null && clazz != Any::class.java) {
            val field = clazz.declaredFields.firstOrNull {
                !Modifier.isStatic(it.modifiers) && type.isAssignableFrom(it.type)
            }
            if (field != null) {
                field.isAccessible = true
                return field.get(obj)
            }
            clazz = clazz.superclass
        }
        return null
    }

    /**
     * Any Throwable, such as a linkage error, also yields null.
     */
    private fun classOrNull(name: String): Class<*>? =
        runCatching { Class.forName(name) }.getOrNull()

    /**
     * getMethod finds only public methods, including inherited ones.
     */
    private fun adResponseMethodOrNull(name: String): Method? =
        runCatching { adResponseClass?.getMethod(name) }.getOrNull()
}
