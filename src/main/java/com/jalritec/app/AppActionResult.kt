/*
 * The outcome of a view-model action a screen awaits: the payload, or an error with the text to
 * show.
 */
package com.jalritec.app

sealed interface AppActionResult<out T> {
    data class Success<T>(val payload: T) : AppActionResult<T>
    data class Failure(val error: Error) : AppActionResult<Nothing>
    data class Error(val userMessage: String?)
}
