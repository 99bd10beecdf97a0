/*
 * Runs the profile mark interactor end to end under Robolectric, through the real repository, Room
 * database and HTTP API. Before each test the server is started and reset, Koin is restarted with
 * the database module, the server's JSON and the data utilities, and a Retrofit ProfileMarkApi is
 * built against the server URL read from a system property. The repository takes that API plus two
 * Koin-resolved dependencies, and the interactor wraps it. Each test blocks on the first emission
 * and casts it to Result.Success or Result.Error, so a result of the wrong kind fails with a cast
 * error.
 */
package com.dalsaLix.storage.profile_mark

import com.dalsaLix.storage.data.di.module.dataUtilsModule
import com.dalsaLix.storage.data.locale.db.dao.minor.profile_mark.ProfileMarksDao
import com.dalsaLix.storage.data.locale.db.database.databaseModule
import com.dalsaLix.storage.data.network.api.own.ProfileMarkApi
import com.dalsaLix.storage.data.network.handlers.impl.ApiErrorHandler
import com.dalsaLix.storage.data.network.handlers.impl.FirebaseFunctionsErrorHandler
import com.dalsaLix.storage.data.network.model.error.firebase.ForkPremiumErrorStatus
import com.dalsaLix.storage.data.repository.profile_mark.ProfileMarkRepositoryImpl
import com.dalsaLix.storage.data.utils.rx.AppSchedulers
import com.dalsaLix.storage.domain.interactor.profile_mark.ProfileMarkInteractor
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.profile_mark.ProfileMark
import com.dalsaLix.storage.domain.model.profile_mark.ProfileMarkPositionType
import okhttp3.MediaType.Companion.toMediaType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import server.BackendServer

/**
 * Profile marks through their interactor and repository, with the app's Room database and the
 * backend replacement (the signed-in account is user 0 there).
 */
@RunWith(RobolectricTestRunner::class)
class ProfileMarkInteractorTest {

    /**
     * Rebuilt in every setUp, so no repository or Koin instance carries over between tests.
     */
    private lateinit var interactor: ProfileMarkInteractor
    /**
     * The mark both tests try to set; the first test reads back its enabled flag, id and corner.
     */
    private val crown = ProfileMark(isEnabled = true, id = "crown", position = ProfileMarkPositionType.BOTTOM_LEFT)

    @Before
    fun setUp() {
        BackendServer.start()
        // The refusal test depends on starting without premium, and this reset before every test
        // is what gives it that.
        BackendServer.reset()
        stopKoin() // the app's start has started Koin; this test starts its own
        startKoin {
            androidContext(RuntimeEnvironment.getApplication())
            // The responses' payloads are decoded with the JSON that the app registers in Koin, and
            // the marks are stamped with the clock that it registers.
            modules(databaseModule, module { single { BackendServer.json } }, dataUtilsModule)
        }
        // The base URL is the property's value with "api/" appended, and Retrofit needs it to end
        // in a slash. The converter uses the same Json that Koin holds, so requests and responses
        // share its settings.
        val api = Retrofit.Builder()
            .baseUrl(System.getProperty(BackendServer.API_URL_PROPERTY) + "api/")
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(BackendServer.json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(ProfileMarkApi::class.java)
        // Both koin.get() calls take their types from the repository's constructor and resolve
        // from the graph started above, so startKoin must run first.
        val koin = GlobalContext.get()
        interactor = ProfileMarkInteractor(
            ProfileMarkRepositoryImpl(api, koin.get(), koin.get(), ApiErrorHandler(), FirebaseFunctionsErrorHandler()),
            AppSchedulers(),
        )
    }

    /**
     * Also stops the graph after the last test, so its database and JSON don't stay registered.
     */
    @After
    fun tearDown() = stopKoin()

    @Test
    fun aMarkSetByAPremiumUserIsFetchedWithItsIconAndCorner() {
        // Granted before the first call, since setting a mark without premium is refused (see the
        // second test).
        BackendServer.grantPremium(0)
        val icons = (interactor.getProfileMarkIcons().blockingFirst() as Result.Success).data
        assertTrue(icons.any { it.id == "crown" && it.url.endsWith("crown.png") })

        assertTrue(interactor.setProfileMark(0, crown, false).blockingFirst() is Result.Success)
        val fetched = (interactor.getProfileMark(0).blockingFirst() as Result.Success).data
        // The three fields are compared as one list, so a single failure shows all of them.
        assertEquals(listOf(true, "crown", ProfileMarkPositionType.BOTTOM_LEFT), listOf(fetched.isEnabled, fetched.id, fetched.position))
        // A batch answers every user asked for; one who set nothing gets an empty mark.
        val batch = (interactor.getProfileMarks(listOf(0, 42)).blockingFirst() as Result.Success).data
        // getValue throws on a missing key, so this line also checks that both user ids came back
        // as keys.
        assertEquals(listOf("crown", ""), listOf(batch.getValue(0).id, batch.getValue(42).id))
    }

    @Test
    fun withoutPremiumSettingAMarkIsRefusedAndNothingIsKept() {
        val result = interactor.setProfileMark(0, crown, false).blockingFirst()

        // If the call had succeeded, the cast to Result.Error would throw instead.
        assertEquals(ForkPremiumErrorStatus.PREMIUM_SUBSCRIPTION_REQUIRED, (result as Result.Error).error.status)
        // Reads the DAO from the same Koin graph the repository uses; an empty list means no mark
        // was stored locally.
        assertEquals(emptyList<Any>(), GlobalContext.get().get<ProfileMarksDao>().getProfileMark(0).blockingGet())
        // Even after the refusal, a read still succeeds and returns a disabled mark.
        assertEquals(false, (interactor.getProfileMark(0).blockingFirst() as Result.Success).data.isEnabled)
    }
}
