/*
 * Two kinds of media a preview can show.
 */
package com.cymerel.app.core

enum class PreviewKind { IMAGE, VIDEO }
