package org.telegram.messenger

import com.dalsaLix.storage.domain.storage.PreferenceHelper
import java.lang.reflect.Method
import org.koin.core.context.stopKoin
import org.koin.java.KoinJavaComponent
import org.robolectric.TestLifecycleApplication
import org.telegram.tgnet.server.MessengerServer

/**
 * The app under Robolectric (found by its name): each test builds a new app in the same process,
 * so the Koin that ApplicationLoader starts is stopped after each test. Each test's install has
 * signed in (a fresh install starts signed out: FreshInstallStartTest runs the real ApplicationLoader;
 * -Dfresh=true starts this one so too) and has already seen the intro premium offer that the app
 * shows once; PremiumOfferStartTest clears that.
 */
class TestApplicationLoader : ApplicationLoader(), TestLifecycleApplication {
    override fun onCreate() {
        if (java.lang.Boolean.getBoolean("fresh")) return super.onCreate()
        ApplicationLoader.applicationContext = this
        UserConfig.getInstance(0).signIn(MessengerServer.getInstance().selfUser.phone)
        super.onCreate()
        KoinJavaComponent.get<PreferenceHelper>(PreferenceHelper::class.java).setPremiumOfferShown(true)
    }

    override fun beforeTest(method: Method) = Unit
    override fun prepareTest(test: Any) = Unit
    override fun afterTest(method: Method) {
        stopKoin()
    }
}
