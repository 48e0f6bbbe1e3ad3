/*
 * The invitation code sent to join a private business.
 */
package com.jalritec.app.data

data class PrivateInviteCode(val code: String)
