/*
 * Shows each preset category color as a 32 dp circle in a flow row. Tapping a circle writes its
 * color string into the shared selected-color state. The circle whose string equals that state
 * gets a 3 dp outline, so the highlighted circle and the stored value stay in step.
 */
package com.prirevo.app.ui.categories

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prirevo.app.ui.CATEGORY_COLORS
import com.prirevo.app.ui.parseColor

/**
 * FlowRowScope is marked experimental, so the opt-in is needed to use it as the receiver.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.ColorPickerRow(selectedColor: MutableState<String>) {
    // Selection is matched by exact string equality, so a stored color whose text differs from the
    // list entry in any way, such as letter case, outlines no circle.
    CATEGORY_COLORS.forEach { color ->
        Box(
            modifier = Modifier
                .size(32.dp)
                .background(parseColor(color), CircleShape)
                .then(
                    if (color == selectedColor.value) Modifier.border(
                        3.dp,
                        MaterialTheme.colorScheme.onSurface,
                        CircleShape,
                    ) else Modifier
                )
                .clickable { selectedColor.value = color },
        )
    }
}
