/*
 * Signs a customer in by identity or Dominican phone, reusing a stored device key where possible,
 * then keeps the returned session with its profile.
 */
package com.jalritec.app

import com.jalritec.app.data.CustomerLogin

internal suspend fun TlenViewModel.performCustomerLogin(
    identifier: String,
    password: String,
) {
    val identity = normalizeCustomerIdentity(identifier)
    val phone = if (identity == null) normalizeDominicanPhone(identifier) else null
    // While offline work is queued, the cached profile supplies the key and hints; otherwise the
    // key is reused only for a matching phone-based profile, else a new key is made.
    val cached = offline.profile?.takeIf { offline.queue.isNotEmpty() }
    val deviceKey = cached?.deviceKey ?: offline.profile?.takeIf {
        phone != null && !it.identityBased && it.phone == phone
    }?.deviceKey ?: store.newDeviceKey()
    val request = CustomerLogin(
        phone = phone,
        password = password,
        deviceKey = deviceKey,
        identity = identity,
        expectedAccountId = cached?.accountId,
        expectedPhone = cached?.phone?.takeUnless { cached.accountId != null },
    )
    val signed = api.customerLogin(request)
    keepCustomerSession(customerProfile(signed, deviceKey), signed)
}
