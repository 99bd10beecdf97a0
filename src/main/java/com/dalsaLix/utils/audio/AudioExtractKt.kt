/*
 * Remuxes the audio of a media file into a new MPEG-4 file. MediaExtractor reads the encoded
 * samples of one track, MediaMuxer writes them unchanged, and the finally block releases both.
 */
@file:JvmName("AudioExtractKt")

package com.dalsaLix.utils.audio

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer

/**
 * Copies the first audio track of the media file at inputPath, without re-encoding, into an MPEG-4
 * file at outputPath, and returns that file. Throws IOException when the input has no audio.
 */
fun extractAudioTrack(inputPath: String, outputPath: String): File {
    val extractor = MediaExtractor()
    var muxer: MediaMuxer? = null
    try {
        extractor.setDataSource(inputPath)
        // Picks the first track whose MIME starts with audio/. The muxer is created only after
        // that, so a file with no audio throws before any output is made.
        val trackIndex = (0 until extractor.trackCount).firstOrNull {
            extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
        } ?: throw IOException("No audio track in $inputPath")
        extractor.selectTrack(trackIndex)
        val format = extractor.getTrackFormat(trackIndex)
        muxer = MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        val outTrack = muxer.addTrack(format)
        muxer.start()

        val bufferSize = if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
            format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE)
        } else {
            // Without KEY_MAX_INPUT_SIZE, each sample is read into a 1 MiB (1,048,576 byte)
            // buffer.
            1 shl 20
        }
        val buffer = ByteBuffer.allocate(bufferSize)
        val info = MediaCodec.BufferInfo()
        while (true) {
            info.offset = 0
            info.size = extractor.readSampleData(buffer, 0)
            // readSampleData returns a negative size at the end of the stream.
            if (info.size < 0) break
            info.presentationTimeUs = extractor.sampleTime
            // A sync sample is written as a key frame; all other flags are dropped.
            info.flags = if (extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
            muxer.writeSampleData(outTrack, buffer, info)
            extractor.advance()
        }
        muxer.stop()
        return File(outputPath)
    } finally {
        muxer?.release()
        extractor.release()
    }
}
