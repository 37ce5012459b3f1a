/*
 * Draws vibration data on Compose canvases in two ways: a live waveform of three rolling axis
 * buffers on a fixed ±20 scale, and a zoomable, scrubbable chart whose vertical scale fits the
 * visible points of the shown axes. Each chart draws its grid first and then one path per enabled
 * axis through private DrawScope helpers. The interactive chart keeps the cursor's x position in
 * remembered state that drag and tap gestures set. On every draw pass it maps that position to a
 * sample in the zoomed slice, draws a dashed line with dots, and reports the global index, or
 * null, through onCursorIndexChanged.
 */
package com.example.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Draws only the inner grid lines (rows 1..5 of 6 and columns 1..7 of 8), so unlike the
 * interactive chart there are no border lines.
 */
@Composable
fun LiveWaveformChart(
    rollingX: FloatArray,
    rollingY: FloatArray,
    rollingZ: FloatArray,
    showX: Boolean,
    showY: Boolean,
    showZ: Boolean,
    modifier: Modifier = Modifier
) {
    // Theme colours are read here, outside Canvas, because MaterialTheme is only readable in
    // composable scope and not inside the DrawScope lambda.
    val axisColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.15f)
    val gridColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.05f)
    val colorX = Color(0xFFEF5350) // Red
    val colorY = Color(0xFF66BB6A) // Green
    val colorZ = Color(0xFF42A5F5) // Blue

    Canvas(modifier = modifier) {
        val width = size.width
        val height = size.height

        // Range of wave amplitude scale (-20 to +20)
        val maxVal = 20f
        
        // 1. Draw Horizontal Grid
        val numGridRows = 6
        for (i in 1 until numGridRows) {
            val yPos = (i.toFloat() / numGridRows) * height
            drawLine(
                color = gridColor,
                start = Offset(0f, yPos),
                end = Offset(width, yPos),
                strokeWidth = 1.dp.toPx()
            )
        }
        
        // Draw vertical grid
        val numGridCols = 8
        for (i in 1 until numGridCols) {
            val xPos = (i.toFloat() / numGridCols) * width
            drawLine(
                color = gridColor,
                start = Offset(xPos, 0f),
                end = Offset(xPos, height),
                strokeWidth = 1.dp.toPx()
            )
        }

        // 2. Zero (0.0) horizontal line
        val centerY = height / 2f
        // With the symmetric ±20 scale, value 0 maps to exactly half the height, so this dashed
        // line marks zero for every curve.
        drawLine(
            color = axisColor,
            start = Offset(0f, centerY),
            end = Offset(width, centerY),
            strokeWidth = 2.dp.toPx(),
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 10f))
        )

        // Calculate rendering step length per index
        val stepX = width / (rollingX.size - 1)

        // 3. Draw curves
        if (showX && rollingX.isNotEmpty()) {
            drawAxisCurve(stepX, maxVal, centerY, rollingX, colorX)
        }
        if (showY && rollingY.isNotEmpty()) {
            drawAxisCurve(stepX, maxVal, centerY, rollingY, colorY)
        }
        if (showZ && rollingZ.isNotEmpty()) {
            drawAxisCurve(stepX, maxVal, centerY, rollingZ, colorZ)
        }
    }
}

/**
 * Clamps each sample to ±maxVal and maps it linearly around centerY, e.g. with centerY 150 and
 * maxVal 20, a value of 10 lands at y 75 and a value of 30 clamps to 20 and lands at y 0, the top
 * edge.
 */
private fun DrawScope.drawAxisCurve(
    stepX: Float,
    maxVal: Float,
    centerY: Float,
    points: FloatArray,
    lineColor: Color
) {
    val path = Path()
    // The first point must be a moveTo so the path does not start with a line from the canvas
    // origin.
    var started = false
    for (i in points.indices) {
        val px = i * stepX
        // Bound the plotting value
        val normalizedValue = points[i].coerceIn(-maxVal, maxVal)
        // Scale accordingly
        val py = centerY - (normalizedValue / maxVal) * centerY
        if (!started) {
            path.moveTo(px, py)
            started = true
        } else {
            path.lineTo(px, py)
        }
    }
    
    drawPath(
        path = path,
        color = lineColor,
        style = Stroke(
            width = 2.dp.toPx(),
            cap = StrokeCap.Round,
            join = StrokeJoin.Round
        )
    )
}

/**
 * Zooms to the [zoomStart, zoomEnd) fraction of the data, fits the vertical scale to that slice,
 * and lets the user scrub a cursor whose global sample index is passed to onCursorIndexChanged on
 * each draw.
 */
@Composable
fun InteractiveVibrationChart(
    xValues: FloatArray,
    yDataX: FloatArray,
    yDataY: FloatArray,
    yDataZ: FloatArray,
    labelX: String,
    labelY: String,
    showX: Boolean,
    showY: Boolean,
    showZ: Boolean,
    zoomStart: Float,
    zoomEnd: Float,
    onCursorIndexChanged: (Int?) -> Unit,
    modifier: Modifier = Modifier
) {
    // Only xValues and yDataX are checked; when either is empty, a centred placeholder text
    // replaces the chart and no callback fires.
    if (xValues.isEmpty() || yDataX.isEmpty()) {
        Box(modifier = modifier, contentAlignment = Alignment.Center) {
            Text(text = "Sem dados disponíveis no gráfico", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f))
        }
        return
    }

    val gridColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.05f)
    val textLabelStyle = TextStyle(
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
        fontSize = 10.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = FontFamily.Monospace
    )
    val colorX = Color(0xFFEF5350) // Red
    val colorY = Color(0xFF66BB6A) // Green
    val colorZ = Color(0xFF42A5F5) // Blue

    // Cursor state
    val onSurfaceColor = MaterialTheme.colorScheme.onSurface
    // remember has no keys, so the cursor position survives recomposition and zoom changes and
    // stays put after a drag ends.
    var activeCursorX by remember { mutableStateOf<Float?>(null) }

    // Compute visible bounds from zoom boundaries
    val totalSize = xValues.size
    // With 1000 samples, zoomStart 0.25 and zoomEnd 0.5, the start is 250, the end is 500 and 250
    // points are visible; forcing end ≥ start + 1 keeps the slice non-empty even when both
    // fractions are equal.
    val startIndex = (totalSize * zoomStart).toInt().coerceIn(0, totalSize - 1)
    val endIndex = (totalSize * zoomEnd).toInt().coerceIn(startIndex + 1, totalSize)
    val visibleSize = endIndex - startIndex

    // All four arrays are sliced with the same range, so yDataY and yDataZ must be at least
    // endIndex long, or sliceArray throws.
    val viewX = xValues.sliceArray(startIndex until endIndex)
    val viewYX = yDataX.sliceArray(startIndex until endIndex)
    val viewYY = yDataY.sliceArray(startIndex until endIndex)
    val viewYZ = yDataZ.sliceArray(startIndex until endIndex)

    // Scale adjusting based on visible points among selected axes
    var minVal = Float.MAX_VALUE
    // The sentinels stay untouched only if no axis contributes, which the check below detects.
    var maxVal = -Float.MAX_VALUE
    // Only axes that are shown feed the scale, so hiding a large-amplitude axis rescales the
    // remaining curves to fill the height.
    viewX.indices.forEach { i ->
        if (showX) {
            minVal = minOf(minVal, viewYX[i])
            maxVal = maxOf(maxVal, viewYX[i])
        }
        if (showY) {
            minVal = minOf(minVal, viewYY[i])
            maxVal = maxOf(maxVal, viewYY[i])
        }
        if (showZ) {
            minVal = minOf(minVal, viewYZ[i])
            maxVal = maxOf(maxVal, viewYZ[i])
        }
    }
    
    // Ensure there's breathing room on view limits
    if (minVal == Float.MAX_VALUE) {
        // With no axis shown, a default ±10 range keeps the scale finite.
        minVal = -10f
        maxVal = 10f
    }
    val valRange = maxVal - minVal
    // Adds 10% headroom on each side, or 1 unit when the data is flat, e.g. min -2 and max 8 give
    // plot limits -3..9, and a constant 5 gives 4..6.
    val margin = if (valRange == 0f) 1f else valRange * 0.1f
    val plotMaxY = maxVal + margin
    val plotMinY = minVal - margin

    Canvas(
        modifier = modifier
            .pointerInput(visibleSize, zoomStart, zoomEnd) {
                detectDragGestures(
                    onDragStart = { offset -> activeCursorX = offset.x },
                    onDragEnd = { /* keep cursor locked scrubbed value */ },
                    onDrag = { change, _ ->
                        activeCursorX = change.position.x
                        change.consume()
                    }
                )
            }
            .pointerInput(visibleSize, zoomStart, zoomEnd) {
                detectTapGestures(onTap = { offset -> activeCursorX = offset.x })
            }
    ) {
        val width = size.width
        val height = size.height

        // Draw grid background
        // 1. Horizontal rows
        val numGridRows = 6
        // The inclusive range 0..6 also draws the top and bottom borders, as the column loop does
        // for the sides.
        for (i in 0..numGridRows) {
            val yPos = (i.toFloat() / numGridRows) * height
            drawLine(
                color = gridColor,
                start = Offset(0f, yPos),
                end = Offset(width, yPos),
                strokeWidth = 1.dp.toPx()
            )
        }

        // 2. Vertical columns
        val numGridCols = 8
        for (i in 0..numGridCols) {
            val xPos = (i.toFloat() / numGridCols) * width
            drawLine(
                color = gridColor,
                start = Offset(xPos, 0f),
                end = Offset(xPos, height),
                strokeWidth = 1.dp.toPx()
            )
        }

        // Helper coordinates mapping
        fun mapX(index: Int): Float {
            // Uses the same formula as drawVibrationPath, so the cursor line falls exactly on a
            // plotted sample.
            if (visibleSize <= 1) return 0f
            return (index.toFloat() / (visibleSize - 1)) * width
        }

        // Draw curves
        if (showX) {
            drawVibrationPath(visibleSize, width, plotMaxY, plotMinY, height, viewYX, colorX)
        }
        if (showY) {
            drawVibrationPath(visibleSize, width, plotMaxY, plotMinY, height, viewYY, colorY)
        }
        if (showZ) {
            drawVibrationPath(visibleSize, width, plotMaxY, plotMinY, height, viewYZ, colorZ)
        }

        // Draw cursor intersection rules
        val cx = activeCursorX
        // A cursor dragged outside the canvas width reports null instead of clamping to an edge
        // sample; the callback runs during drawing, so it fires on every redraw.
        if (cx != null && cx in 0f..width) {
            // Find index within visible slice
            val relativeIndex = ((cx / width) * (visibleSize - 1)).toInt().coerceIn(0, visibleSize - 1)
            val globalIndex = startIndex + relativeIndex
            // Return global index back up
            onCursorIndexChanged(globalIndex)

            val cursorPx = mapX(relativeIndex)

            // Draw vertical dashed intersection track
            drawLine(
                color = onSurfaceColor.copy(alpha = 0.5f),
                start = Offset(cursorPx, 0f),
                end = Offset(cursorPx, height),
                strokeWidth = 1.5f.dp.toPx(),
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(5f, 5f))
            )

            // Plot circles where the cursor intersects curves
            // Draw intersection dot for X axis
            if (showX) {
                // The dot value comes from the same slice index as the cursor, so each dot sits on
                // its curve at the cursor line.
                drawIntersectionDot(cursorPx, plotMaxY, plotMinY, height, viewYX[relativeIndex], colorX)
            }
            // Draw intersection dot for Y axis
            if (showY) {
                drawIntersectionDot(cursorPx, plotMaxY, plotMinY, height, viewYY[relativeIndex], colorY)
            }
            // Draw intersection dot for Z axis
            if (showZ) {
                drawIntersectionDot(cursorPx, plotMaxY, plotMinY, height, viewYZ[relativeIndex], colorZ)
            }
        } else {
            onCursorIndexChanged(null)
        }
    }
}

/**
 * Maps each sample to the shared plot limits, with higher values drawn nearer the top, e.g. height
 * 300 and limits -3..9 put a value of 3 at 300 − (6/12)·300 = 150.
 */
private fun DrawScope.drawVibrationPath(
    visibleSize: Int,
    width: Float,
    plotMaxY: Float,
    plotMinY: Float,
    height: Float,
    data: FloatArray,
    strokeColor: Color
) {
    val path = Path()
    var hasStarted = false
    for (i in data.indices) {
        // A single visible point is drawn at x 0, which avoids dividing by zero in visibleSize −
        // 1.
        val px = if (visibleSize <= 1) 0f else (i.toFloat() / (visibleSize - 1)) * width
        val range = plotMaxY - plotMinY
        // Y is inverted in canvas (smaller y means higher value)
        val py = if (range == 0f) height / 2f else height - ((data[i] - plotMinY) / range) * height
        
        if (!hasStarted) {
            path.moveTo(px, py)
            hasStarted = true
        } else {
            path.lineTo(px, py)
        }
    }
    drawPath(
        path = path,
        color = strokeColor,
        style = Stroke(
            width = 2.dp.toPx(),
            cap = StrokeCap.Round,
            join = StrokeJoin.Round
        )
    )
}

/**
 * Uses the same vertical mapping as drawVibrationPath; a 5 dp coloured disc with a 2 dp white
 * centre makes the dot read as a ring on the curve.
 */
private fun DrawScope.drawIntersectionDot(
    cursorPx: Float,
    plotMaxY: Float,
    plotMinY: Float,
    height: Float,
    value: Float,
    dotColor: Color
) {
    val range = plotMaxY - plotMinY
    val dotY = if (range == 0f) height / 2f else height - ((value - plotMinY) / range) * height
    
    drawCircle(
        color = dotColor,
        radius = 5.dp.toPx(),
        center = Offset(cursorPx, dotY)
    )
    drawCircle(
        color = Color.White, // Contrast core
        radius = 2.dp.toPx(),
        center = Offset(cursorPx, dotY)
    )
}
