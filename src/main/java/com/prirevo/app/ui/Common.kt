package com.prirevo.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/** Swatches offered for a category, as the "#RRGGBB" text the server stores. */
val CATEGORY_COLORS = listOf(
    "#4CAF50", "#2196F3", "#F44336", "#FF9800", "#9C27B0", "#009688", "#795548", "#607D8B",
)

/** Parses "#RRGGBB" (or "#AARRGGBB"); null or malformed text gives [fallback]. */
fun parseColor(hex: String?, fallback: Color = Color.Gray): Color =
    runCatching { Color(android.graphics.Color.parseColor(hex!!)) }.getOrDefault(fallback)

@Composable
fun ColorDot(color: String?, size: Int) {
    Box(Modifier.size(size.dp).background(parseColor(color), CircleShape))
}

@Composable
fun CategoryBadge(name: String, color: String?) {
    val c = parseColor(color)
    Row(
        Modifier.background(c.copy(alpha = 0.15f), RoundedCornerShape(8.dp)).padding(horizontal = 6.dp, vertical = 1.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ColorDot(color, size = 6)
        Box(Modifier.width(4.dp))
        Text(name, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * Shows [message], or else [error], in [snackbar], then calls [consume]. showSnackbar suspends until
 * the snackbar is dismissed or times out, so consume only runs after that. If message or error
 * changes first, this effect is cancelled and restarted, and the cancelled run never calls consume.
 */
@Composable
fun SnackbarMessages(snackbar: SnackbarHostState, message: String?, error: String?, consume: () -> Unit) {
    LaunchedEffect(message, error) {
        (message ?: error)?.let { snackbar.showSnackbar(it); consume() }
    }
}

@Composable
fun Centered(content: @Composable BoxScope.() -> Unit) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center, content = content)
}

/** Shows nothing for a null message. */
@Composable
fun ErrorText(message: String?) {
    if (message != null) Text(message, color = MaterialTheme.colorScheme.error)
}

@Composable
fun InfoText(message: String?) {
    if (message != null) Text(message, color = MaterialTheme.colorScheme.primary)
}

@Composable
fun LabeledRow(label: String, value: String) {
    Row {
        Text(label, modifier = Modifier.width(56.dp), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall)
        Text(value, style = MaterialTheme.typography.bodySmall)
    }
}

private fun localTime(iso: String?): OffsetDateTime? =
    iso?.let { runCatching { OffsetDateTime.parse(it).atZoneSameInstant(ZoneId.systemDefault()).toOffsetDateTime() }.getOrNull() }

/** Server times are ISO 8601: today's show the time, older ones the date; unparsable text shows as it is. */
fun formatShortTime(iso: String?): String {
    val t = localTime(iso) ?: return iso.orEmpty()
    val pattern = if (t.toLocalDate() == LocalDate.now()) "HH:mm" else "d MMM"
    return t.format(DateTimeFormatter.ofPattern(pattern))
}

fun formatLongTime(iso: String?): String =
    localTime(iso)?.format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)) ?: iso.orEmpty()
