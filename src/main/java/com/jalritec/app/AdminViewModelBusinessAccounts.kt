/*
 * Passes the staff accounts the api returns for business id to the loaded callback.
 */
package com.jalritec.app

import com.jalritec.app.data.AdminStaffAccount

suspend fun AdminViewModel.businessAccounts(id: Long, loaded: (List<AdminStaffAccount>) -> Unit) {
    loaded(api.businessAccounts(auth(), id))
}
