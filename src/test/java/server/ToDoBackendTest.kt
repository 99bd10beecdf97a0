package server

import com.dalsaLix.storage.data.locale.db.database.databaseModule
import com.dalsaLix.storage.data.network.api.own.ToDoApi
import com.dalsaLix.storage.data.network.handlers.impl.ApiErrorHandler
import com.dalsaLix.storage.data.network.handlers.impl.ToDoFirebaseErrorHandler
import com.dalsaLix.storage.data.network.model.error.firebase.ToDoErrorStatus
import com.dalsaLix.storage.data.repository.todo.ToDoRepositoryImpl
import com.dalsaLix.storage.data.utils.rx.AppSchedulers
import com.dalsaLix.storage.domain.gateway.TelegramGateway
import com.dalsaLix.storage.domain.interactor.todo.ToDoInteractor
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.todo.SmartFolder
import com.dalsaLix.storage.domain.model.todo.ToDoFolder
import com.dalsaLix.storage.domain.model.todo.ToDoPriority
import com.dalsaLix.storage.domain.model.todo.ToDoRepeat
import com.dalsaLix.storage.domain.model.todo.ToDoSortOption
import com.dalsaLix.storage.domain.model.todo.ToDoTask
import com.dalsaLix.storage.domain.model.todo.ToDoTaskReminder
import com.dalsaLix.storage.domain.model.todo.ToDoTaskStatus
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.telegram.messenger.UserConfig
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import java.lang.reflect.Proxy
import java.time.LocalDate
import java.time.LocalTime
import java.time.temporal.ChronoUnit

/**
 * The to-do jobs through the app's ToDoInteractor and ToDoRepositoryImpl, built as the pending Koin
 * modules build them (Room from databaseModule, ToDoApi through Retrofit with the network module's
 * JSON settings), against the backend replacement: what is sent is kept and read back. The app's
 * TelegramGatewayImpl is not in the build yet, so the selected account is read from UserConfig here.
 */
@RunWith(RobolectricTestRunner::class)
class ToDoBackendTest {

    private lateinit var toDo: ToDoInteractor

    @Before
    fun setUp() {
        BackendServer.start()
        BackendServer.reset()
        // explicitNulls = false leaves null fields out of what is sent and reads missing ones as
        // null. encodeDefaults = true sends fields that hold their default values, and unknown
        // keys in replies are skipped.
        val json = Json { ignoreUnknownKeys = true; isLenient = true; explicitNulls = false; encodeDefaults = true }
        stopKoin() // the app's start has started Koin; this test starts its own
        startKoin {
            androidContext(RuntimeEnvironment.getApplication())
            modules(databaseModule, org.koin.dsl.module { single { json } })
        }
        // The base URL is the app.api.url property followed by api/, so the property must itself
        // end in a slash, or api/ is joined onto its last segment.
        val api = Retrofit.Builder()
            .baseUrl(System.getProperty("app.api.url") + "api/")
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(ToDoApi::class.java)
        // Only getSelectedAccountId answers, with the selected account's client user id. Every
        // other call returns null, and for a method with a primitive return type that makes the
        // proxy throw NullPointerException.
        val account = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(TelegramGateway::class.java)) { _, method, _ ->
            if (method.name == "getSelectedAccountId") UserConfig.getInstance(UserConfig.selectedAccount).clientUserId else null
        } as TelegramGateway
        // Each koin.get() resolves by the repository's constructor parameter type from the graph
        // just started.
        val koin = GlobalContext.get()
        toDo = ToDoInteractor(
            ToDoRepositoryImpl(api, koin.get(), koin.get(), account, AppSchedulers(), ApiErrorHandler(), ToDoFirebaseErrorHandler()),
            AppSchedulers(),
        )
    }

    @After
    fun tearDown() {
        // Koin is stopped again so that no started graph is left behind, since startKoin throws
        // when one is already running.
        stopKoin()
    }

    /**
     * A Success whose data is null also fails, because the elvis throw covers both a non-success
     * result and a null value.
     */
    private fun <T> Result<T>.value(): T = (this as? Result.Success)?.data ?: throw AssertionError("not a success: $this")

    /**
     * Leaves description, time, folder and reminder null and repeat NONE, so only the name, date
     * and priority vary.
     */
    private fun createTask(name: String, date: LocalDate?, priority: ToDoPriority): ToDoTask =
        toDo.createTask(name, null, date, null, null, null, priority, ToDoRepeat.NONE).blockingFirst().value()

    private fun namesIn(folder: ToDoFolder, sort: ToDoSortOption = ToDoSortOption.CUSTOM): List<String> =
        toDo.getFolderTasks(folder.folderId, folder.smartFolder, false, sort.rawName, 1, 50).blockingFirst().value().tasks.map { it.name }

    @Test
    fun aCreatedTaskIsReadBackWithItsFieldsAndItsCheckedState() {
        val created = toDo.createTask(
            "Buy milk", "2 l", LocalDate.of(2026, 12, 16), LocalTime.of(9, 30), null,
            ToDoTaskReminder(15, ChronoUnit.MINUTES), ToDoPriority.HIGH, ToDoRepeat.WEEKLY,
        ).blockingFirst().value()
        toDo.checkTasks(listOf(created.id)).blockingFirst().value()

        val read = toDo.getTask(created.id).blockingFirst().value()
        // Checking changes only the status: the task read back must equal the created one with
        // status DONE, so every other field survives the round trip.
        assertEquals(created.copy(status = ToDoTaskStatus.DONE), read)
        assertEquals(listOf("Buy milk", "2 l", LocalDate.of(2026, 12, 16), LocalTime.of(9, 30), ToDoTaskReminder(15, ChronoUnit.MINUTES), ToDoPriority.HIGH, ToDoRepeat.WEEKLY),
            with(read) { listOf(name, description, date, time, reminder, priority, repeat) })
    }

    @Test
    fun tasksAreScheduledIntoTodayMovedToAFolderAndSorted() {
        toDo.createFolder("Home").blockingFirst().value()
        // The folder is read back from the list by name to get it with its backend id.
        val home = toDo.getFolders().blockingFirst().value().single { it.name == "Home" }
        val today = ToDoFolder(smartFolder = SmartFolder.TODAY, name = "")
        val later = createTask("Later", LocalDate.now().plusDays(1), ToDoPriority.LOW)
        createTask("Now", LocalDate.now(), ToDoPriority.HIGH)
        // Only the task dated today is in today's list; the task dated tomorrow is not.
        assertEquals(listOf("Now"), namesIn(today))

        // The edit sends the whole task again: its folder takes it out of the inbox, its date puts
        // it in today's list.
        toDo.updateTask(later.copy(folder = home, date = LocalDate.now())).blockingFirst().value()
        assertEquals(listOf("Later"), namesIn(home))
        // Now has no folder, so it stays in the inbox, while Later has left it.
        assertEquals(listOf("Now"), namesIn(ToDoFolder(smartFolder = SmartFolder.INBOX, name = "")))
        // The priority sorts order tasks by level: Now (HIGH) comes before Later (LOW), and the
        // low-to-high sort reverses that.
        assertEquals(listOf("Now", "Later"), namesIn(today, ToDoSortOption.PRIORITY_HIGH_LOW))
        assertEquals(listOf("Later", "Now"), namesIn(today, ToDoSortOption.PRIORITY_LOW_HIGH))
    }

    @Test
    fun aRefusedCallComesBackAsAnErrorResultWithTheServersReason() {
        // The fifth argument is a folder id that the backend does not know, so the call comes back
        // as an Error result instead of throwing; a success would fail the cast.
        val created = toDo.createTask("Elsewhere", null, null, null, "F-none", null, null, null).blockingFirst()
        assertEquals(ToDoErrorStatus.FOLDER_NOT_FOUND, (created as Result.Error).error.status)
        val redeemed = toDo.redeemInvite("none").blockingFirst()
        // An unknown invite code is refused as not active.
        assertEquals(ToDoErrorStatus.INVITE_LINK_NOT_ACTIVE, (redeemed as Result.Error).error.status)
    }
}
