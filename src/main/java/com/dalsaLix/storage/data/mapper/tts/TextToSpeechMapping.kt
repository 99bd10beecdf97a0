/*
 * Converts text-to-speech response models into domain models field by field, with no validation or
 * defaults. The list mappers apply the single-item mapper to each element and keep the original
 * order.
 */
package com.dalsaLix.storage.data.mapper.tts

import com.dalsaLix.storage.data.network.model.response.tts.TTSSpeechResponse
import com.dalsaLix.storage.data.network.model.response.tts.TTSVibeExampleResponse
import com.dalsaLix.storage.data.network.model.response.tts.TTSVibeResponse
import com.dalsaLix.storage.data.network.model.response.tts.TTSVoiceExampleResponse
import com.dalsaLix.storage.data.network.model.response.tts.TTSVoiceResponse
import com.dalsaLix.storage.domain.model.tts.TTSSpeech
import com.dalsaLix.storage.domain.model.tts.TTSVibe
import com.dalsaLix.storage.domain.model.tts.TTSVibeExample
import com.dalsaLix.storage.domain.model.tts.TTSVoice
import com.dalsaLix.storage.domain.model.tts.TTSVoiceExample

fun List<TTSVoiceResponse>.mapVoicesToDomain(): List<TTSVoice> = map { it.mapToDomain() }

fun List<TTSVibeResponse>.mapVibesToDomain(): List<TTSVibe> = map { it.mapToDomain() }

/**
 * Voices and vibes carry the same three fields, and each is passed positionally to the domain
 * constructor.
 */
fun TTSVoiceResponse.mapToDomain(): TTSVoice = TTSVoice(type, name, isCurrent)

fun TTSVibeResponse.mapToDomain(): TTSVibe = TTSVibe(type, name, isCurrent)

fun TTSVoiceExampleResponse.mapToDomain(): TTSVoiceExample = TTSVoiceExample(url)

fun TTSVibeExampleResponse.mapToDomain(): TTSVibeExample = TTSVibeExample(url)

fun TTSSpeechResponse.mapToDomain(): TTSSpeech = TTSSpeech(url)
