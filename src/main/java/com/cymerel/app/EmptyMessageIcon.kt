/*
 * Draws the given vector at 36 dp inside 20 dp padding, tinted for secondary containers, with no
 * content description so accessibility treats it as decorative.
 */
package com.cymerel.app

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

@Composable
fun EmptyMessageIcon(icon: ImageVector) = Icon(
    icon,
    null,
    Modifier.padding(20.dp).size(36.dp),
    tint = MaterialTheme.colorScheme.onSecondaryContainer,
)
