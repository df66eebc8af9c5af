package com.torsabex.emonote.core.network

import com.torsabex.emonote.core.auth.SessionGenerationClock
import java.io.IOException
import retrofit2.HttpException

/**
 * Wraps a Retrofit call: maps the envelope business code to [ApiError] and
 * unwraps the payload.
 *
 * HTTP 401 and business code 401 sign the session out via
 * [SessionEvents.emitSignOut].
 */
suspend inline fun <T> apiCall(block: suspend () -> ApiEnvelope<T>): T {
    // Session generation at request time, passed along with any sign-out.
    val capturedGeneration = SessionGenerationClock.current()
    // The generation is read before the call so a sign-out only ends the session that issued this
    // request, not one started while it was in flight.
    val envelope = try {
        block()
    } catch (err: HttpException) {
        // Only 401 signs out. Every other HTTP status becomes Http(status) and keeps the session.
        if (err.code() == 401) {
            SessionEvents.emitSignOut(capturedGeneration)
            throw ApiError.Unauthorized
        }
        throw ApiError.Http(err.code())
    } catch (err: IOException) {
        // HttpException is not an IOException, so each catch handles only its own failures. Any
        // other exception from block passes through unmapped.
        throw ApiError.Transport(err)
    }

    // HTTP 200 can still carry business code 401, which signs out the same way as a
    // transport-level 401.
    if (envelope.code == 401) {
        SessionEvents.emitSignOut(capturedGeneration)
        throw ApiError.Unauthorized
    }

    // Any other code fails with that code, plus a fixed fallback text when message is null. For
    // example, a 500 with no message becomes Business(500, fallback).
    if (envelope.code != 200) {
        throw ApiError.Business(envelope.code, envelope.message ?: "请求失败")
    }

    // Code 200 with null data is treated as an error; use apiCallUnit when no payload is expected.
    return envelope.data ?: throw ApiError.Empty
}


/** apiCall variant for endpoints whose payload is absent or irrelevant. */
suspend inline fun <T> apiCallUnit(block: suspend () -> ApiEnvelope<T>) {
    // Same error mapping as apiCall, but the payload is never read, so null data is accepted.
    val capturedGeneration = SessionGenerationClock.current()
    // This mapping duplicates apiCall's; any change to the 401 or error rules has to be made in
    // both.
    val envelope = try {
        block()
    } catch (err: HttpException) {
        if (err.code() == 401) {
            SessionEvents.emitSignOut(capturedGeneration)
            throw ApiError.Unauthorized
        }
        throw ApiError.Http(err.code())
    } catch (err: IOException) {
        throw ApiError.Transport(err)
    }

    if (envelope.code == 401) {
        SessionEvents.emitSignOut(capturedGeneration)
        throw ApiError.Unauthorized
    }

    if (envelope.code != 200) {
        throw ApiError.Business(envelope.code, envelope.message ?: "请求失败")
    }
}
