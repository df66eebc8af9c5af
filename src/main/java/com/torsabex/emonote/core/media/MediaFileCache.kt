package com.torsabex.emonote.core.media

import android.content.Context
import android.util.Log
import java.io.File
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * On-disk cache for remote-media attachments, fetched with a plain OkHttp [client].
 *
 * Callers get either an already-downloaded [localFile] or `null`, in which case [ensureCached]
 * kicks off the download in the background.
 *
 * Downloads are streamed straight to disk, so nothing is buffered in memory. Writes land via a
 * temp file + rename, so an interrupted download doesn't leave a half-written file that
 * [localFile] would mistake for a complete one. Process-lifetime memoised: the downloading set is
 * tracked in memory and each URL is validated against the server at most once per run (ETag
 * revalidation).
 */
object MediaFileCache {
    private const val TAG = "MediaFileCache"

    private lateinit var dir: File
    internal val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    // Process-lifetime: a URL is downloaded at most once at a time, and revalidated against the
    // server at most once per run.
    internal val downloading: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val revalidated: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val scope = CoroutineScope(Dispatchers.IO)

    fun init(context: Context) {
        if (::dir.isInitialized) return
        dir = File(context.cacheDir, "media-cache").apply { mkdirs() }
    }

    // Cache key = 64-bit FNV-1a of the URL + the path's extension (at most 5 characters), so
    // decoders that look at the filename still recognise the format.
    private fun fileFor(url: String): File {
        // Equals 0xcbf29ce484222325 reinterpreted as a two's-complement Long; multiplication below
        // wraps modulo 2^64, which is exactly what FNV-1a needs.
        var hash = -3750763034362895579L // FNV-1a 64-bit offset basis, as signed Long
        for (byte in url.toByteArray()) {
            // Masking with 0xff stops negative bytes from sign-extending and flipping the high 56
            // bits of the hash.
            hash = (hash xor (byte.toLong() and 0xff)) * 1099511628211L
        }
        // Converting to ULong first keeps the hex key unsigned, so the name never starts with a
        // minus sign and is at most 16 hex digits.
        val key = hash.toULong().toString(16)
        // Malformed URLs make URI throw; they then simply get no extension rather than failing the
        // lookup.
        val extension = runCatching { URI(url).path }.getOrNull()
            ?.substringAfterLast('.', "")
            ?.takeIf { it.isNotEmpty() && it.length <= 5 }
        return File(dir, if (extension != null) "$key.$extension" else key)
    }

    // Sidecar holding the ETag from the last download, used to detect a replaced object.
    internal fun etagFile(f: File): File = File(f.parentFile, f.name + ".etag")

    /** The cached file for [url], or `null` if it hasn't been downloaded yet. Safe to call from the
     *  main thread: it only stats a file. */
    fun localFile(url: String): File? {
        if (!::dir.isInitialized) return null
        return fileFor(url).takeIf { it.exists() }
    }

    /**
     * Downloads [url] to the cache if it isn't there yet, and — once per process — revalidates an
     * existing copy against the server via ETag, re-downloading when the object has been replaced.
     * Fire-and-forget: poll [localFile] to discover when the cache file appears. No-op for URLs
     * already being fetched or already revalidated this run.
     */
    fun ensureCached(url: String) {
        if (!::dir.isInitialized) return
        val f = fileFor(url)
        if (f.exists()) revalidateIfNeeded(url, f) else download(url, f)
    }

    /** HEAD the URL at most once per process and re-download when the ETag changed. */
    private fun revalidateIfNeeded(url: String, f: File) {
        // add returns false when the URL is already present, so only the first caller this run
        // issues the HEAD.
        if (!revalidated.add(url)) return
        scope.launch {
            try {
                client.newCall(Request.Builder().url(url).head().build()).execute().use { resp ->
                    if (resp.isSuccessful) {
                        val etag = resp.header("ETag")
                        val cachedTag = etagFile(f).takeIf { it.exists() }?.readText()
                        // A missing sidecar reads as null, so any ETag from the server triggers a
                        // re-download; a server without ETags never does.
                        if (etag != null && etag != cachedTag) download(url, f)
                    }
                }
            } catch (e: Throwable) {
                Log.w(TAG, "revalidate failed", e)
            }
        }
    }

    internal fun download(url: String, f: File) {
        // Claims the URL before launching, so concurrent callers cannot start a second download of
        // the same file.
        if (!downloading.add(url)) return
        scope.launch {
            try {
                client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                    if (!resp.isSuccessful) return@launch
                    val tmp = File(f.parentFile, f.name + ".tmp")
                    resp.body?.byteStream()?.use { input -> tmp.outputStream().use { input.copyTo(it) } }
                    // The rename is what makes the file visible to localFile, so a crash mid-copy
                    // leaves only the .tmp behind.
                    tmp.renameTo(f)
                    // Written after the rename, so the sidecar never describes content that has
                    // not landed yet.
                    resp.header("ETag")?.let { etagFile(f).writeText(it) }
                }
            } catch (e: Throwable) {
                Log.w(TAG, "download failed", e)
            } finally {
                // Released in finally so that a failed or non-2xx fetch can be retried by a later
                // ensureCached.
                downloading.remove(url)
            }
        }
    }
}
