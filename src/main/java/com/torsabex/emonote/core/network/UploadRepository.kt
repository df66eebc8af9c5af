/*
 * Wraps raw JPEG bytes as a multipart "file" part and posts it through UploadApi under the given
 * scope, returning an UploadResult.
 */
package com.torsabex.emonote.core.network

import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

@Singleton
class UploadRepository @Inject constructor(
    private val api: UploadApi,
) {
    /**
     * 上传一张已压缩好的 jpeg（原始字节，未 base64）。
     */
    suspend fun uploadImage(jpeg: ByteArray, scope: String = "public"): UploadResult {
        val requestBody = jpeg.toRequestBody("image/jpeg".toMediaType())
        // Each call makes a fresh UUID filename, so identical bytes still upload under distinct
        // names.
        val part = MultipartBody.Part.createFormData(
            name = "file",
            filename = "${UUID.randomUUID()}.jpg",
            body = requestBody,
        )
        return apiCall { api.uploadImage(scope, part) }
    }
}
