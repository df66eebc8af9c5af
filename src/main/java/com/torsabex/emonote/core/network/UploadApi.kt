/*
 * Retrofit declaration that uploads one image as a multipart part under a scope query parameter
 * and returns an enveloped UploadResult.
 */
package com.torsabex.emonote.core.network

import okhttp3.MultipartBody
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

interface UploadApi {
    /** 以 multipart 上传图片。 */
    @Multipart
    @POST("upload/image")
    suspend fun uploadImage(
        @Query("scope") scope: String,
        @Part file: MultipartBody.Part,
    ): ApiEnvelope<UploadResult>
}
