/*
 * Shows a legal document full screen in a WebView under a title bar with a close button,
 * overlaying a spinner while it loads and a tap-to-retry message when loading fails. Four state
 * values, remembered per document, tie it together. The WebViewClient callbacks set isLoading and
 * loadFailed, and two timed effects clear a spinner that lingers. A retry tap bumps retryToken,
 * which makes AndroidView's update block reload the URL. After each page finishes, scripts restyle
 * some documents and scroll one of them to its appendix heading.
 */
package com.torsabex.emonote.feature.common

import android.graphics.Color as AndroidColor
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.torsabex.emonote.designsystem.hex
import kotlinx.coroutines.delay

/**
 * The close button and the system back gesture both call onClose, so the caller decides what
 * closing means.
 */
@Composable
fun LegalDocumentScreen(
    document: LegalDocument,
    onClose: () -> Unit
) {
    // Each remember is keyed on document, so passing a different document discards all four values
    // and starts again from loading with no failure shown.
    var isLoading by remember(document) { mutableStateOf(true) }
    var loadFailed by remember(document) { mutableStateOf(false) }
    // Counter used only to signal a retry; each bump restarts the timeout effect and makes the
    // update block below reload the URL.
    var retryToken by remember(document) { mutableIntStateOf(0) }
    // It is a counter rather than a flag so that every visible commit, including one after a
    // retry, restarts the effect keyed on it.
    var pageVisibleToken by remember(document) { mutableIntStateOf(0) }

    // Treat a load that is still running after 10 s as failed
    LaunchedEffect(retryToken, isLoading) {
        // The effect restarts whenever isLoading or retryToken changes, so when loading ends the
        // pending delay is cancelled and this return leaves nothing running.
        if (!isLoading) return@LaunchedEffect
        // onPageStarted setting isLoading to true while it is already true does not restart the
        // effect, so the ten seconds count from when loading began; a page started at 0 s and
        // still loading at 10 s is marked failed.
        delay(10_000)
        if (isLoading) {
            isLoading = false
            loadFailed = true
        }
    }

    // Hide the spinner shortly after the page first becomes visible
    LaunchedEffect(pageVisibleToken) {
        // Zero means no page has become visible yet, so the first composition starts no timer.
        if (pageVisibleToken == 0) return@LaunchedEffect
        delay(1_500)
        // This can clear the spinner before onPageFinished fires, for a page that is visible but
        // still loading; loadFailed is untouched, so no error text appears.
        if (isLoading) isLoading = false
    }

    BackHandler(onBack = onClose)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .height(56.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = document.title,
                color = Color.Black.copy(alpha = 0.85f),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )

            // The close button overlays the start edge of the same bar, so the title stays centred
            // across the full width.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .padding(start = 16.dp)
                    .size(32.dp)
                    .background(hex(0x000000, 0.06f), CircleShape)
                    .clickable(onClick = onClose),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Filled.Close,
                    contentDescription = "关闭",
                    modifier = Modifier.size(16.dp),
                    tint = Color.Black.copy(alpha = 0.55f)
                )
            }
        }

        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = Alignment.TopStart
        ) {
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { context ->
                    WebView(context).apply {
                        setBackgroundColor(AndroidColor.WHITE)
                        overScrollMode = View.OVER_SCROLL_NEVER
                        // Asking the parent not to intercept keeps drags inside the WebView
                        // instead of letting enclosing containers claim them.
                        setOnTouchListener { view, _ ->
                            view.parent?.requestDisallowInterceptTouchEvent(true)
                            // Returning false leaves the event unconsumed, so the WebView still
                            // scrolls and handles taps itself.
                            false
                        }
                        // JavaScript must be enabled for the evaluateJavascript calls in
                        // onPageFinished to run.
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        webViewClient = object : WebViewClient() {
                            override fun onPageStarted(view: WebView?, url: String?, favicon: android.graphics.Bitmap?) {
                                isLoading = true
                                loadFailed = false
                            }

                            override fun onPageFinished(view: WebView?, url: String?) {
                                // Runs after every finished load, reloads included; the script
                                // first checks for its style element by id, so each page gets the
                                // style only once.
                                if (document == LegalDocument.SERVICE_AGREEMENT || document == LegalDocument.PRIVACY_POLICY || document == LegalDocument.THIRD_PARTY_INFORMATION_LIST) {
                                    // The CSS clamps the page to the viewport width, lets long
                                    // words wrap, and removes tap highlights and outlines from tab
                                    // buttons. It also adds a press scale and a panel fade-in,
                                    // dropping both when the user prefers reduced motion.
                                    view?.evaluateJavascript(
                                        """
                                        (function(){
                                            if (document.getElementById('emonote-platform-tab-motion')) return;
                                            var style = document.createElement('style');
                                            style.id = 'emonote-platform-tab-motion';
                                            style.textContent = `
                                                html, body {
                                                    width: 100% !important;
                                                    max-width: 100% !important;
                                                    overflow-x: hidden !important;
                                                }
                                                .wrap, .doc, .tabpanel {
                                                    width: 100% !important;
                                                    max-width: 100% !important;
                                                }
                                                .doc p, .doc h1, .doc h2, .doc .meta {
                                                    overflow-wrap: anywhere;
                                                    word-break: break-word;
                                                }
                                                .tabbtn {
                                                    -webkit-tap-highlight-color: transparent !important;
                                                    -webkit-user-select: none;
                                                    user-select: none;
                                                    outline: none !important;
                                                    transition: background .15s, color .15s, border-color .15s, transform .12s ease-out !important;
                                                }
                                                .tabbtn:focus, .tabbtn:focus-visible { outline: none !important; }
                                                .tabbtn:active { transform: scale(.96); }
                                                .tabpanel.active {
                                                    animation: emonote-platform-panel-in .22s cubic-bezier(.2,.8,.2,1) both;
                                                }
                                                @keyframes emonote-platform-panel-in {
                                                    from { opacity: 0; transform: translateY(6px); }
                                                    to { opacity: 1; transform: translateY(0); }
                                                }
                                                @media (prefers-reduced-motion: reduce) {
                                                    .tabbtn { transition: background .15s, color .15s, border-color .15s !important; }
                                                    .tabpanel.active { animation: none; }
                                                }
                                            `;
                                            document.head.appendChild(style);
                                        })();
                                        """.trimIndent(),
                                        null
                                    )
                                }
                                // For this document only, the script takes the first h2 under the
                                // element with id doc-android whose text contains the appendix
                                // heading and scrolls it to the top; if either element is missing,
                                // it does nothing.
                                if (document == LegalDocument.THIRD_PARTY_INFORMATION_LIST) {
                                    view?.evaluateJavascript(
                                        """
                                        (function(){
                                            var root = document.getElementById('doc-android');
                                            var target = root && Array.from(root.querySelectorAll('h2')).find(function(el){
                                                return el.textContent.indexOf('附录一：第三方信息共享清单') >= 0;
                                            });
                                            if (target) target.scrollIntoView({block:'start'});
                                        })();
                                        """.trimIndent(),
                                        null
                                    )
                                }
                                // Clearing isLoading also restarts the timeout effect, which then
                                // returns at once, cancelling its pending failure.
                                isLoading = false
                            }

                            // Called when the new page's content first becomes visible; each call
                            // restarts the 1.5 s effect.
                            override fun onPageCommitVisible(view: WebView?, url: String?) {
                                pageVisibleToken += 1
                            }

                            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                                // A null request is treated as the main frame; errors for
                                // subresources are ignored, so one broken asset does not hide a
                                // page that otherwise loaded.
                                if (request?.isForMainFrame != false) {
                                    isLoading = false
                                    loadFailed = true
                                }
                            }
                        }
                        loadUrl(document.url)
                    }
                },
                update = { webView ->
                    if (webView.tag != retryToken) {
                        // The tag records the retryToken this WebView last loaded for. A retry tap
                        // bumps the token and recomposition runs this block; the values now
                        // differ, so the URL loads again.
                        webView.tag = retryToken
                        webView.loadUrl(document.url)
                    }
                }
            )

            // The spinner takes priority over the error text; when neither flag is set, nothing
            // covers the page.
            when {
                isLoading -> {
                    CircularProgressIndicator(
                        modifier = Modifier
                            .size(28.dp)
                            .align(Alignment.Center),
                        color = Color.Black.copy(alpha = 0.4f)
                    )
                }
                loadFailed -> {
                    Text(
                        text = "加载失败，点击重试",
                        modifier = Modifier
                            .align(Alignment.Center)
                            .clickable {
                                // Both effect keys change here, so the spinner shows at once and a
                                // fresh ten-second timeout starts before the reload begins.
                                isLoading = true
                                loadFailed = false
                                retryToken += 1
                            }
                            .padding(horizontal = 20.dp, vertical = 10.dp),
                        color = Color.Black.copy(alpha = 0.6f),
                        fontSize = 14.sp
                    )
                }
            }
        }
    }
}
