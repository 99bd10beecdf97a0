package com.dalsaLix.storage.domain.storage;

import com.dalsaLix.storage.domain.model.common.Hint;

/**
 * How often each hint has been shown. Declared in Java so that its getters also read as properties.
 */
public interface HintsPreferenceHelper extends BasePreferenceHelper {
    int getHintShownTimes(Hint hint);

    boolean shouldShowHint(Hint hint);

    void onHintShown(Hint hint);
}
