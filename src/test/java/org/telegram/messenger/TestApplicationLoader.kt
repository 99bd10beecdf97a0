package org.telegram.messenger

import java.lang.reflect.Method
import org.koin.core.context.stopKoin
import org.robolectric.TestLifecycleApplication

/**
 * The app under Robolectric (found by its name): each test builds a new app in the same process,
 * so the Koin that ApplicationLoader starts is stopped after each test.
 */
class TestApplicationLoader : ApplicationLoader(), TestLifecycleApplication {
    override fun beforeTest(method: Method) = Unit
    override fun prepareTest(test: Any) = Unit
    override fun afterTest(method: Method) {
        stopKoin()
    }
}
