/*
 * Fetches the user's service reports from CsRepository into two state flows and renders them as a
 * list page. load() sends one request per call and marks the page as loaded afterwards, whether or
 * not the request succeeded. ServiceReportsScreen calls load on entry and chooses among a spinner,
 * an empty message and the list from the reports and loaded values together. Each ReportRow shows
 * an advisor name with a fallback, the leading part of createdAt, and optional status and
 * action-guide lines.
 */
package com.torsabex.emonote.feature.service

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torsabex.emonote.designsystem.AppColor
import com.torsabex.emonote.designsystem.hex
import com.torsabex.emonote.feature.service.data.CsRepository
import com.torsabex.emonote.feature.service.data.ServiceReportItem
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** 服务报告列表（conversation/service-reports）。 */
@HiltViewModel
class ServiceReportsViewModel @Inject constructor(
    private val cs: CsRepository,
) : ViewModel() {
    private val _reports = MutableStateFlow<List<ServiceReportItem>>(emptyList())
    /**
     * Read-only views, so only this view model writes the list and the flag.
     */
    val reports: StateFlow<List<ServiceReportItem>> = _reports.asStateFlow()

    private val _loaded = MutableStateFlow(false)
    val loaded: StateFlow<Boolean> = _loaded.asStateFlow()

    /**
     * Each call launches its own request and does not cancel earlier ones, so the last request to
     * succeed sets the list.
     */
    fun load() {
        viewModelScope.launch {
            // A failed request keeps the list shown before.
            runCatching { cs.serviceReports() }.onSuccess { _reports.value = it }
            // Set after a success or a failure, so a failed first load ends on the empty message
            // rather than a spinner. Nothing sets it back to false.
            _loaded.value = true
        }
    }
}

/** 服务报告列表页：每次进入拉取一次，按条目显示顾问、日期、状态与行动指南。 */
@Composable
fun ServiceReportsScreen(onBack: () -> Unit, model: ServiceReportsViewModel = hiltViewModel()) {
    // Runs when the screen enters composition. Because the view model outlives the screen, reports
    // from an earlier visit appear at once while the refresh runs.
    LaunchedEffect(Unit) { model.load() }
    val reports by model.reports.collectAsState()
    val loaded by model.loaded.collectAsState()
    Column(Modifier.fillMaxSize().background(AppColor.loginBackground).statusBarsPadding()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("返回", color = Color.White, fontSize = 15.sp, modifier = Modifier.clickable(onClick = onBack))
            Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                Text("服务报告", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
            // This fixed-width box on the right balances the back label, so the title sits near
            // the middle of the row.
            Box(Modifier.padding(start = 30.dp))
        }
        when {
            // The spinner shows only while the list is empty and no load has finished. A reload
            // over an existing list keeps the list on screen.
            reports.isEmpty() && !loaded -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Color.White)
            }
            reports.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("暂无服务报告", color = hex(0xB8B8B8), fontSize = 14.sp)
            }
            else -> LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                items(reports) { ReportRow(it) }
            }
        }
    }
}

@Composable
private fun ReportRow(item: ServiceReportItem) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(hex(0x333333))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(item.advisorName ?: "顾问", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            // take(10) keeps the first ten characters, which is the date part of an ISO-8601
            // timestamp. A shorter string is kept whole, and null shows nothing.
            Text(item.createdAt?.take(10) ?: "", color = hex(0xB8B8B8), fontSize = 12.sp)
        }
        item.status?.let { Text(it, color = hex(0xD9D9D9), fontSize = 12.sp) }
        // A blank guide is skipped, so no empty text line is drawn.
        item.actionGuide?.takeIf { it.isNotBlank() }?.let { Text(it, color = Color.White, fontSize = 14.sp) }
    }
}
