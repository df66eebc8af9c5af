/*
 * Computes a 0 to 100 score for a text against a MirrorSemanticSnapshot. assemble first derives a
 * length cap from the effective character count. With a usable snapshot, it weights each known
 * axis by its status and scales that weight by how much of the axis evidence survives in the
 * normalized text. A length-based share for characters added since the snapshot is limited to 49
 * and can stand in for a low survival total. Without a usable snapshot, only the cap applies, and
 * it is limited to 49. The object keeps no mutable state.
 */
package com.torsabex.emonote.feature.diary

import com.torsabex.emonote.feature.diary.data.SemanticAxis
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

internal object MirrorClarityAssembler {
    /**
     * Skips whitespace and drops a code point equal to the last one kept. Whitespace does not
     * reset that comparison, so "aa b  bb" yields just a and b, and "a a" yields a single a.
     */
    fun effectiveCharacters(text: String): IntArray {
        val output = mutableListOf<Int>()
        var index = 0
        var previous: Int? = null
        while (index < text.length) {
            val codePoint = Character.codePointAt(text, index)
            index += Character.charCount(codePoint)
            if (Character.isWhitespace(codePoint)) continue
            if (previous == codePoint) continue
            output += codePoint
            previous = codePoint
        }
        return output.toIntArray()
    }

    fun effectiveCharCount(text: String): Int = effectiveCharacters(text).size

    /**
     * For 260 characters the result is floor(100 * (1 - e^-1)) = 63, and it approaches but never
     * reaches 100; zero or negative input gives 0.
     */
    fun localCap(chars: Int): Int {
        if (chars <= 0) return 0
        return floor(100.0 * (1.0 - exp(-chars / 260.0)))
            .toInt()
            .coerceIn(0, 100)
    }

    fun assemble(
        text: String,
        snapshot: MirrorSemanticSnapshot?,
    ): Result {
        val currentChars = effectiveCharacters(text)
        val effectiveChars = currentChars.size
        val cap = localCap(effectiveChars)
        // A missing snapshot, a version of zero or less, or no axes all give the cap limited to
        // 49, with rawSurvived 0 and every current character counted as unconfirmed.
        if (snapshot == null || snapshot.semanticVersion <= 0L || snapshot.axes.isEmpty()) {
            return Result(minOf(cap, 49), effectiveChars, 0, effectiveChars)
        }

        val normalizedText = normalize(text)
        val normalizedBigrams = bigramSet(normalizedText)
        var possible = 0.0
        var survived = 0.0
        // The formed weights sum to 100 and the weak ones to 40, so one formed axis per key with
        // fully present evidence reaches 100; unknown keys and other statuses add nothing, and a
        // repeated key is counted each time.
        snapshot.axes.forEach { axis ->
            val point = points[axis.key] ?: return@forEach
            val axisPoints = when (axis.status) {
                "formed" -> point.formed
                "weak" -> point.weak
                else -> 0
            }
            if (axisPoints <= 0) return@forEach
            possible += axisPoints
            survived += axisPoints * survival(
                evidence = axis.evidence,
                normalizedText = normalizedText,
                textBigrams = normalizedBigrams,
            )
        }
        if (possible <= 0.0) return Result(minOf(cap, 49), effectiveChars, 0, effectiveChars)

        // With source text, this counts insertions from the old effective characters to the new
        // ones; without it, it falls back to the growth in count, never below zero.
        val inserted = snapshot.sourceText
            ?.let { source -> insertedCount(effectiveCharacters(source), currentChars) }
            ?: max(0, effectiveChars - snapshot.effectiveChars)
        val localContribution = capValue(inserted.toDouble())
        // For example, with survived 30, 100 inserted characters and 300 current characters:
        // capValue(100) ≈ 31.93 beats 30, the cap is 68, so the score floors to 31.
        val score = minOf(cap.toDouble(), max(survived, min(localContribution, 49.0)))
        return Result(
            score = floor(score).toInt().coerceIn(0, 100),
            effectiveChars = effectiveChars,
            rawSurvived = floor(survived).toInt().coerceIn(0, 100),
            unconfirmedChars = inserted,
        )
    }

    /**
     * Unlike effectiveCharacters, repeats are kept here; whitespace is removed, listed code points
     * are dropped, and the others in these sets become the ASCII , . ! ? ( ) : ; shown.
     */
    fun normalize(text: String): String {
        val output = StringBuilder(text.length)
        var index = 0
        while (index < text.length) {
            val codePoint = Character.codePointAt(text, index)
            index += Character.charCount(codePoint)
            when {
                Character.isWhitespace(codePoint) -> Unit
                codePoint in punctuationToDrop -> Unit
                codePoint in punctuationToComma -> output.append(',')
                codePoint in punctuationToPeriod -> output.append('.')
                codePoint in punctuationToExclamation -> output.append('!')
                codePoint in punctuationToQuestion -> output.append('?')
                codePoint in punctuationToOpenParen -> output.append('(')
                codePoint in punctuationToCloseParen -> output.append(')')
                codePoint in punctuationToColon -> output.append(':')
                codePoint in punctuationToSemicolon -> output.append(';')
                else -> output.appendCodePoint(codePoint)
            }
        }
        return output.toString()
    }

    /**
     * Each adjacent code point pair is packed into one Long; text under two code points has no
     * pairs.
     */
    fun bigramSet(text: String): Set<Long> {
        val codePoints = text.codePoints().toArray()
        if (codePoints.size < 2) return emptySet()
        val bigrams = LinkedHashSet<Long>(codePoints.size)
        for (index in 0 until codePoints.size - 1) {
            bigrams += pair(codePoints[index], codePoints[index + 1])
        }
        return bigrams
    }

    fun survival(
        evidence: String,
        normalizedText: String,
        textBigrams: Set<Long>,
    ): Double {
        val normalizedEvidence = normalize(evidence)
        if (normalizedEvidence.isEmpty()) return 0.0
        // A whole-substring hit scores 1 before any bigram work; a one-code-point evidence that is
        // not contained scores 0.
        if (normalizedText.contains(normalizedEvidence)) return 1.0
        val evidenceCodePoints = normalizedEvidence.codePoints().toArray()
        if (evidenceCodePoints.size < 2) return 0.0
        var matches = 0
        for (index in 0 until evidenceCodePoints.size - 1) {
            if (textBigrams.contains(pair(evidenceCodePoints[index], evidenceCodePoints[index + 1]))) {
                matches++
            }
        }
        // Every evidence pair counts, repeats included, against the text set. For example, 3 of 4
        // matching gives 0.75, which maps to (0.75 - 0.35) / 0.65 ≈ 0.615; a rate of 0.35 or lower
        // gives 0.
        val rate = matches.toDouble() / (evidenceCodePoints.size - 1)
        return if (rate > 0.35) (rate - 0.35) / 0.65 else 0.0
    }

    /**
     * Same curve as localCap, but it stays unfloored so it can be compared with the fractional
     * survival total.
     */
    private fun capValue(chars: Double): Double {
        if (chars <= 0.0) return 0.0
        return 100.0 * (1.0 - exp(-chars / 260.0))
    }

    // Myers shortest edit script; returns how many characters were inserted to turn source into target.
    private fun insertedCount(source: IntArray, target: IntArray): Int {
        val n = source.size
        val m = target.size
        val max = n + m
        if (max == 0) return 0
        // The offset maps diagonals -max-1..max+1 onto indices 0..2max+2, so the reads at diagonal
        // ± 1 stay inside the array.
        val offset = max + 1
        val furthest = IntArray(2 * max + 3)
        for (distance in 0..max) {
            for (diagonal in -distance..distance step 2) {
                // Move down, which is an insertion, from diagonal + 1 at the lower edge or when
                // that neighbour got further; otherwise move right, which is a deletion, from
                // diagonal - 1.
                var x = if (diagonal == -distance || (diagonal != distance && furthest[offset + diagonal - 1] < furthest[offset + diagonal + 1])) {
                    furthest[offset + diagonal + 1]
                } else {
                    furthest[offset + diagonal - 1] + 1
                }
                var y = x - diagonal
                while (x < n && y < m && source[x] == target[y]) {
                    x++
                    y++
                }
                furthest[offset + diagonal] = x
                // D edits split into insertions and deletions whose difference is m - n, so
                // insertions are (D + m - n) / 2; abc to abxc gives D 1 and (1 + 4 - 3) / 2 = 1.
                if (x >= n && y >= m) return ((distance + m - n) / 2).coerceAtLeast(0)
            }
        }
        return m
    }

    /**
     * The second value is masked so its sign bits cannot overwrite the first in the high half.
     */
    private fun pair(first: Int, second: Int): Long = (first.toLong() shl 32) or (second.toLong() and 0xffffffffL)

    private data class AxisPoints(val formed: Int, val weak: Int)

    private val points = mapOf(
        "scene" to AxisPoints(15, 6),
        "relation_context" to AxisPoints(10, 4),
        "feeling_impact" to AxisPoints(15, 6),
        "interaction_pattern" to AxisPoints(15, 6),
        "inner_pull" to AxisPoints(10, 4),
        "question" to AxisPoints(20, 8),
        "self_need" to AxisPoints(15, 6),
    )

    private val punctuationToDrop = setOf(0x22, 0x27, 0x00B7, 0x2018, 0x2019, 0x201C, 0x201D, 0x2026, 0x300C, 0x300D, 0x300E, 0x300F)
    private val punctuationToComma = setOf(0x3001, 0xFF0C)
    private val punctuationToPeriod = setOf(0x3002)
    private val punctuationToExclamation = setOf(0xFF01)
    private val punctuationToQuestion = setOf(0xFF1F)
    private val punctuationToOpenParen = setOf(0xFF08)
    private val punctuationToCloseParen = setOf(0xFF09)
    private val punctuationToColon = setOf(0xFF1A)
    private val punctuationToSemicolon = setOf(0xFF1B)

    /**
     * score and rawSurvived are floored and kept within 0..100, and unconfirmedChars is the
     * inserted count used for the length share.
     */
    data class Result(
        val score: Int,
        val effectiveChars: Int,
        val rawSurvived: Int,
        val unconfirmedChars: Int,
    )
}
