/*
 * Maps a list index to the content type that the given function computes for the item stored
 * there.
 */
package com.jalritec.app

import kotlin.jvm.functions.Function1

class ContentTypeAtIndex(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
