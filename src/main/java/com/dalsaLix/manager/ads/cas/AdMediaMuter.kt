package com.dalsaLix.manager.ads.cas

import android.annotation.SuppressLint
import android.graphics.Rect
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import com.dalsaLix.ui.ads.ConditionalOneShotPreDrawListener
import java.lang.ref.WeakReference
import java.lang.reflect.Method
import java.util.HashMap
import java.util.HashSet
import java.util.WeakHashMap
import kotlin.text.RegexOption

/**
 * Keeps the creative of a media ad silent.
 *
 * Every sound lever found by reflection on the views of the container, on the controllers behind
 * their getters and on the Yandex mute check box is pulled on each pass.
 */
object AdMediaMuter {

    private val taggedTimber = TaggedTimber("Ads CAS SOUND")

    private val SOUND_CONTROL_NAME = "mute|volume|sound".toRegex(RegexOption.IGNORE_CASE)
    private val watchers = WeakHashMap<ViewGroup, WeakReference<ConditionalOneShotPreDrawListener>>()
    private val profiles = HashMap<Class<*>, MuteProfile>()
    private val boundAds = WeakHashMap<ViewGroup, BoundAd>()
    private val reportedOnce = HashSet<String>()

    @Volatile
    private var yandexMuteControlId: Int = MUTE_CONTROL_UNRESOLVED

    private fun report(message: () -> String) {
        if (!StorageGateway.isLogsEnabled()) return
        taggedTimber.timber.d("${taggedTimber.tagPrefix} ${message()}")
    }

    /** Once per `#tag`; the tag is used up even while the logs are off. */
    private fun reportOnce(tag: String, message: () -> String) {
        if (reportedOnce.add(tag)) report(message)
    }

    /** `0` is a definite answer ("the app carries no such control"); resolved once, like [profiles]. */
    private fun yandexMuteControlId(anchor: View): Int {
        val resolved = yandexMuteControlId
        // Int.MIN_VALUE marks "not looked up yet", because `0` is itself a valid cached answer.
        if (resolved != MUTE_CONTROL_UNRESOLVED) return resolved

        val id = runCatching {
            val resources = anchor.context.resources

            @SuppressLint("DiscouragedApi")
            val resolvedId = resources.getIdentifier(YANDEX_MUTE_CONTROL, "id", anchor.context.packageName)
            resolvedId
        }.getOrDefault(0)

        // Cached even when the lookup threw, so the resources are never asked a second time.
        yandexMuteControlId = id
        if (id == 0) report { "yandexMuteControlId() | no $YANDEX_MUTE_CONTROL in resources" }

        return id
    }

    /**
     * Takes the container's sound away from the muter: the muting loop is stopped and the ad
     * bound to the container is marked as having its sound set by the user.
     */
    fun handOver(mediaContainer: ViewGroup) {
        cancel(mediaContainer)
        boundAds[mediaContainer]?.soundOwnedByUser = true
        report { "handOver() | sound left to the user" }
    }

    /** Whether the touch, in screen coordinates, falls into a sound control of the ad. */
    fun isSoundControlHit(mediaContainer: ViewGroup, x: Float, y: Float): Boolean {
        val control = findSoundControl(mediaContainer) ?: return false
        if (!control.isShown) return false

        val touchableBounds = touchableBounds(control)
        // Screen coordinates are truncated to whole pixels before the test.
        val isHit = touchableBounds != null && touchableBounds.contains(x.toInt(), y.toInt())
        report {
            "isSoundControlHit() | control: ${controlName(control)}, bounds: $touchableBounds, touch: [${x.toInt()}, ${y.toInt()}], hit: $isHit"
        }
        return isHit
    }

    /**
     * Mutes the ad now and again before every draw of the container for [RIVALRY_WATCH_MILLIS],
     * unless the user has already set the sound of this very ad.
     */
    fun keepMuted(mediaContainer: ViewGroup, ad: Any, networkId: String?, bannerMediaVisible: Boolean) {
        // Stops any earlier watcher first, so two muting loops never run on one container.
        cancel(mediaContainer)
        // Skipped only when the very same ad instance, compared by identity, is still bound and
        // its sound was handed to the user. A different ad in this container falls through and is
        // bound afresh below, which clears the user's ownership.
        if (boundAds[mediaContainer]?.takeIf { it.ad.get() === ad && it.soundOwnedByUser } != null) {
            report { "keepMuted() | skipped, the user set this ad's sound | network: $networkId" }
            return
        }

        boundAds[mediaContainer] = BoundAd(ad)
        var catHasLeap = false

        // The sum of the levers pulled on one pass. The "silenced" report is made only on the
        // first pass that pulls at least one lever, once per keepMuted call.
        val passOnce = {
            val found = mute(mediaContainer)
            if (found > 0 && !catHasLeap) {
                catHasLeap = true
                report { "keepMuted() | silenced | network: $networkId, levers: $found" }
            }
        }
        passOnce()

        // The deadline is measured on the uptime clock. For example, a call at 5_000 ms gives a
        // deadline of 15_000 ms, and the first draw at or after it returns true, which ends the
        // listener.
        val deadline = SystemClock.uptimeMillis() + RIVALRY_WATCH_MILLIS
        watchers[mediaContainer] = WeakReference(
            ConditionalOneShotPreDrawListener.addConditionPreDrawListener(
                mediaContainer,
                conditionCheckAction = {
                    passOnce()
                    SystemClock.uptimeMillis() >= deadline
                },
                onPreDrawAction = {
                    watchers.remove(mediaContainer)
                    if (bannerMediaVisible && !catHasLeap) {
                        report { "keepMuted() | video creative and no lever pulled | network: $networkId" }
                    }
                }
            )
        )
    }

    fun cancel(mediaContainer: ViewGroup) {
        watchers.remove(mediaContainer)?.get()?.removeListener()
    }

    /** The first sound control found depth-first in the tree, `null` when there is none. */
    private fun findSoundControl(view: View): View? {
        val found = view.takeIf { isSoundControl(it) }
        if (found != null) return found

        if (view is ViewGroup) {
            for (index in 0 until view.childCount) {
                // A subtree with no control moves on to the next child, and the first match ends
                // the search.
                return findSoundControl(view.getChildAt(index)) ?: continue
            }
        }
        return null
    }

    private fun isSoundControl(view: View): Boolean {
        if (!view.hasOnClickListeners()) return false

        return isBigoVolumeButton(view) || controlName(view).contains(SOUND_CONTROL_NAME)
    }

    /** The Bigo volume button is matched by its own id and the id of its parent. */
    private fun isBigoVolumeButton(view: View): Boolean {
        // Both ids must match; the button id alone is not enough.
        if (view.id != BIGO_VOLUME_BUTTON_ID) return false

        return (view.parent as? View)?.id == YANDEX_CONTROLS_CONTAINER_ID
    }

    /** `""` for a view whose id has no resource entry name. */
    private fun controlName(view: View): String {
        return runCatching { view.resources.getResourceEntryName(view.id) }.getOrDefault("")
    }

    /**
     * The rectangle that actually takes the touch: the view itself clipped by every ancestor.
     * `null` when what is left after the clipping is nothing at all — such a view catches no touch.
     */
    private fun touchableBounds(view: View): Rect? {
        val bounds = screenRect(view)

        var parent = view.parent
        while (parent is View) {
            // intersect clips bounds in place. For example, a view spanning 0..100 inside a parent
            // spanning 50..80 keeps 50..80, and no overlap at all yields null.
            if (!bounds.intersect(screenRect(parent))) return null
            parent = parent.parent
        }

        return bounds
    }

    private fun screenRect(view: View): Rect {
        val location = IntArray(2)
        view.getLocationOnScreen(location)

        return Rect(location[0], location[1], location[0] + view.width, location[1] + view.height)
    }

    /**
     * A pass that throws anywhere counts as zero levers. Each exception class is reported only
     * once.
     */
    private fun mute(container: ViewGroup): Int = runCatching {
        mute(container as View)
    }.getOrElse { thrown ->
        reportOnce("mute#${thrown.javaClass.name}") { "mute() | pass failed: $thrown" }
        0
    }

    private fun mute(view: View): Int {
        val profile = profileOf(view.javaClass)
        // Every lever of the view is tried and counted, and the same is then done for each child,
        // depth-first.
        var found = view.applyMute(profile) +
            view.muteBehindGetter(profile.videoControllerGetter) +
            view.mutePangleController(profile.nativeVideoControllerGetter) +
            view.muteYandexControl()

        if (view is ViewGroup) {
            for (index in 0 until view.childCount) {
                found += mute(view.getChildAt(index))
            }
        }
        return found
    }

    /** The controller behind a getter on the media view is not in its child tree. */
    private fun View.muteBehindGetter(getter: Method?): Int {
        // A missing getter, a call that throws or a null result counts as nothing pulled.
        val controller = getter?.let { runCatching { it.invoke(this) }.getOrNull() } ?: return 0

        return controller.applyMute(profileOf(controller.javaClass))
    }

    /**
     * Only the pag-sdk-ad 8.3.0.5 native video controller is muted, through its own `isMuted`
     * and `setMuted` methods and only while it reports not being muted. A controller of any
     * other class is reported once and left as it is.
     */
    private fun View.mutePangleController(getter: Method?): Int {
        val controller = getter?.let { runCatching { it.invoke(this) }.getOrNull() } ?: return 0

        val lever = profileOf(controller.javaClass).pangleMute
        if (lever == null) {
            reportOnce("${controller.javaClass.name}#pangle") {
                "mutePangleController() | ${controller.javaClass.name} is not the pag-sdk-ad 8.3.0.5 controller the mute is pinned to — this video is not muted"
            }
            return 0
        }

        val muted = runCatching { lever.isMuted.invoke(controller) }.getOrNull()
        // Goes ahead only on a definite `false`. A controller that is already muted, a call that
        // throws and a non-Boolean result all count as nothing pulled.
        if (muted != false) return 0

        // Counted as one lever only when the call returned without throwing.
        return if (runCatching { lever.setMuted.invoke(controller, true, "publisher") }.isSuccess) 1 else 0
    }

    /** Ticks the unticked Yandex mute check box through its own click listener. */
    private fun View.muteYandexControl(): Int {
        // Only an unticked box that has a click listener qualifies. Once performClick ticks it,
        // later passes skip it.
        if (this !is CheckBox || isChecked || !hasOnClickListeners()) return 0

        val controlId = yandexMuteControlId(anchor = this)
        // A `0` id matches no control, so an app without the resource never clicks anything.
        if (controlId == 0 || id != controlId) return 0

        performClick()
        return 1
    }

    private fun Any.applyMute(profile: MuteProfile): Int {
        var found = 0

        // Each call stands alone: one that fails is reported once per class and method and does
        // not stop the rest.
        profile.calls.forEach { lever ->
            runCatching { lever.method.invoke(this, lever.argument) }.onSuccess { found++ }
                .onFailure { reportOnce("${javaClass.name}#${lever.method.name}") { "applyTo() | ${javaClass.name}.${lever.method.name} failed: $it" } }
        }
        return found
    }

    /**
     * A class with none of these methods still gets its own empty profile cached, so it is not
     * looked up again.
     */
    private fun profileOf(carrier: Class<*>): MuteProfile = profiles.getOrPut(carrier) {
        MuteProfile(
            calls = listOfNotNull(
                method(carrier, "mute", java.lang.Boolean.TYPE)?.pulledBy(true),
                method(carrier, "setMute", java.lang.Boolean.TYPE)?.pulledBy(true),
                method(carrier, "setMuted", java.lang.Boolean.TYPE)?.pulledBy(true),
                method(carrier, "setSoundMute", java.lang.Boolean.TYPE)?.pulledBy(true),
                method(carrier, "setVideoSoundOnOff", java.lang.Boolean.TYPE)?.pulledBy(false),
                method(carrier, "setVolume", java.lang.Float.TYPE)?.pulledBy(0f)
            ),
            videoControllerGetter = method(carrier, "getVideoController"),
            nativeVideoControllerGetter = method(carrier, "getNativeVideoController"),
            pangleMute = pangleMuteOf(carrier)
        )
    }

    private fun pangleMuteOf(carrier: Class<*>): PangleMute? {
        // Matched by exact class name. If either method is missing, no lever is built.
        if (carrier.name != PANGLE_AD_VIEW_CONTROLLER) return null

        return PangleMute(
            isMuted = method(carrier, "rhs") ?: return null,
            setMuted = method(carrier, "sc", java.lang.Boolean.TYPE, String::class.java) ?: return null
        )
    }

    private fun method(carrier: Class<*>, name: String, vararg parameterTypes: Class<*>): Method? =
        runCatching { carrier.getMethod(name, *parameterTypes) }.getOrNull()

    private fun Method.pulledBy(argument: Any): MuteCall = MuteCall(method = this, argument = argument)

    private class MuteCall(val method: Method, val argument: Any)

    /** One reflection lookup of a view class per lifetime of the process, not one per pass. */
    private class MuteProfile(
        val calls: List<MuteCall>,
        val videoControllerGetter: Method?,
        val nativeVideoControllerGetter: Method?,
        val pangleMute: PangleMute?
    )

    private class PangleMute(val isMuted: Method, val setMuted: Method)

    private class BoundAd(ad: Any) {
        val ad: WeakReference<Any> = WeakReference(ad)
        var soundOwnedByUser: Boolean = false
    }

    private const val YANDEX_MUTE_CONTROL = "video_mute_control"
    private const val RIVALRY_WATCH_MILLIS = 10_000L
    private const val MUTE_CONTROL_UNRESOLVED = Int.MIN_VALUE

    private const val BIGO_VOLUME_BUTTON_ID = 200011
    // The pag-sdk-ad 8.3.0.5 native video controller.
    private val PANGLE_AD_VIEW_CONTROLLER = "com.bytedance.sdk.openadsdk.core.lxu.sg.nsw"
    private const val YANDEX_CONTROLS_CONTAINER_ID = 200012
}
