/*
 * Declares the backend endpoints as Retrofit suspend calls resolved against ApiClient's base URL.
 * Calls returning a decoded body throw on a non-2xx status.
 */
package com.factory.testapp.data

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface ApiService {
    @POST("api/device-panel/heartbeat")
    suspend fun heartbeat(@Body body: HeartbeatRequest): HeartbeatResponse

    @POST("api/device-panel/qr/register")
    suspend fun qrRegister(@Body body: QrRegisterRequest): QrRegisterResponse

    @GET("api/device-panel/qr/poll")
    suspend fun qrPoll(): QrPollResponse

    @POST("api/auth/login")
    suspend fun login(@Body body: LoginRequest): LoginResponse

    @POST("api/device-panel/qr/scan")
    suspend fun qrScan(@Body body: QrScanRequest): QrScanResponse

    /**
     * Returns the raw Response, so callers check the status themselves.
     */
    @POST("api/test-records")
    suspend fun syncOfflineRecord(@Body body: OfflineRecordRequest): Response<Unit>
}
