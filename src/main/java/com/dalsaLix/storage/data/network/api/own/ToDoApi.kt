package com.dalsaLix.storage.data.network.api.own

import com.dalsaLix.storage.data.network.model.request.todo.ChangeVisibilitySmartFolderRequest
import com.dalsaLix.storage.data.network.model.request.todo.CreateInviteLinkRequest
import com.dalsaLix.storage.data.network.model.request.todo.CreateToDoFolderRequest
import com.dalsaLix.storage.data.network.model.request.todo.CreateToDoTaskRequest
import com.dalsaLix.storage.data.network.model.request.todo.GetToDoFolderRequest
import com.dalsaLix.storage.data.network.model.request.todo.GetToDoFolderTasksRequest
import com.dalsaLix.storage.data.network.model.request.todo.GetToDoFoldersRequest
import com.dalsaLix.storage.data.network.model.request.todo.GetToDoTaskRequest
import com.dalsaLix.storage.data.network.model.request.todo.ManageInviteLinkRequest
import com.dalsaLix.storage.data.network.model.request.todo.ManageToDoFolderRequest
import com.dalsaLix.storage.data.network.model.request.todo.ManageToDoTasksRequest
import com.dalsaLix.storage.data.network.model.request.todo.RedeemInviteRequest
import com.dalsaLix.storage.data.network.model.request.todo.ReorderTasksRequest
import com.dalsaLix.storage.data.network.model.request.todo.ReorderToDoFoldersRequest
import com.dalsaLix.storage.data.network.model.request.todo.SearchToDoTasksRequest
import com.dalsaLix.storage.data.network.model.request.todo.UpdateToDoFolderRequest
import com.dalsaLix.storage.data.network.model.request.todo.UpdateToDoTaskRequest
import com.dalsaLix.storage.data.network.model.response.base.ApiBaseResponse
import com.dalsaLix.storage.data.network.model.response.todo.GetToDoSyncTokenResponse
import com.dalsaLix.storage.data.network.model.response.todo.GetToDoTasksResponse
import com.dalsaLix.storage.data.network.model.response.todo.ToDoFolderResponse
import com.dalsaLix.storage.data.network.model.response.todo.ToDoInviteLinkResponse
import com.dalsaLix.storage.data.network.model.response.todo.ToDoTaskResponse
import io.reactivex.Observable
import kotlinx.serialization.json.JsonObject
import retrofit2.http.Body
import retrofit2.http.POST

/** The to-do backend, through the to-do client (x-uid, x-device-id, x-sync-token). */
interface ToDoApi {
    /**
     * Takes no input of its own: with no argument the default body is EMPTY, posted as {}.
     */
    @POST("todo/issueSyncToken")
    fun getSyncToken(@Body request: JsonObject = EMPTY): Observable<ApiBaseResponse<GetToDoSyncTokenResponse>>

    /**
     * Replies with a full folder, unlike removeFolder and updateFolder, which reply with Unit.
     */
    @POST("todo/createFolder")
    fun createFolder(@Body request: CreateToDoFolderRequest): Observable<ApiBaseResponse<ToDoFolderResponse>>

    @POST("todo/getFolder")
    fun getFolder(@Body request: GetToDoFolderRequest): Observable<ApiBaseResponse<ToDoFolderResponse>>

    /**
     * Same folder shape as getFolder, returned as a list.
     */
    @POST("todo/getFolders")
    fun getFolders(@Body request: GetToDoFoldersRequest): Observable<ApiBaseResponse<List<ToDoFolderResponse>>>

    /**
     * Replies with bare strings rather than folder objects, and the body defaults to EMPTY.
     */
    @POST("todo/getRecommendedFolders")
    fun getRecommendedFolders(@Body request: JsonObject = EMPTY): Observable<ApiBaseResponse<List<String>>>

    /**
     * removeFolder and leaveFolder take the same request type and differ only in path.
     */
    @POST("todo/removeFolder")
    fun removeFolder(@Body request: ManageToDoFolderRequest): Observable<ApiBaseResponse<Unit>>

    @POST("todo/updateFolder")
    fun updateFolder(@Body request: UpdateToDoFolderRequest): Observable<ApiBaseResponse<Unit>>

    /**
     * Replies with a list of folders, not a single one.
     */
    @POST("todo/redeemInvite")
    fun redeemInvite(@Body request: RedeemInviteRequest): Observable<ApiBaseResponse<List<ToDoFolderResponse>>>

    @POST("todo/leaveFolder")
    fun leaveFolder(@Body request: ManageToDoFolderRequest): Observable<ApiBaseResponse<Unit>>

    @POST("todo/reorderFolders")
    fun reorderFolders(@Body request: ReorderToDoFoldersRequest): Observable<ApiBaseResponse<Unit>>

    @POST("todo/createTask")
    fun createTask(@Body request: CreateToDoTaskRequest): Observable<ApiBaseResponse<ToDoTaskResponse>>

    /**
     * getFolderTasks and searchTasks share the reply type GetToDoTasksResponse, so one parser
     * serves both.
     */
    @POST("todo/getFolderTasks")
    fun getFolderTasks(@Body request: GetToDoFolderTasksRequest): Observable<ApiBaseResponse<GetToDoTasksResponse>>

    @POST("todo/getTask")
    fun getTask(@Body request: GetToDoTaskRequest): Observable<ApiBaseResponse<ToDoTaskResponse>>

    /**
     * removeTasks, checkTasks and uncheckTasks all take ManageToDoTasksRequest, and only the path
     * chooses the action.
     */
    @POST("todo/removeTasks")
    fun removeTasks(@Body request: ManageToDoTasksRequest): Observable<ApiBaseResponse<Unit>>

    @POST("todo/checkTasks")
    fun checkTasks(@Body request: ManageToDoTasksRequest): Observable<ApiBaseResponse<Unit>>

    @POST("todo/uncheckTasks")
    fun uncheckTasks(@Body request: ManageToDoTasksRequest): Observable<ApiBaseResponse<Unit>>

    /**
     * Returns the updated task, whereas updateFolder replies with Unit.
     */
    @POST("todo/updateTask")
    fun updateTask(@Body request: UpdateToDoTaskRequest): Observable<ApiBaseResponse<ToDoTaskResponse>>

    @POST("todo/searchTasks")
    fun searchTasks(@Body request: SearchToDoTasksRequest): Observable<ApiBaseResponse<GetToDoTasksResponse>>

    /**
     * Replies with the new link; removeInviteLink takes a ManageInviteLinkRequest instead.
     */
    @POST("todo/createInviteLink")
    fun createInviteLink(@Body request: CreateInviteLinkRequest): Observable<ApiBaseResponse<ToDoInviteLinkResponse>>

    @POST("todo/removeInviteLink")
    fun removeInviteLink(@Body request: ManageInviteLinkRequest): Observable<ApiBaseResponse<Unit>>

    /**
     * hideSmartFolder and enableSmartFolder share one request type, and only the path decides the
     * visibility.
     */
    @POST("todo/hideSmartFolder")
    fun hideSmartFolder(@Body request: ChangeVisibilitySmartFolderRequest): Observable<ApiBaseResponse<Unit>>

    @POST("todo/enableSmartFolder")
    fun enableSmartFolder(@Body request: ChangeVisibilitySmartFolderRequest): Observable<ApiBaseResponse<Unit>>

    @POST("todo/reorderTasks")
    fun reorderTasks(@Body request: ReorderTasksRequest): Observable<ApiBaseResponse<Unit>>

    companion object {
        // Built once and shared by every default body. JsonObject is read-only, so one call can't
        // change what another sends.
        private val EMPTY = JsonObject(emptyMap())
    }
}
