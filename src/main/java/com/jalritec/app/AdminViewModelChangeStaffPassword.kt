/*
 * Changes a staff account's password, then runs the callback and posts a notice that the account's
 * sessions were closed.
 */
package com.jalritec.app

import com.jalritec.app.data.StaffPassword

suspend fun AdminViewModel.changeStaffPassword(business: Long?, account: Long, change: StaffPassword, completed: () -> Unit) {
    // A null business selects the driver endpoint; otherwise the business endpoint gets both ids.
    if (business == null) api.driverPassword(auth(), account, change) else api.businessPassword(auth(), business, account, change)
    completed(); notice = "Contraseña actualizada. Se cerraron las sesiones de la cuenta."
}
