/*
 * Builds the Hoje screen. On first composition it loads the onboarding state for managers, then
 * the 30-day reminder radar and the client map. It shows them in a lazy list topped by an optional
 * onboarding guide and two count tiles. For managers, a welcome overlay animates over the list
 * until it is dismissed. State lives in remembered MutableState values passed down to child
 * composables, which read value so they recompose on each assignment.
 */
package br.com.teltaro.campo.ui.telas

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import br.com.teltaro.campo.data.SessaoAtual
import br.com.teltaro.campo.data.Supabase
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/** Tela Hoje: guia de onboarding (gestor), radar de lembretes dos próximos 30 dias e boas-vindas. */
@Composable
fun HojeTela(ehGestor: Boolean, abrirAjuste: (String) -> Unit) {
    val context = LocalContext.current
    // The scope is tied to this composition. The guide step and the welcome actions launch their
    // remote calls in it.
    val escopo = rememberCoroutineScope()
    val lembretes = remember { mutableStateOf<List<Supabase.LembreteRemoto>>(emptyList()) }
    val clientes = remember { mutableStateOf<Map<String, Supabase.ClienteRemoto>>(emptyMap()) }
    val onb = remember { mutableStateOf<Supabase.OnboardingEstado?>(null) }
    // Saveable, so once the welcome is dismissed it stays hidden after recreation, even though the
    // onboarding state is fetched again.
    val welcomeResolved = rememberSaveable { mutableStateOf(false) }
    val loaded = remember { mutableStateOf(false) }
    val offline = remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        if (ehGestor && SessaoAtual.logado) {
            // Only managers with a session fetch the onboarding state. For everyone else onb stays
            // null, which keeps both the guide and the welcome overlay hidden.
            onb.value = Supabase.onboardingEstado()
        }
        // Without a session nothing is fetched, but loaded is still set so the empty state doesn't
        // wait forever.
        if (!SessaoAtual.logado) { loaded.value = true; return@LaunchedEffect }
        // A failure in either call sets offline; if only financeiro fails, the radar list already
        // assigned is kept.
        try {
            // LocalDate.now uses the device's default time zone, so the 30-day horizon is counted
            // from the local calendar day.
            val hoje = LocalDate.now()
            // ISO_DATE on a LocalDate gives yyyy-MM-dd, so the horizon is today plus 30 days.
            lembretes.value = Supabase.radar(hoje.plusDays(30).format(DateTimeFormatter.ISO_DATE))
            // clientes resolvidos pra mostrar o nome em vez do id cru (financeiro já traz o mapa)
            clientes.value = Supabase.financeiro().second
        } catch (e: Exception) { offline.value = true }
        // Reached after success and after a caught failure, so the empty state replaces the
        // loading line in both cases.
        loaded.value = true
    }

    // The Box stacks the welcome overlay on top of the column, and TopStart pins the column to the
    // upper left.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
    Coluna("Hoje", false) {
        AvisoOffline(offline.value, "Sem sinal — não deu para atualizar o radar.")
        // Read into a local val so that the null checks below smart-cast o for the guide item.
        val o = onb.value
        // Essentials count until done; optionals also stop counting once dismissed.
        val temOnboardingPendente = o != null && (
            o.essenciais.any { !it.feito } ||
            o.opcionais.any { !it.feito && !it.dispensado }
        )
        LazyColumn(contentPadding = PaddingValues(bottom = 88.dp)) {
            // Gestor com estado de onboarding: guia no topo da Home
            if (ehGestor && o != null) item(key = "guia") { this@Coluna.HojeGuiaPasso(temOnboardingPendente, o, abrirAjuste, escopo, onb) }
            // Sem chave própria: quando o guia chega depois, a lista fica no topo em vez de seguir os tiles.
            item { HojeTelaTiles(lembretes) }
            // ls is captured by both the key lambda and the item content, so the keys and the
            // cards index the same snapshot of the list.
            val ls = lembretes.value
            if (ls.isNotEmpty()) {
                // Reminder ids are the LazyColumn keys, so they must be unique in the list.
                items(ls.size, key = { ls[it].id }) { i ->
                    HojeTelaLembrete(ls[i], clientes, context)
                }
            } else item(key = "estado") { HojeTelaEstado(loaded) }
        }
    }

        // Boas-vindas só para gestor: fade + slide vertical a partir de 1/12 da altura.
        val mostrarWelcome = ehGestor && !welcomeResolved.value && (onb.value?.welcome_visto == false)
        // welcome_visto must be exactly false, so a null onboarding state never shows the overlay.
        // The saveable welcomeResolved hides the overlay at once after a tap, before the remote
        // mark finishes.
        AnimatedVisibility(
            visible = mostrarWelcome,
            enter = fadeIn(tween(350)) + slideInVertically(tween(350)) { it / 12 },
            exit = fadeOut(tween(200)),
        ) {
            // Both actions mark the welcome as done. Only aoComecar then calls abrirAjuste with
            // "ajustes".
            BoasVindasOverlay(
                aoComecar = { hojeMarcarWelcome(escopo, welcomeResolved, onb); abrirAjuste("ajustes") },
                aoExplorar = { hojeMarcarWelcome(escopo, welcomeResolved, onb) },
            )
        }
    }
}
