package com.dalsaLix.storage.domain.storage.ai;

import androidx.annotation.Nullable;
import com.dalsaLix.storage.data.locale.prefs.model.ai.AiChatActionPrefEntity;
import com.dalsaLix.storage.data.locale.prefs.model.ai.AiCreditsAltPaymentPrefEntity;
import com.dalsaLix.storage.data.locale.prefs.model.ai.AiEconomyPrefEntity;
import com.dalsaLix.storage.domain.storage.BasePreferenceHelper;
import java.util.List;

/**
 * AI bot chat commands, kept in shared preferences. Declared in Java so that its getters also read as properties.
 */
public interface AiBotChatPreferenceHelper extends BasePreferenceHelper {
    boolean isFeatureEnabled();

    void setFeatureEnabled(boolean enabled);

    boolean isBotStartFlowPassed();

    void setBotStartFlowPassed(boolean passed);

    float getBalance();

    void setBalance(float balance);

    List<AiChatActionPrefEntity> getBotActions();

    void setBotActions(List<AiChatActionPrefEntity> value);

    long getLastBotActionsFetchTime();

    void setLastBotActionsFetchTime(long time);

    @Nullable AiEconomyPrefEntity getEconomyData();

    void setEconomyData(@Nullable AiEconomyPrefEntity entity);

    long getLastEconomyDataFetchTime();

    void setLastEconomyDataFetchTime(long time);

    @Nullable AiCreditsAltPaymentPrefEntity getAltPaymentData();

    void setAltPaymentData(@Nullable AiCreditsAltPaymentPrefEntity entity);

    long getLastAltPaymentDataFetchTime();

    void setLastAltPaymentDataFetchTime(long time);
}
