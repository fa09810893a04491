/*
 * Renders multi-line text as a monospace, terminal-style block that sizes itself to its longest
 * line and its line count. setAscii and setTextSizeSp store new state, then request layout and a
 * redraw, so onMeasure and onDraw both recompute from the same split of rawText on newlines.
 * onDraw fills the background and passes each line to drawColoredLine, moving the baseline down
 * one line height each time. Lines framed by '|' at both ends get a color per map symbol; other
 * lines take a color chosen by keywords.
 */
package org.dradeza.maptruth.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View
import org.dradeza.maptruth.R

class AsciiDisplayView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

    /**
     * Starts empty; splitting an empty string still yields one empty line, so measurement reserves
     * one line of height.
     */
    private var rawText = ""

    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.MONOSPACE
        color    = context.getColor(R.color.terminal_fg)
        // sp scales by scaledDensity so text follows the user's font-size setting; 11 sp at a
        // scaledDensity of 2 gives 22 px.
        textSize = sp(11f)
    }
    private val bgPaint = Paint().apply { color = context.getColor(R.color.terminal_bg) }

    private val colYellow = context.getColor(R.color.terminal_yellow)
    private val colRed    = context.getColor(R.color.terminal_red)
    private val colCyan   = context.getColor(R.color.terminal_cyan)
    private val colMag    = context.getColor(R.color.terminal_magenta)
    private val colGreen  = context.getColor(R.color.terminal_green)
    private val colWhite  = context.getColor(R.color.terminal_white)
    private val colDim    = context.getColor(R.color.terminal_dim)

    /**
     * requestLayout is needed because the view's size depends on the text; invalidate alone would
     * redraw at the old size.
     */
    fun setAscii(text: String) { rawText = text; requestLayout(); invalidate() }

    fun setTextSizeSp(sizeSp: Float) {
        textPaint.textSize = sp(sizeSp)
        requestLayout()
        invalidate()
    }

    private fun sp(v: Float) = resources.displayMetrics.scaledDensity * v

    override fun onMeasure(wSpec: Int, hSpec: Int) {
        val lines = rawText.split('\n')
        val fm    = textPaint.fontMetrics
        // The font's top-to-bottom span plus one sp of spacing; onDraw must use the same formula
        // or the last rows overflow the measured height.
        val lineH = fm.bottom - fm.top + sp(1f)
        val maxW  = lines.maxOfOrNull { textPaint.measureText(it) } ?: 0f
        val h = (lines.size * lineH + paddingTop + paddingBottom).toInt()
        // resolveSize lets an EXACTLY spec override this width, or an AT_MOST spec cap it.
        val w = (paddingLeft + maxW + paddingRight).toInt().coerceAtLeast(suggestedMinimumWidth)
        setMeasuredDimension(
            View.resolveSize(w, wSpec),
            View.resolveSize(h, hSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), bgPaint)
        val fm    = textPaint.fontMetrics
        val lineH = fm.bottom - fm.top + sp(1f)
        // fm.top is negative, so subtracting it drops the first baseline low enough for tall
        // glyphs to clear the top padding.
        var y     = paddingTop - fm.top
        val x0    = paddingLeft.toFloat()

        for (line in rawText.split('\n')) {
            drawColoredLine(canvas, line, x0, y)
            y += lineH
        }
    }

    private fun drawColoredLine(canvas: Canvas, line: String, x0: Float, y: Float) {
        // Length above 2 excludes bare "|" and "||" lines.
        val isMapRow = line.startsWith("|") && line.endsWith("|") && line.length > 2
        if (!isMapRow) {
            textPaint.color = when {
                "(NORTH)" in line || "(SOUTH)" in line || line.startsWith("_") -> colYellow
                line.startsWith(" MapTruth")                                      -> colWhite
                "Off route" in line || "Recalibrat" in line                      -> colRed
                "Arrived" in line                                                 -> colGreen
                else                                                              -> colDim
            }
            // Legend lines: color each symbol individually
            if ("" in line || "Start:" in line) {
                var px = x0
                for (ch in line) {
                    textPaint.color = when (ch) {
                        'S' -> colRed; 'E' -> colCyan; '*' -> colRed
                        '@' -> colYellow; 'O' -> colMag; '>' -> colGreen; else -> colDim
                    }
                    canvas.drawText(ch.toString(), px, y, textPaint)
                    px += textPaint.measureText(ch.toString())
                }
            } else {
                canvas.drawText(line, x0, y, textPaint)
            }
            // Ends here so a non-map line is not drawn a second time by the map-row loop below.
            return
        }
        var px = x0
        for (ch in line) {
            textPaint.color = when (ch) {
                'S' -> colRed
                'E' -> colCyan
                'O' -> colMag
                '*' -> colRed
                '@' -> colYellow
                '>' -> colGreen
                '|', '_' -> colYellow
                else -> colDim
            }
            canvas.drawText(ch.toString(), px, y, textPaint)
            // Characters are drawn one at a time so each can take its own color; x advances by
            // each character's measured width.
            px += textPaint.measureText(ch.toString())
        }
    }
}
