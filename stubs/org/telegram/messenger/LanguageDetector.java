// Stand-in for the messenger core's LanguageDetector: tells the language of a text with the served
// language-detector library (n-gram profiles shipped in its jar), off the main thread (see README).
package org.telegram.messenger;

import com.optimaize.langdetect.DetectedLanguage;
import com.optimaize.langdetect.LanguageDetectorBuilder;
import com.optimaize.langdetect.ngram.NgramExtractors;
import com.optimaize.langdetect.profiles.LanguageProfileReader;
import com.optimaize.langdetect.text.CommonTextObjectFactories;

import java.util.List;

/**
 * Detection runs on Utilities.globalQueue with one detector, built on first use under the class
 * lock. The most probable language goes to onSuccess, or the exception to onFail, both on the UI
 * thread.
 */
public class LanguageDetector {

    public interface StringCallback {
        void run(String str);
    }

    public interface ExceptionCallback {
        void run(Exception e);
    }

    private static com.optimaize.langdetect.LanguageDetector detector;

    public static boolean hasSupport() {
        return true;
    }

    public static void detectLanguage(String text, StringCallback onSuccess, ExceptionCallback onFail) {
        detectLanguage(text, onSuccess, onFail, false, 0.5f);
    }

    // Answers "und" when no language reaches minimumProbability.
    public static void detectLanguage(String text, StringCallback onSuccess, ExceptionCallback onFail, boolean profanityCheck, float minimumProbability) {
        Utilities.globalQueue.postRunnable(() -> {
            String result;
            try {
                List<DetectedLanguage> languages = getDetector().getProbabilities(
                        CommonTextObjectFactories.forDetectingShortCleanText().forText(text == null ? "" : text));
                DetectedLanguage best = languages.isEmpty() ? null : languages.get(0);
                result = best != null && best.getProbability() >= minimumProbability ? best.getLocale().getLanguage() : "und";
            } catch (Exception e) {
                if (onFail != null) {
                    AndroidUtilities.runOnUIThread(() -> onFail.run(e));
                }
                return;
            }
            if (onSuccess != null) {
                AndroidUtilities.runOnUIThread(() -> onSuccess.run(result));
            }
        });
    }

    private static synchronized com.optimaize.langdetect.LanguageDetector getDetector() throws java.io.IOException {
        if (detector == null) {
            detector = LanguageDetectorBuilder.create(NgramExtractors.standard())
                    .withProfiles(new LanguageProfileReader().readAllBuiltIn())
                    .build();
        }
        return detector;
    }
}
