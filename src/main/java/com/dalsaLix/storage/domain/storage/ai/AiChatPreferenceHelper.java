package com.dalsaLix.storage.domain.storage.ai;

import com.dalsaLix.storage.data.locale.prefs.model.ai.chat.AiChatHistoryOptionPrefEntity;
import com.dalsaLix.storage.data.locale.prefs.model.ai.chat.AiChatSettingsOptionsGroupPrefEntity;
import com.dalsaLix.storage.domain.storage.BasePreferenceHelper;
import java.util.List;

/**
 * AI chat settings and history, kept in shared preferences. Declared in Java so that its getters also read as properties.
 */
public interface AiChatPreferenceHelper extends BasePreferenceHelper {
    List<AiChatSettingsOptionsGroupPrefEntity> getSettingsOptions();

    void setSettingsOptions(List<AiChatSettingsOptionsGroupPrefEntity> value);

    long getLastSettingsOptionsFetchTime();

    void setLastSettingsOptionsFetchTime(long time);

    List<AiChatHistoryOptionPrefEntity> getHistoryOptions();

    void setHistoryOptions(List<AiChatHistoryOptionPrefEntity> value);

    long getLastHistoryOptionsFetchTime();

    void setLastHistoryOptionsFetchTime(long time);
}
