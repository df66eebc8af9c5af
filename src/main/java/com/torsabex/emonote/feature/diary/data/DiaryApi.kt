/*
 * Declares the diary endpoints as suspend Retrofit calls, and Retrofit generates their
 * implementation. Paths are resolved relative to its base URL. Most methods return the decoded
 * ApiEnvelope directly, so a non-2xx reply is thrown as an HttpException. useMirror alone returns
 * Response, so the caller can read the HTTP status itself. Null @Query values, such as list's
 * folderId and date or useMirror's privacyAcknowledged, are left out of the URL. list asks for
 * page 1 with 20 items unless told otherwise.
 */
package com.torsabex.emonote.feature.diary.data

import com.torsabex.emonote.core.network.ApiEnvelope
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * 日记 REST 接口：列表、搜索、删除、情绪镜子、文件夹、配额与 AI 联动（companion / draft）。
 */
interface DiaryApi {

    // ── 列表 / 搜索 ───────────────────────────────────────────────
    @GET("diary/list")
    suspend fun list(
        @Query("folderId") folderId: Long? = null,
        @Query("date") date: String? = null,
        @Query("page") page: Int = 1,
        @Query("size") size: Int = 20,
    ): ApiEnvelope<PageDTO<DiaryDTO>>

    @GET("diary/{diaryId}")
    suspend fun getDiary(@Path("diaryId") diaryId: Long): ApiEnvelope<DiaryDTO>

    /**
     * Without an explicit limit the request carries limit=30, and q is URL-encoded into the query
     * string.
     */
    @GET("diary/search")
    suspend fun search(
        @Query("q") q: String,
        @Query("limit") limit: Int = 30,
    ): ApiEnvelope<List<DiarySearchHit>>

    // ── 删除 ─────────────────────────────────────────────────────
    @DELETE("diary/{diaryId}")
    suspend fun deleteDiary(@Path("diaryId") diaryId: Long): ApiEnvelope<kotlinx.serialization.json.JsonElement>

    /** 按 client_token 删除日记。 */
    @DELETE("diary/by-token/{token}")
    suspend fun deleteDiaryByToken(@Path("token") clientToken: String): ApiEnvelope<kotlinx.serialization.json.JsonElement>

    // ── 情绪镜子 ─────────────────────────────────────────────────
    @GET("diary/{diaryId}/mirror-report")
    suspend fun mirrorReport(@Path("diaryId") diaryId: Long): ApiEnvelope<MirrorReportDTO>

    /**
     * The converter serializes the feedback body as JSON, and the reply stays an untyped
     * JsonObject for the caller to read.
     */
    @POST("diary/{diaryId}/mirror-feedback")
    suspend fun mirrorFeedback(
        @Path("diaryId") diaryId: Long,
        @Body body: MirrorFeedbackRequest,
    ): ApiEnvelope<JsonObject>

    /** 返回完整 [Response]（含 HTTP 状态）。 */
    @POST("diary/{diaryId}/use-mirror")
    suspend fun useMirror(
        @Path("diaryId") diaryId: Long,
        @Query("privacyAcknowledged") privacyAcknowledged: Boolean? = null,
    ): Response<ApiEnvelope<JsonObject>>

    // ── 文件夹 ───────────────────────────────────────────────────
    @GET("diary/folders")
    suspend fun folders(): ApiEnvelope<List<DiaryFolderDTO>>

    @POST("diary/folders")
    suspend fun createFolder(@Body body: FolderBody): ApiEnvelope<DiaryFolderDTO>

    /**
     * Takes the same FolderBody as createFolder, but the reply is not decoded into a folder and is
     * only kept as a JsonElement.
     */
    @PUT("diary/folders/{folderId}")
    suspend fun updateFolder(
        @Path("folderId") folderId: Long,
        @Body body: FolderBody,
    ): ApiEnvelope<kotlinx.serialization.json.JsonElement>

    /**
     * Unlike the other delete calls, the reply decodes into FolderDeleteResult.
     */
    @DELETE("diary/folders/{folderId}")
    suspend fun deleteFolder(@Path("folderId") folderId: Long): ApiEnvelope<FolderDeleteResult>

    // ── 镜像配额 ─────────────────────────────────────────────────
    @GET("diary/mirror/quota")
    suspend fun mirrorQuota(): ApiEnvelope<Int>

    // ── 联动 ─────────────────────────────────────────────────────
    @POST("diary/companion")
    suspend fun companion(@Body body: CompanionBody): ApiEnvelope<CompanionResult>

    /**
     * Reads the block as a raw JsonObject, and ackSafetyBlock below posts the acknowledgement for
     * the same diaryId.
     */
    @GET("diary/{diaryId}/safety-block")
    suspend fun safetyBlock(@Path("diaryId") diaryId: Long): ApiEnvelope<JsonObject>

    @POST("diary/{diaryId}/safety-block/ack")
    suspend fun ackSafetyBlock(@Path("diaryId") diaryId: Long): ApiEnvelope<kotlinx.serialization.json.JsonElement>

    /**
     * Replies with the same CompanionResult type as companion, so both calls can be handled alike.
     */
    @POST("diary/draft")
    suspend fun draft(@Body body: DiaryDraftBody): ApiEnvelope<CompanionResult>

    // ── 镜像额度批次 ─────────────────────────────────────────────
    /** GET `diary/mirror/quota/lots`：额度批次列表。 */
    @GET("diary/mirror/quota/lots")
    suspend fun mirrorQuotaLots(): ApiEnvelope<List<MirrorQuotaLot>>
}
