package server

import com.dalsaLix.storage.data.network.api.own.ToDoApi
import com.dalsaLix.storage.data.network.handlers.impl.ToDoFirebaseErrorHandler
import com.dalsaLix.storage.data.network.model.error.firebase.ToDoErrorStatus
import com.dalsaLix.storage.data.network.model.request.todo.CreateInviteLinkRequest
import com.dalsaLix.storage.data.network.model.request.todo.CreateToDoFolderRequest
import com.dalsaLix.storage.data.network.model.request.todo.CreateToDoTaskRequest
import com.dalsaLix.storage.data.network.model.request.todo.GetToDoTaskRequest
import com.dalsaLix.storage.data.network.model.request.todo.ManageToDoTasksRequest
import com.dalsaLix.storage.data.network.model.request.todo.RedeemInviteRequest
import com.dalsaLix.storage.data.utils.extentions.toResult
import com.dalsaLix.storage.domain.model.Result
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import java.time.LocalDate
import java.time.LocalTime

/**
 * The app's to-do API (its requests, responses and error mapping) through Retrofit, with the JSON
 * settings and converters of the network module, against the backend replacement: what is sent is
 * kept and read back.
 */
@RunWith(RobolectricTestRunner::class)
class ToDoBackendTest {

    private lateinit var toDoApi: ToDoApi
    private val errorHandler = ToDoFirebaseErrorHandler()

    @Before
    fun setUp() {
        BackendServer.start()
        BackendServer.reset()
        val json = Json { ignoreUnknownKeys = true; isLenient = true; explicitNulls = false; encodeDefaults = true }
        // The responses' payloads are decoded with the JSON that the app registers in Koin.
        startKoin { modules(module { single { json } }) }
        toDoApi = Retrofit.Builder()
            .baseUrl(System.getProperty("app.api.url") + "api/")
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(ToDoApi::class.java)
    }

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun aCreatedTaskIsReadBackWithItsFieldsAndItsCheckedState() {
        val request = CreateToDoTaskRequest(
            name = "Buy milk", description = "2 l", date = LocalDate.of(2026, 12, 16), time = LocalTime.of(9, 30),
            folderId = null, reminder = null, timeZoneOffset = 0, priority = "HIGH", repeat = "WEEKLY",
        )
        val created = toDoApi.createTask(request).blockingFirst().toResult(errorHandler) as Result.Success
        toDoApi.checkTasks(ManageToDoTasksRequest(listOf(created.data.id))).blockingFirst()

        val read = toDoApi.getTask(GetToDoTaskRequest(created.data.id)).blockingFirst().toResult(errorHandler) as Result.Success
        assertEquals(listOf("Buy milk", "2 l", "2026-12-16", "09:30", "HIGH", "WEEKLY", "DONE", true),
            with(read.data) { listOf(name, description, date, time, priority, repeat, status, isRepeatActive) })
    }

    @Test
    fun redeemingAnInviteToAFolderAlreadyJoinedIsRefused() {
        val folder = toDoApi.createFolder(CreateToDoFolderRequest("Home")).blockingFirst().toResult(errorHandler) as Result.Success
        val link = toDoApi.createInviteLink(CreateInviteLinkRequest(folder.data.folderId!!)).blockingFirst()
            .toResult(errorHandler) as Result.Success

        val redeemed = toDoApi.redeemInvite(RedeemInviteRequest(link.data.id)).blockingFirst().toResult(errorHandler)
        assertEquals(ToDoErrorStatus.ALREADY_FOLDER_PARTICIPANT, (redeemed as Result.Error).error.status)
        val unknown = toDoApi.redeemInvite(RedeemInviteRequest("none")).blockingFirst().toResult(errorHandler)
        assertEquals(ToDoErrorStatus.INVITE_LINK_NOT_ACTIVE, (unknown as Result.Error).error.status)
    }
}
