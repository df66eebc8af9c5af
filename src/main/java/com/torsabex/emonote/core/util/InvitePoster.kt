/*
 * Renders an invite poster for a given code entirely on a Canvas. It then writes the poster as a
 * PNG either into the shared Pictures/EmoNote album or into the app cache, where a FileProvider
 * URI backs a share chooser. Both saveToAlbum and createShareIntent call render, compress the
 * result at full quality and recycle the bitmap in finally, so no rendered Bitmap outlives the
 * call that made it. Layout values are written in design points and pass through s, which
 * multiplies by SCALE. fileName turns the code into the file name both writers use.
 */
package com.torsabex.emonote.core.util

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.content.ContentValues
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.core.content.FileProvider
import com.torsabex.emonote.R
import java.io.File
import java.io.FileOutputStream

/**
 * 邀请海报：EmoNote 品牌 + 邀请码 + 福利说明 + 跳转二维码（长按识别/下载）。
 * 本地 Canvas 合成：深色底 + 顶部装饰图 + 程序绘制的文字/二维码。
 */
object InvitePoster {
    /**
     * The poster is a fixed 1080×1845 pixel bitmap, independent of screen density; SCALE is
     * 1080/301 ≈ 3.588 px per design point.
     */
    private const val CARD_W = 1080f
    private const val CARD_H = 1845f
    // 按设计稿 pt 定义，统一乘缩放把 pt 换算为导出 PNG 像素
    private val SCALE = CARD_W / 301f

    /** 邀请二维码指向的链接 */
    fun inviteUrl(code: String): String = QrCode.inviteUrl(code)

    /**
     * drawText places text by its baseline, so each text's top plus its textSize is used as the
     * baseline; e.g. the title lands at s(15)+s(35.76) ≈ 182 px. The caller owns the returned
     * bitmap and must recycle it.
     */
    fun render(code: String, context: Context, rewardCount: Int = 1): Bitmap {
        val bmp = Bitmap.createBitmap(CARD_W.toInt(), CARD_H.toInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val cx = CARD_W / 2f

        // 深色底 + 圆角
        canvas.drawColor(Color.parseColor("#242424"))
        val shape = Path().apply {
            // The radius is s(6.47) ≈ 23 px. The background was filled before this clip, so the
            // corners keep the dark fill; the clip only limits the drawing that follows.
            addRoundRect(RectF(0f, 0f, CARD_W, CARD_H), s(6.47f), s(6.47f), Path.Direction.CW)
        }
        canvas.clipPath(shape)

        // 0. 顶部装饰（ic_invite_poster_decor）
        runCatching {
            // Wrapped in runCatching, so a missing or failing drawable skips the decoration
            // instead of aborting render.
            val decor = context.getDrawable(R.drawable.ic_invite_poster_decor)
            if (decor != null) {
                val w = s(306f).toInt()
                // w = s(306) truncates to 1097 px, wider than the 1080 px canvas, and h =
                // 1097*152/402 = 414. The translate below gives x = -8, so the image overhangs
                // each side by about 8 px and the clip trims it. Offsets are truncated to whole
                // pixels.
                val h = (w * 152f / 402f).toInt() // 按 402×152 原块长宽比
                decor.setBounds(0, 0, w, h)
                canvas.save()
                canvas.translate(((CARD_W - w) / 2f).toInt().toFloat(), s(274f).toInt().toFloat())
                decor.draw(canvas)
                canvas.restore()
            }
        }

        // 1. 品牌区
        val brandPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE; textAlign = Paint.Align.CENTER; typeface = Typeface.DEFAULT_BOLD
        }
        brandPaint.textSize = s(35.76f)
        canvas.drawText("EmoNote", cx, s(15f) + brandPaint.textSize, brandPaint)
        brandPaint.textSize = s(17.88f)
        canvas.drawText("真相笔记", cx, s(15f) + s(35.76f) + s(5f) + brandPaint.textSize, brandPaint)

        val taglinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#C5C2BB"); textAlign = Paint.Align.CENTER; typeface = Typeface.DEFAULT_BOLD
        }
        // Paint.letterSpacing is in ems, so dividing the point spacing by the point text size
        // cancels SCALE: 1.35/10.35 ≈ 0.13 em. The same pattern is used for the code, body and
        // side text.
        taglinePaint.textSize = s(10.35f); taglinePaint.letterSpacing = s(1.35f) / s(10.35f)
        canvas.drawText("EmoNote·真相笔记·一本照见你自己的笔记", cx, s(102f) + taglinePaint.textSize, taglinePaint)

        // 2. 邀请码区
        val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#C0BFBF"); textAlign = Paint.Align.CENTER; typeface = Typeface.DEFAULT_BOLD
        }
        labelPaint.textSize = s(11.92f)
        val labelTop = s(147f)
        canvas.drawText("我的邀请码", cx, labelTop + labelPaint.textSize, labelPaint)

        val codePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE; textAlign = Paint.Align.CENTER; typeface = Typeface.DEFAULT_BOLD
        }
        codePaint.textSize = s(26.82f); codePaint.letterSpacing = s(4.56f) / s(26.82f)
        // The code starts below the label by the label size plus a 5 pt gap, s(147+11.92+5) ≈ 588
        // px from the top.
        val codeTop = labelTop + s(11.92f) + s(5f)
        canvas.drawText(code, cx, codeTop + codePaint.textSize, codePaint)

        val divW = s(130.6f); val divH = s(2.9f)
        val divX = (CARD_W - divW) / 2f; val divY = codeTop + codePaint.textSize + s(5f)
        val divPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // The colour goes from transparent at both ends to opaque #D9D9D9 between 30% and 70%,
            // so the bar fades at its edges. A radius of half the height gives it pill-shaped
            // caps.
            shader = LinearGradient(divX, 0f, divX + divW, 0f, intArrayOf(
                Color.parseColor("#00D9D9D9"), Color.parseColor("#D9D9D9"),
                Color.parseColor("#D9D9D9"), Color.parseColor("#00D9D9D9")),
                floatArrayOf(0f, 0.3f, 0.7f, 1f), Shader.TileMode.CLAMP)
        }
        canvas.drawRoundRect(RectF(divX, divY, divX + divW, divY + divH), divH / 2f, divH / 2f, divPaint)

        // 3. 福利文案
        val ptPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE; textAlign = Paint.Align.CENTER; typeface = Typeface.DEFAULT_BOLD
        }
        ptPaint.textSize = s(13.04f); ptPaint.letterSpacing = s(0.91f) / s(13.04f)
        val pLines = listOf(
            "有心事，别一个人憋着",
            "写进 EmoNote，问问魔镜",
            "它会把你说不出口的情绪",
            "照成一份真正懂你的答案",
        )
        val ptTop = s(246f)
        val ptLineH = ptPaint.textSize * 1.2f
        // Line i has its baseline at ptTop + textSize + i * 1.2 * textSize; e.g. i = 3 gives
        // s(246+13.04+46.94) ≈ 1098 px.
        pLines.forEachIndexed { i, line -> canvas.drawText(line, cx, ptTop + ptPaint.textSize + i * ptLineH, ptPaint) }

        // 4. 装饰分割线
        val frW = s(215.7f); val frH = s(2.9f)
        val frX = (CARD_W - frW) / 2f; val frY = s(404f)
        val frPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // Paint alpha 102 of 255 (40%) scales the gradient, so this rule is fainter than the
            // one under the code.
            alpha = 102
            shader = LinearGradient(frX, 0f, frX + frW, 0f, intArrayOf(
                Color.parseColor("#00D9D9D9"), Color.parseColor("#D9D9D9"),
                Color.parseColor("#D9D9D9"), Color.parseColor("#00D9D9D9")),
                floatArrayOf(0f, 0.3f, 0.7f, 1f), Shader.TileMode.CLAMP)
        }
        canvas.drawRoundRect(RectF(frX, frY, frX + frW, frY + frH), frH / 2f, frH / 2f, frPaint)

        // 5. 二维码区：白底面板（圆角 + #D9D9CB 描边），内嵌二维码；二维码生成失败则整块不画
        val qrTop = s(420f)
        val qrSize = s(58f)
        val qrRadius = s(9.26f)
        val qrStroke = s(2.25f)
        val qrInset = s(4f) // 二维码距面板内边距
        val panelW = qrSize + qrInset * 2
        // The QR is requested at s(58) truncated to 208 px and then drawn scaled into the exact
        // float rect. When QrCode.bitmap returns null, the panel and the code are skipped, but the
        // side text is still drawn at the same position.
        val qrAndroid = QrCode.bitmap(inviteUrl(code), qrSize.toInt())?.asAndroidBitmap()
        // s(235) is the width reserved for the panel plus its side text, so panelX = (1080 -
        // 843.2)/2 ≈ 118 px; panelW = s(66) ≈ 237 px.
        val panelX = (CARD_W - s(235f)) / 2f // 二维码（含面板）水平整体居中
        qrAndroid?.let {
            val qrPanelRect = RectF(panelX, qrTop, panelX + panelW, qrTop + panelW)
            val panelFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
            canvas.drawRoundRect(qrPanelRect, qrRadius, qrRadius, panelFill)
            val panelStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE; color = Color.parseColor("#D9D9CB"); strokeWidth = qrStroke
            }
            canvas.drawRoundRect(qrPanelRect, qrRadius, qrRadius, panelStroke)
            val qx = panelX + qrInset; val qy = qrTop + qrInset
            canvas.drawBitmap(it, null, RectF(qx, qy, qx + qrSize, qy + qrSize), null)
        }

        // 6. 二维码右侧说明
        val qrRightX = panelX + panelW + s(27f)
        // The text starts 27 pt right of the panel, at about 118 + 237 + 97 ≈ 452 px, and is
        // left-aligned from there.
        val infoPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#E2E1DA"); textAlign = Paint.Align.LEFT; typeface = Typeface.DEFAULT_BOLD
        }
        infoPaint.textSize = s(9.05f); infoPaint.letterSpacing = s(0.63f) / s(9.05f)
        val infoLines = listOf(
            "长按识别二维码·下载 EmoNote",
            "注册立享 $rewardCount 次「魔镜功能」",
            "一起把心事看清楚",
        )
        // Lines are 1.6 text sizes apart; the first baseline sits 10 pt below the panel top plus
        // one text size.
        val infoLineH = infoPaint.textSize * 1.6f
        infoLines.forEachIndexed { i, line ->
            canvas.drawText(line, qrRightX, s(10f) + qrTop + infoPaint.textSize + i * infoLineH, infoPaint)
        }
        return bmp
    }

    /**
     * Every character other than ASCII letters, digits, underscore and hyphen becomes "_", and the
     * result is cut to 64 characters, e.g. "ab/c 1" → "emonote_invite_ab_c_1.png". An empty code
     * yields "invite", and shared inserts "share_". A given code always maps to the same name.
     */
    private fun fileName(code: String, shared: Boolean = false): String {
        // 仅做长度/字符兜底，防路径异常
        val safe = code.replace(Regex("[^A-Za-z0-9_-]"), "_").take(64).ifEmpty { "invite" }
        val tag = if (shared) "share_" else ""
        return "emonote_invite_$tag$safe.png"
    }

    /** 渲染并保存到系统相册（Pictures/EmoNote），返回是否成功 */
    fun saveToAlbum(context: Context, code: String, rewardCount: Int = 1): Boolean {
        var bmp: Bitmap? = null
        var uri: Uri? = null
        var file: File? = null
        return try {
            bmp = render(code, context, rewardCount)
            // On Android 10 and later, IS_PENDING=1 keeps the new MediaStore row hidden while
            // bytes are written. The flag is cleared on success, or the row is deleted on failure.
            // A null insert returns false, and finally still recycles.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, fileName(code))
                    put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                    put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/EmoNote")
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                }
                val inserted = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                    ?: return false
                uri = inserted
                // A null output stream counts as failure, which leads to the row being deleted.
                val ok = context.contentResolver.openOutputStream(inserted)?.use {
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, it)
                } ?: false
                if (ok) {
                    context.contentResolver.update(inserted, ContentValues().apply {
                        put(MediaStore.Images.Media.IS_PENDING, 0)
                    }, null, null)
                } else {
                    context.contentResolver.delete(inserted, null, null)
                }
                ok
            } else {
                // Android 10 以下：直接写公共 Pictures/EmoNote
                val dir = File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    "EmoNote"
                )
                if (!dir.exists() && !dir.mkdirs()) return false
                // An existing file for the same code is overwritten by FileOutputStream.
                val target = File(dir, fileName(code))
                file = target
                val ok = FileOutputStream(target).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                if (ok) {
                    // 让系统相册立即扫描到
                    MediaScannerConnection.scanFile(
                        context, arrayOf(target.absolutePath), arrayOf("image/png"), null
                    )
                } else target.delete()
                ok
            }
        } catch (e: Throwable) {
            // 失败时清理已插入的相册条目或写了一半的文件
            uri?.let { runCatching { context.contentResolver.delete(it, null, null) } }
            file?.let { runCatching { it.delete() } }
            false
        } finally {
            // This runs on every path, including the early returns inside try.
            bmp?.recycle()
        }
    }

    /**
     * 构建「分享海报」系统分享 Intent（用户从选择器里自选微信/朋友圈等）。
     * 与 [saveToAlbum] 共用 [render]，分享与保存像素一致。失败返回 null。
     */
    fun createShareIntent(context: Context, code: String, rewardCount: Int = 1): Intent? {
        var bmp: Bitmap? = null
        return try {
            bmp = render(code, context, rewardCount)
            // Each code overwrites its previous share file here. The "<package>.fileprovider"
            // authority must be configured to cover this directory; otherwise getUriForFile throws
            // and the catch returns null.
            val dir = File(context.cacheDir, "invite_posters")
            if (!dir.exists() && !dir.mkdirs()) return null
            val file = File(dir, fileName(code, shared = true))
            val ok = FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            if (!ok) return null
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "image/png"
                putExtra(Intent.EXTRA_STREAM, uri)
                // The read grant lets the chosen app open the content URI. FLAG_ACTIVITY_NEW_TASK
                // on the chooser lets it start from a non-Activity context.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            Intent.createChooser(send, "分享邀请海报").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        } catch (e: Throwable) {
            null
        } finally {
            // The PNG on disk does not depend on the bitmap, so recycling it here does not affect
            // the returned intent.
            bmp?.recycle()
        }
    }

    /**
     * Converts design points to pixels, e.g. s(58) ≈ 208.1.
     */
    private fun s(pt: Float): Float = pt * SCALE
}
