package com.cymerel.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** RowScope 扩展：在按钮的行布局里追加连接/连接中文字。 */
@Composable
fun RowScope.ConnectButtonLabel(busy: Boolean) = Text(if (busy) "正在连接…" else "连接")
