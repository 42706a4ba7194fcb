package com.cymerel.app.transfer

/** 一个待用户决定处理方式的重名冲突。 */
data class Conflict(val id: String, val name: String, val upload: Boolean, val batch: String, val overwriteAllowed: Boolean)
