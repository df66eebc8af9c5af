package com.torsabex.emonote.feature.diary

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.torsabex.emonote.core.network.RemoteImage
import com.torsabex.emonote.designsystem.AppColor
import com.torsabex.emonote.designsystem.hex

private val CardShape = RoundedCornerShape(20.dp)

/**
 * 首页文件夹卡片：封面（本地优先，其次远端，否则纯色底）+ 底部标题栏 + 「更多」按钮；
 * 上锁时盖一层锁，点击走 [onUnlock]；有未读镜像报告时右上角红点。
 */
@Composable
fun DiaryCard(
    diary: DiaryUi,
    onMore: () -> Unit,
    onUnlock: () -> Unit,
    onClick: () -> Unit,
    hasUnseen: Boolean,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(0.75f)
            .clip(CardShape)
            .border(0.2.dp, AppColor.phoneButtonBorder, CardShape)
            .clickable { if (diary.locked) onUnlock() else onClick() },
    ) {
        when {
            diary.coverLocal != null -> AsyncImage(diary.coverLocal, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            !diary.coverUrl.isNullOrEmpty() -> RemoteImage(diary.coverUrl, Modifier.fillMaxSize())
            else -> Box(Modifier.fillMaxSize().background(hex(0x7B7B7B)))
        }
        if (diary.locked) {
            Box(
                Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.55f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.Lock, contentDescription = "已上锁", tint = Color.White, modifier = Modifier.size(28.dp))
            }
        }
        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(Color.Black.copy(alpha = 0.5f))
                .padding(start = 12.dp, end = 4.dp, top = 10.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                diary.title,
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.Black,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            Icon(
                Icons.Filled.MoreHoriz,
                contentDescription = "更多",
                tint = Color.White,
                modifier = Modifier.size(28.dp).clip(CircleShape).clickable(onClick = onMore).padding(4.dp),
            )
        }
        if (hasUnseen) {
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(10.dp)
                    .size(10.dp)
                    .clip(CircleShape)
                    .background(hex(0xD9483B)),
            )
        }
    }
}

/** 网格末尾的「新建」卡片。 */
@Composable
fun NewDiaryCard(onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(0.75f)
            .clip(CardShape)
            .background(AppColor.phoneButtonFill)
            .border(0.2.dp, AppColor.phoneButtonBorder, CardShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Icon(Icons.Filled.Add, contentDescription = null, tint = Color.White, modifier = Modifier.size(32.dp))
            Text("新建", color = Color.White, fontSize = 14.sp)
        }
    }
}

/** 首页顶部邀请横幅：点击打开邀请弹窗，右侧关闭。 */
@Composable
fun InviteBanner(
    onInvite: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(CardShape)
            .background(AppColor.phoneButtonFill)
            .border(0.2.dp, AppColor.phoneButtonBorder, CardShape)
            .clickable(onClick = onInvite)
            .padding(start = 16.dp, end = 8.dp, top = 14.dp, bottom = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("邀请好友", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text("邀请好友一起写真相笔记", color = AppColor.textOnDark, fontSize = 12.sp)
        }
        Icon(
            Icons.Filled.Close,
            contentDescription = "关闭",
            tint = Color.White.copy(alpha = 0.7f),
            modifier = Modifier.size(28.dp).clip(CircleShape).clickable(onClick = onDismiss).padding(6.dp),
        )
    }
}
