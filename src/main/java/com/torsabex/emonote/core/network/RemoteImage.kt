/*
 * Renders a network image in Compose. A MediaUrl from the Hilt application entry point turns the
 * source string into a display URL, and that URL becomes the model for Coil's AsyncImage.
 */
package com.torsabex.emonote.core.network

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import coil.compose.AsyncImage
import coil.compose.AsyncImagePainter
import dagger.hilt.android.EntryPointAccessors

/**
 * 从 Hilt 入口取 [MediaUrl]，用于把图片 source 解析成可显示的 URL。
 */
fun mediaUrlOf(context: Context): MediaUrl = EntryPointAccessors
    .fromApplication(context.applicationContext, MediaUrlEntryPoint::class.java)
    .mediaUrl()

/**
 * 渲染网络图：source 变化时重新解析显示 URL，解析完成前 model 为 null。
 */
@Composable
fun RemoteImage(
    source: String,
    modifier: Modifier = Modifier,
    scale: androidx.compose.ui.layout.ContentScale = androidx.compose.ui.layout.ContentScale.Crop,
    onState: ((AsyncImagePainter.State) -> Unit)? = null,
) {
    val ctx = LocalContext.current
    // The MediaUrl lookup runs once per Context, not on every recomposition.
    val mediaUrl = remember(ctx) { mediaUrlOf(ctx) }
    // This state is keyed on source, so a new source resets the URL to null and AsyncImage shows
    // nothing until the new resolution finishes.
    val url = remember(source) { mutableStateOf<String?>(null) }
    LaunchedEffect(source) {
        // The effect restarts whenever source changes and passes the current wall-clock time along
        // with it.
        url.value = mediaUrl.displayUrl(source, System.currentTimeMillis())
    }
    AsyncImage(
        model = url.value,
        contentDescription = null,
        modifier = modifier,
        contentScale = scale,
        onState = onState,
    )
}
