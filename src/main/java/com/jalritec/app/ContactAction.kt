/*
 * What the caller does with an order call: accept a pending call, join one already running, or
 * cancel its own.
 */
package com.jalritec.app

enum class ContactAction { Accept, Join, Cancel }
