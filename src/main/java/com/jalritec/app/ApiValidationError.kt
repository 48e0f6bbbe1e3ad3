/*
 * A validation error body from the backend: field name to its messages.
 */
package com.jalritec.app

data class ApiValidationError(val errors: Map<String, List<String>>?)
