/*
 * A function object that ignores its argument and always returns null.
 */
package com.jalritec.app

import kotlin.jvm.functions.Function1

object NullKeyLambda : Function1<Any?, Nothing?> {
    override operator fun invoke(item: Any?) = null
}
