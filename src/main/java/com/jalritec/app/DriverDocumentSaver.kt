/*
 * Saves the entered document through the view model, storing the returned identification and
 * clearing the input only on success.
 */
package com.jalritec.app

import androidx.compose.runtime.MutableState
import com.jalritec.app.data.DriverIdentification
import java.util.concurrent.CancellationException

private suspend fun saveDriverDocument(
    vm: TlenViewModel,
    document: MutableState<String>,
    identification: MutableState<DriverIdentification?>,
    editing: MutableState<Boolean>,
    issue: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // Cancellation is rethrown rather than shown as an error, and busy is reset on every path.
    try {
        identification.value = vm.driverIdentification(document.value)
        document.value = ""; editing.value = false
    } catch (e: CancellationException) { throw e } catch (_: Exception) {
        issue.value = "No se pudo guardar tu cédula. Vuelve a intentarlo."
    } finally { busy.value = false }
}
