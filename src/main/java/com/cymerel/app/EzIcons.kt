package com.cymerel.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarOutline
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.painterResource

/** 界面使用的 Material 图标。 */
object EzIcons {
    val arrowBack = Icons.AutoMirrored.Filled.ArrowBack
    val folder = Icons.Filled.Folder
    val insertDriveFile = Icons.AutoMirrored.Filled.InsertDriveFile
    val moreVert = Icons.Filled.MoreVert
    val star = Icons.Filled.Star
    val starOutline = Icons.Filled.StarOutline
    val visibility = Icons.Filled.Visibility
    val visibilityOff = Icons.Filled.VisibilityOff
}

/** 应用自带的图片资源（占位图：一个实心圆）。 */
object EzAssets {
    val EzzIcCircleClear = R.drawable.ezz_ic_circle_clear
}

@Composable
fun asset(id: Int): Painter = painterResource(id)
