/*
 * Records a short voice message through AudioRecorderV2Controller and checks the finished file.
 * The listener's callbacks write into three local variables, which the test polls with its own
 * waitFor. The order is: start, wait for the start or an error, record for 1.5 s of real time,
 * call finishWhenReady, then wait for a result or an error.
 */
package org.telegram.messenger

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.telegram.ui.LaunchActivity
import org.telegram.utils.recorder.audio.AudioRecordingSession
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AudioRecorderV2Test {

    @Test
    fun recordsAVoiceMessageToAFile() {
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        val dir = File(ApplicationLoader.applicationContext.cacheDir, "voice").apply { mkdirs() }
        var result: AudioRecordingSession.Result? = null
        var error: Exception? = null
        var started = false
        val controller = AudioRecorderV2Controller(ApplicationLoader.applicationContext, dir, object : AudioRecorderV2Controller.Listener {
            override fun onRecordingStarted() { started = true }
            override fun onRecordingResumed() {}
            override fun onRecordingProgress(durationMs: Long, amplitude: Double) {}
            override fun onOutputStarted(outputFile: File) {}
            override fun onOutputInvalidated(outputFile: File) {}
            override fun onPreviewReady(durationMs: Long, previewFile: File, waveform: ByteArray?) {}
            override fun onRecordingTooShort(durationMs: Long) {}
            override fun onCompleted(completed: AudioRecordingSession.Result) { result = completed }
            override fun onError(exception: Exception) { error = exception }
        })
        assertTrue(controller.start())
        waitFor { started || error != null }
        // Wall-clock time passes here while the main looper is not idled, so any callback posted
        // in the meantime runs only in the next waitFor.
        Thread.sleep(1500)
        controller.finishWhenReady()
        waitFor { result != null || error != null }
        assertEquals(null, error)
        val done = result!!
        // At least 700 ms of the 1.5 s must be reported. For the next check, 48,000 two-byte
        // samples a second is 96 bytes a millisecond, so a 1,000 ms result needs at least 96,000
        // bytes.
        assertTrue(done.durationMs >= 700)
        // 48 kHz mono 16-bit: the file holds at least the recorded duration's samples
        assertTrue(done.file.length() >= done.durationMs * 96)
        assertNotNull(done.waveform)
    }

    /**
     * Polls for up to 10 s, idling the main looper between 20 ms sleeps. On timeout it returns
     * without failing, and the assertions after it fail instead.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
