/*
 * Maps a list index to the key that the given function computes for the item there.
 */
package com.jalritec.app

import kotlin.jvm.functions.Function1

class KeyAtIndex(private val key: (Any?) -> Any?, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
