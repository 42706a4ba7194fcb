/*
 * A content-type function that ignores its argument and always returns null.
 */
package com.cymerel.app

object ItemsDefaultContentType : Function1<Any?, Nothing?> {
            override fun invoke(it: Any?): Nothing? = null
        }
