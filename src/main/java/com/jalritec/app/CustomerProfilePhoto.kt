/*
 * Shows the customer's profile photo panel and a received-ratings panel. It loads reputation data
 * for the token and reloads it whenever refreshNonce changes. The photo picker starts an upload
 * coroutine and hands it callbacks that can bump the nonce, set the error text and change the
 * uploading flag, so a finished upload can use the same reload path as the refresh button. All
 * local state is remembered per token, so a new token starts from fresh state.
 */
package com.jalritec.app

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.jalritec.app.data.CustomerReceivedRating
import com.jalritec.app.data.CustomerReputation
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException

@Composable
fun CustomerProfilePhoto(
    vm: TlenViewModel,
    token: String,
    name: String,
    imageUrl: String?
) {
    var uploading by remember(token) { mutableStateOf(false) }
    var error by remember(token) { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    var refreshNonce by remember(token) { mutableIntStateOf(0) }
    var ratingsExpanded by remember(token) { mutableStateOf(false) }
    var reputation by remember(token) {
        mutableStateOf<CustomerReputation?>(null)
    }
    var reputationFailed by remember(token) { mutableStateOf(false) }
    // Keyed on token and refreshNonce, so raising the nonce (say from 0 to 1) cancels a running
    // load and starts a new one; the previous reputation stays on screen meanwhile because only
    // reputationFailed is reset.
    LaunchedEffect(token, refreshNonce) {
        // Cleared first so an earlier failure message goes away while the retry runs.
        reputationFailed = false
        contactResult { loadCustomerReputation(vm, token) }
            .onSuccess { reputation = it }
            .onFailure { reputationFailed = true }
    }
    // A null uri (the picker was dismissed) or an upload already in progress is ignored, so at
    // most one upload is started from here at a time.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri == null || uploading) return@rememberLauncherForActivityResult
        // Set before launching so a second pick that arrives before the coroutine runs is turned
        // away by the guard above.
        uploading = true
        error = null
        // The reputation and nonce passed here are the values current when the pick returns, not
        // ones read later.
        scope.launch { uploadCustomerPhoto(vm, token, uri, reputation, refreshNonce, { refreshNonce++ }, { error = it }, { uploading = it }) }
    }
    CustomerPanel(
        title = "Mi perfil",
        trailing = null
    ) {
        CustomerProfilePhotoHeader(imageUrl, name, reputation, pick, uploading, error)
    }
    CustomerPanel(
        title = "Valoraciones recibidas",
        trailing = null
    ) {
        val loaded = reputation
        if (loaded != null) {
            if (loaded.rating.count == 0) {
                Text("Todavía no has recibido estrellas.")
            } else {
                GoldRating(loaded.rating)
                val ratings = loaded.recentRatings
                // When collapsed only the first recent rating is shown; with three ratings, one
                // row appears until the button expands the list.
                val shown = if (ratingsExpanded) ratings else ratings.take(1)
                shown.forEach { received -> ReceivedStarsRow(received) }
                if (ratings.size > 1) {
                    TextButton(onClick = { ratingsExpanded = !ratingsExpanded }) {
                        ExpandRatingsButtonLabel(ratingsExpanded)
                    }
                }
            }
        } else if (!reputationFailed) {
            // The progress bar shows only while there is neither a reputation nor an error; if a
            // reload fails after an earlier success, the old reputation and the error text both
            // appear.
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        if (reputationFailed) Text("No se pudieron consultar las valoraciones.", color = MaterialTheme.colorScheme.error)
        TextButton(onClick = { refreshNonce++ }) { RefreshIcon(); Text("Actualizar") }
    }
}

@Composable
private fun ReceivedStarsRow(rating: CustomerReceivedRating) {
    // Any side other than "merchant", including unexpected values, is labelled "Repartidor".
    val role = if (rating.side == "merchant") "Negocio" else "Repartidor"
    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
        // At most the first eight characters of the order id are shown, upper-cased; shorter ids
        // appear whole.
        Text("$role · #${rating.orderId.take(8).uppercase()}", style = MaterialTheme.typography.bodySmall)
        Text("★ ${rating.stars} / 5", color = RatingGold, fontWeight = FontWeight.Bold)
    }
}

/**
 * A titled card that groups one part of the account screen.
 */
@Composable
fun CustomerPanel(
    title: String,
    trailing: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                trailing?.invoke()
            }
            content()
        }
    }
}

/**
 * The photo (the reputation's copy first, then the session's), the name, and a button that opens
 * the image picker.
 */
@Composable
private fun CustomerProfilePhotoHeader(
    imageUrl: String?,
    name: String,
    reputation: CustomerReputation?,
    pick: ManagedActivityResultLauncher<String, Uri?>,
    uploading: Boolean,
    error: String?
) {
    Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(12.dp), Alignment.CenterVertically) {
        val photo = reputation?.imageUrl ?: imageUrl
        if (photo != null) {
            AsyncImage(photo, contentDescription = "Foto de perfil", modifier = Modifier.size(64.dp).clip(CircleShape), contentScale = ContentScale.Crop)
        } else {
            Icon(Icons.Outlined.AccountCircle, contentDescription = "Foto de perfil", modifier = Modifier.size(64.dp))
        }
        Column(Modifier.weight(1f)) {
            Text(name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            TextButton(onClick = { pick.launch("image/*") }, enabled = !uploading) {
                Text(if (uploading) "Subiendo foto…" else "Cambiar foto")
            }
        }
    }
    if (uploading) LinearProgressIndicator(Modifier.fillMaxWidth())
    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}

@Composable
private fun ExpandRatingsButtonLabel(expanded: Boolean) {
    Text(if (expanded) "Ver menos" else "Ver todas")
}

@Composable
private fun RefreshIcon() {
    Icon(Icons.Outlined.Refresh, contentDescription = null)
}

suspend fun loadCustomerReputation(vm: TlenViewModel, token: String): CustomerReputation = vm.customerReputation(token)

/**
 * Uploads the picked photo for the token's session; on success the panel reloads through refresh,
 * on failure the picked file's problem, the server's message or a plain one is shown. The uploading
 * flag is always cleared.
 */
@Suppress("UNUSED_PARAMETER")
suspend fun uploadCustomerPhoto(
    vm: TlenViewModel,
    token: String,
    uri: Uri,
    current: CustomerReputation?,
    nonce: Int,
    refresh: () -> Unit,
    setError: (String?) -> Unit,
    setUploading: (Boolean) -> Unit
) {
    try {
        vm.updateCustomerPhoto(token, uri)
        refresh()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        setError((e as? IllegalArgumentException)?.message ?: accountError(e, "No se pudo guardar la foto."))
    } finally {
        setUploading(false)
    }
}
