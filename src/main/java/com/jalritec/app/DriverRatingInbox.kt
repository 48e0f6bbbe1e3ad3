/*
 * Loads a driver's rating notices while the screen is started and shows them in a dialog that
 * switches between a list and one notice's detail. rememberDriverRatingNotices keeps a
 * DriverRatingsState per token and reloads it when the token, the refresh counter or the lifecycle
 * changes. DriverRatingInbox reads that state; when an id is selected it fetches the detail if the
 * list lacks it, marks an unread notice read, cancels its system notification and calls refresh.
 * The caller owns the selection through selected and select.
 */
package com.jalritec.app

import android.app.NotificationManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.clickable
import androidx.compose.ui.text.font.FontWeight
import kotlin.coroutines.cancellation.CancellationException
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.jalritec.app.data.DriverRatingNotice
import com.jalritec.app.data.RatingSummary
import java.util.Locale

/**
 * The order label is at most the first 8 characters of the order id, upper-cased with Locale.ROOT
 * so it does not depend on the device locale; stars 1 gives "1 estrella", stars 4 gives "4
 * estrellas".
 */
internal fun ratingNoticeText(notice: DriverRatingNotice): String {
    val stars = if (notice.stars == 1) "1 estrella" else "${notice.stars} estrellas"
    val orderLabel = notice.orderId.take(8).uppercase(Locale.ROOT)
    return "Recibiste $stars por el pedido #$orderLabel."
}

@Composable
internal fun rememberDriverRatingNotices(
    vm: TlenViewModel,
    token: String?,
    refresh: Int
): DriverRatingsState {
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycle = lifecycleOwner.lifecycle
    // The state is recreated when the token changes, so a new token starts from an empty
    // DriverRatingsState instead of the previous token's notices.
    val state = remember(token) { mutableStateOf(DriverRatingsState()) }
    LaunchedEffect(token, refresh, lifecycle) {
        // With no token nothing loads and the state keeps its default.
        val activeToken = token ?: return@LaunchedEffect
        // Reruns the load each time the lifecycle reaches STARTED and cancels it on STOPPED, so
        // notices reload when the screen returns.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            loadRatingNotices(vm, activeToken, state)
        }
    }
    return state.value
}

@Composable
internal fun DriverRatingInbox(
    vm: TlenViewModel,
    token: String,
    ratings: DriverRatingsState,
    selected: Long?,
    select: (Long?) -> Unit,
    refresh: () -> Unit,
    close: () -> Unit
) {
    val context = LocalContext.current
    // Resets to false whenever the selection changes.
    var detailLoadFailure by remember(selected) { mutableStateOf(false) }
    // key restarts produceState for each token and selection; the initial value comes from the
    // loaded list, so the detail is fetched only when the selected id is not in ratings.notices.
    val selectedDetail by key(token, selected) {
        produceState<DriverRatingNotice?>(
            initialValue = ratings.notices.firstOrNull { it.id == selected }
        ) {
            val id = selected ?: return@produceState
            if (value == null) {
                contactResult { loadRatingDetail(vm, token, id) }
                    .onSuccess { value = it }
                    .onFailure { detailLoadFailure = true }
            }
            // A failed fetch stops here, so nothing is marked read.
            val notice = value ?: return@produceState
            if (notice.readAt == null) {
                // Mark as read, then drop the matching system notification.
                contactResult { markRatingRead(vm, token, id) }.onSuccess {
                    // cancel removes only a notification posted with this exact tag and id 1.
                    context.getSystemService(NotificationManager::class.java)
                        ?.cancel("rating-$id", 1)
                    // Runs only after marking read succeeds, so the list can reload with the new
                    // read state.
                    refresh()
                }
            }
        }
    }
    AlertDialog(
        onDismissRequest = close,
        confirmButton = { TextButton(onClick = close) { closeLabel() } },
        dismissButton = {
            if (selected != null) TextButton(onClick = { select(null) }) {
                clearSelectionLabel()
            }
        },
        title = {
            Text(if (selected == null) "Avisos de calificaciones" else "Tu valoración")
        },
        text = {
            val detail = selectedDetail
            when {
                // Branch order matters: a loaded detail wins, then the failure text, then a
                // progress bar while loading; the list branches are reached only with no
                // selection.
                selected != null && detail != null -> Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        ratingNoticeText(detail),
                        style = MaterialTheme.typography.bodyLarge
                    )
                    // The single rating is shown as a summary of one rating, so 4 stars becomes an
                    // average of 4.0.
                    GoldRating(RatingSummary(1, detail.stars.toDouble()))
                }
                selected != null && detailLoadFailure -> Text(
                    "No se pudo abrir la valoración. Vuelve a los avisos e inténtalo de nuevo."
                )
                selected != null -> LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                // The failure text appears only when nothing is loaded; earlier notices stay
                // listed even if a later load failed.
                ratings.notices.isEmpty() && ratings.failed -> Text(
                    "No se pudieron consultar las valoraciones."
                )
                ratings.notices.isEmpty() -> Text(
                    "Aquí aparecerán las nuevas valoraciones de tus entregas."
                )
                else -> LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 350.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Rows are keyed by notice id so they keep their identity when the list
                    // reloads.
                    items(ratings.notices, key = { it.id }) { notice ->
                        ratingRow(notice, select)
                    }
                }
            }
        }
    )
}

/** Loads the notices into state; a failed load keeps the earlier notices and sets failed. */
internal suspend fun loadRatingNotices(vm: TlenViewModel, token: String, state: MutableState<DriverRatingsState>) {
    try {
        state.value = DriverRatingsState(vm.ratingNotices(token))
    } catch (e: CancellationException) { throw e } catch (_: Exception) {
        state.value = state.value.copy(failed = true)
    }
}

internal suspend fun loadRatingDetail(vm: TlenViewModel, token: String, id: Long): DriverRatingNotice = vm.ratingNotice(token, id)

internal suspend fun markRatingRead(vm: TlenViewModel, token: String, id: Long) = vm.readRatingNotice(token, id)

/** One notice of the list; unread notices are bold, and a tap selects the notice. */
@Composable
internal fun ratingRow(notice: DriverRatingNotice, select: (Long?) -> Unit) {
    Text(
        ratingNoticeText(notice),
        modifier = Modifier.fillMaxWidth().clickable { select(notice.id) }.padding(vertical = 6.dp),
        fontWeight = if (notice.readAt == null) FontWeight.Bold else FontWeight.Normal,
    )
}

@Composable
internal fun closeLabel() { Text("Cerrar") }

@Composable
internal fun clearSelectionLabel() { Text("Ver todos") }
