/*
 * Loads the AI provider's voices or vibes for one style, plays a sample of one, and makes one
 * current, keeping the markers that the screen's list reads. load runs on first attach and on
 * retry, resets the global state, and fills either voices or vibes from the interactor. select
 * sends the choice; on success it updates the current marker and may offer to change provider.
 * Every marker change is followed by updateList so the screen redraws from these fields. isLocked
 * checks premium on each action.
 */
package com.dalsaLix.ui.tts.settings.style

import com.dalsaLix.fork.enums.ForkPremiumFeatureData
import com.dalsaLix.model.state.GlobalState
import com.dalsaLix.model.tts.TextToSpeechStyle
import com.dalsaLix.storage.data.network.model.error.ErrorModel
import com.dalsaLix.storage.domain.interactor.tts.TextToSpeechInteractor
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.tts.TTSVibe
import com.dalsaLix.storage.domain.model.tts.TTSVoice
import com.dalsaLix.storage.domain.model.tts.TextToSpeechProviderSource
import com.dalsaLix.storage.domain.storage.TextToSpeechPreferenceHelper
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import com.dalsaLix.ui.base.mvp.base.BasePresenter
import com.dalsaLix.utils.extentions.rx.subscribeWithErrorHandle
import com.dalsaLix.utils.helper.ForkPremiumHelper
import com.dalsaLix.utils.helper.tts.TextToSpeechHelper
import io.reactivex.Observable
import moxy.InjectViewState
import org.telegram.messenger.R

/**
 * Voices or vibes (by [style]) of the AI speech provider: loads them, plays a sample, and makes
 * one current. Without premium they are locked; with the built-in provider chosen, a pick offers
 * to switch to the AI provider.
 */
@InjectViewState
class TextToSpeechStyleSettingsPresenter(
    private val resourceManager: ResourceManager,
    private val schedulersProvider: SchedulersProvider,
    private val textToSpeechInteractor: TextToSpeechInteractor,
    private val textToSpeechPreferenceHelper: TextToSpeechPreferenceHelper,
    private val style: TextToSpeechStyle,
) : BasePresenter<TextToSpeechStyleSettingsView>() {

    /**
     * Only the list that matches style is filled; the other stays empty for this presenter's life.
     */
    val voices = ArrayList<TTSVoice>()
    val vibes = ArrayList<TTSVibe>()

    /**
     * current marks the saved choice, loading a sample being fetched, and playing a sample now
     * sounding; each is null when none applies.
     */
    var currentVoice: TTSVoice? = null
    var currentVibe: TTSVibe? = null
    var loadingVoice: TTSVoice? = null
    var playingVoice: TTSVoice? = null
    var loadingVibe: TTSVibe? = null
    var playingVibe: TTSVibe? = null

    /**
     * Read anew on every access, so a change in premium status applies to the next action.
     */
    val isLocked: Boolean get() = !ForkPremiumHelper.isPremium()

    override fun onFirstViewAttach() {
        super.onFirstViewAttach()
        load()
    }

    fun retry() = load()

    /**
     * The source is not used: any forbidden pick shows the same premium prompt.
     */
    fun onForbiddenProviderSelected(source: TextToSpeechProviderSource) {
        viewState.showForkPremiumRequired(ForkPremiumFeatureData.TEXT_TO_VOICE)
    }

    fun onProviderSelected(source: TextToSpeechProviderSource) {
        textToSpeechPreferenceHelper.provider = source
        viewState.updateList()
    }

    /**
     * NONE is never offered; the picker marks the provider currently in effect.
     */
    fun changeProvider() {
        viewState.showProviderPicker(
            items = TextToSpeechProviderSource.entries.filter { it != TextToSpeechProviderSource.NONE },
            selectedItem = TextToSpeechHelper.provideCurrentProviderSource(),
            isPremium = ForkPremiumHelper.isPremium(),
        )
    }

    fun selectVoice(voice: TTSVoice) {
        if (isLocked) return viewState.showForkPremiumRequired(ForkPremiumFeatureData.TEXT_TO_VOICE)
        // the stored voices still mark the old one current: the next read takes the backend's list
        select(textToSpeechInteractor.setVoice(voice.type)) { currentVoice = voice; textToSpeechPreferenceHelper.lastVoicesUpdateTime = 0L }
    }

    fun selectVibe(vibe: TTSVibe) {
        if (isLocked) return viewState.showForkPremiumRequired(ForkPremiumFeatureData.TEXT_TO_VOICE)
        // currentVibe changes only after the backend accepts the vibe; on error the old one stays
        // marked.
        select(textToSpeechInteractor.setVibe(vibe.type)) { currentVibe = vibe; textToSpeechPreferenceHelper.lastVibesUpdateTime = 0L }
    }

    fun playVoice(voice: TTSVoice) {
        if (isLocked) return viewState.showForkPremiumRequired(ForkPremiumFeatureData.TEXT_TO_VOICE)
        loadingVoice = voice
        viewState.updateList()
        // The callbacks are started, failed and finished. The finished one clears playingVoice
        // only if it still holds this voice: play A, then B; when A's finish arrives after B has
        // started, playingVoice is B and stays.
        TextToSpeechHelper.playVoiceExample(
            voice,
            { loadingVoice = null; playingVoice = voice; viewState.updateList() },
            { error -> loadingVoice = null; showError(error); viewState.updateList() },
            { if (playingVoice == voice) playingVoice = null; viewState.updateList() }
        )
    }

    fun playVibe(vibe: TTSVibe) {
        if (isLocked) return viewState.showForkPremiumRequired(ForkPremiumFeatureData.TEXT_TO_VOICE)
        loadingVibe = vibe
        viewState.updateList()
        TextToSpeechHelper.playVibeExample(
            vibe,
            { loadingVibe = null; playingVibe = vibe; viewState.updateList() },
            { error -> loadingVibe = null; showError(error); viewState.updateList() },
            { if (playingVibe == vibe) playingVibe = null; viewState.updateList() }
        )
    }

    /**
     * Only an ErrorModel gets a bulletin; any other error value shows nothing here.
     */
    private fun showError(error: Any?) {
        (error as? ErrorModel)?.let { viewState.showErrorBulletin(it.getMessage(resourceManager)) }
    }

    /**
     * onSuccess runs before updateList so the list already shows the new choice. If the current
     * provider is not OPEN_AI, a bulletin also offers to change it. Result subtypes other than
     * Success and Error are ignored.
     */
    private fun select(request: Observable<*>, onSuccess: () -> Unit) {
        request
            .observeOn(schedulersProvider.ui())
            .subscribeWithErrorHandle(viewState) { result ->
                when (result) {
                    is Result.Success<*> -> {
                        onSuccess()
                        viewState.updateList()
                        if (TextToSpeechHelper.provideCurrentProviderSource() != TextToSpeechProviderSource.OPEN_AI) {
                            viewState.showChangeProviderBulletin(
                                resourceManager.getString(R.string.text_to_voice_settings_provider_hint),
                                resourceManager.getString(R.string.text_to_voice_settings_provider)
                            )
                        }
                    }
                    is Result.Error<*> -> viewState.showErrorBulletin(result.error.getMessage(resourceManager))
                    else -> Unit
                }
            }
            .autoDispose()
    }

    @Suppress("UNCHECKED_CAST")
    private fun load() {
        // Clears any earlier error state first, so a retry starts from a clean screen.
        viewState.resetGlobalState()
        val request = when (style) {
            TextToSpeechStyle.VOICE -> textToSpeechInteractor.getVoices()
            TextToSpeechStyle.VIBE -> textToSpeechInteractor.getVibes()
        }
        // A no-connection error shows the NoInternet state and any other error the Unexpected
        // state; the lists keep their previous rows.
        request
            .observeOn(schedulersProvider.ui())
            .subscribeWithErrorHandle(viewState) { result ->
                when (result) {
                    is Result.Success<*> -> {
                        when (style) {
                            TextToSpeechStyle.VOICE -> {
                                // Clearing before addAll keeps a retry from duplicating rows; the
                                // current voice is the first one flagged isCurrent, or null if
                                // none is flagged.
                                voices.clear()
                                // The unchecked cast holds only if getVoices emits a list of
                                // TTSVoice.
                                voices.addAll(result.data as List<TTSVoice>)
                                currentVoice = voices.firstOrNull { it.isCurrent }
                            }
                            TextToSpeechStyle.VIBE -> {
                                vibes.clear()
                                vibes.addAll(result.data as List<TTSVibe>)
                                currentVibe = vibes.firstOrNull { it.isCurrent }
                            }
                        }
                        viewState.updateList()
                    }
                    is Result.Error<*> -> viewState.showGlobalState(
                        if (result.error.isNoConnectionStatus()) GlobalState.NoInternet else GlobalState.Unexpected
                    )
                    else -> Unit
                }
            }
            .autoDispose()
    }
}
