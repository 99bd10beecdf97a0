/*
 * Posts a network health report to the backend and expects a wrapper whose data is Unit.
 */
package com.dalsaLix.storage.data.network.api.own

import com.dalsaLix.storage.data.network.model.request.nethealth.NetHealthReportRequest
import com.dalsaLix.storage.data.network.model.response.base.ApiBaseResponse
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.POST

interface NetHealthApi {
    @POST("submitNetworkAnalytics")
    fun submit(@Body request: NetHealthReportRequest): Observable<ApiBaseResponse<Unit>>
}
