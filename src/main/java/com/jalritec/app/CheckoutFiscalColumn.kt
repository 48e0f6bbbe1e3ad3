/*
 * Renders the checkout's invoice-preference choice between a final-consumer receipt and a fiscal
 * voucher. It writes every choice into the caller's MutableState holders. The tax-ID and
 * legal-name inputs appear only while fiscal is chosen and also offered.
 */
package com.jalritec.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.CheckoutFiscalColumn(
    fiscal: MutableState<Boolean>,
    taxId: MutableState<String>,
    legalName: MutableState<String>,
    offersFiscal: Boolean,
    businessId: Long?,
    vm: TlenViewModel,
) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Preferencia de factura", style = MaterialTheme.typography.titleMedium)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Switching back to consumer leaves taxId and legalName as typed.
            RadioButton(selected = !fiscal.value, onClick = { fiscal.value = false })
            Text("Consumidor final")
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // When not offered, the option is disabled, yet a true fiscal.value still shows it
            // selected. The inputs stay hidden because the check below also requires offersFiscal.
            RadioButton(selected = fiscal.value, onClick = { fiscal.value = true }, enabled = offersFiscal)
            Text("Comprobante fiscal")
        }
        if (!offersFiscal) {
            // A null businessId selects the affiliated-business hint.
            Text(
                if (businessId == null) "Para solicitar comprobante fiscal, compra en un negocio afiliado que lo ofrezca." else "Este negocio no ofrece comprobante fiscal en JalriTec.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (fiscal.value && offersFiscal) {
            // Keep only ASCII digits, at most 11.
            Field(taxId.value, { taxId.value = it.filter { c -> c in '0'..'9' }.take(11) }, "RNC o cédula", vm.busy)
            // Longer input, including pasted text, is truncated to 160 characters rather than
            // rejected.
            Field(legalName.value, { legalName.value = it.take(160) }, "Nombre o razón social", vm.busy)
        }
    }
}
