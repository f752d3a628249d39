/*
 * Shows the manager's list of service orders (OS) and lets a card mark an order as executed. The
 * screen holds all its state in remembered holders: the loaded orders, a map of clients, an
 * offline flag, a retry counter, the id being marked and an action error. The list is loaded
 * inside LaunchedEffect, and bumping the retry counter runs the load again. Each card gets these
 * same holders, so marcarOsExecutada can patch the shared list in place and show progress or an
 * error without reloading the whole list.
 */
package br.com.teltaro.campo.ui.telas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Assignment
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import br.com.teltaro.campo.data.Supabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** OS do gestor: as últimas ordens com o cliente; tocar abre a execução. */
@Composable
fun OsListaTela(onNova: () -> Unit, onSelecionar: (String) -> Unit) {
    val context = LocalContext.current
    val escopo = rememberCoroutineScope()
    // null enquanto a primeira busca não terminou.
    val itens = remember { mutableStateOf<List<Supabase.OsGestao>?>(null) }
    val clientes = remember { mutableStateOf<Map<String, Supabase.ClienteCompleto>>(emptyMap()) }
    val offline = remember { mutableStateOf(false) }
    val tentativa = remember { mutableStateOf(0) }
    val marcandoId = remember { mutableStateOf<String?>(null) }
    val erroAcao = remember { mutableStateOf<String?>(null) }

    // The effect is keyed on the retry counter, so each tentativa.value++ from the offline notice
    // cancels the old effect and runs a fresh Supabase.osGeral() fetch.
    LaunchedEffect(tentativa.value) {
        // The offline flag is cleared before each attempt so that the notice hides while a retry
        // is running.
        offline.value = false
        try {
            val (os, cs) = Supabase.osGeral()
            itens.value = os
            clientes.value = cs
        } catch (e: Exception) {
            offline.value = true
            // A failed refresh leaves any list that is already loaded on screen. Only a failure on
            // the very first load sets an empty list, which ends the loading state and shows the
            // empty card rather than a spinner that never stops.
            if (itens.value == null) itens.value = emptyList()
        }
    }

    Coluna("Ordens de serviço") {
        AvisoOffline(offline.value, "Sem sinal — não deu para atualizar as OS.") { tentativa.value++ }
        erroAcao.value?.let { Text("⚠ $it", color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(bottom = 8.dp)) }
        // The value is read into a local once, so the null and empty checks below and the
        // LazyColumn all see the same list.
        val lista = itens.value
        when {
            lista == null -> CarregandoInline("Buscando as ordens de serviço…")
            lista.isEmpty() -> {
                VazioPedagogico(
                    { Icon(Icons.AutoMirrored.Filled.Assignment, contentDescription = null) },
                    "Nenhuma OS ainda",
                    "Crie a primeira ordem de serviço: ela entra na agenda do técnico e, depois de executada, gera o certificado."
                )
                OutlinedButton(onClick = onNova, modifier = Modifier.fillMaxWidth().padding(top = 12.dp)) { Text("Nova OS") }
            }
            else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp), contentPadding = PaddingValues(bottom = 88.dp)) {
                // Keying items by OS id keeps each card's composition state tied to its order when
                // marcarOsExecutada replaces the list with an updated copy.
                items(lista, key = { it.id }) { os ->
                    Card(onClick = { onSelecionar(os.id) }, modifier = Modifier.fillMaxWidth()) {
                        // A missing client_id in the map gives null, which OsCardContent receives
                        // as the client.
                        OsCardContent(os, escopo, { url -> Links.abrir(context, url) }, clientes.value[os.client_id], marcandoId, erroAcao, itens)
                    }
                }
            }
        }
    }
}

/** Marca a OS como executada; o card passa a mostrar o novo status quando o servidor confirma. */
internal fun marcarOsExecutada(
    os: Supabase.OsGestao,
    escopo: CoroutineScope,
    marcandoId: MutableState<String?>,
    erroAcao: MutableState<String?>,
    itens: MutableState<List<Supabase.OsGestao>?>,
) {
    // marcandoId is set before the coroutine starts, so the card can show progress at once. The
    // previous action error is also cleared.
    marcandoId.value = os.id
    erroAcao.value = null
    escopo.launch {
        // A thrown exception counts the same as a false reply, so both end in the error message.
        val ok = try { Supabase.marcarExecutada(os.id) } catch (e: Exception) { false }
        // On success only the matching entry is copied with status "executada", which recomposes
        // that card without a new fetch. If the list is null it stays null.
        if (ok) itens.value = itens.value?.map { if (it.id == os.id) it.copy(status = "executada") else it }
        else erroAcao.value = "Não consegui marcar a OS #${os.numero_seq} como executada — confira a conexão."
        // This runs on both success and failure, so the progress marker never stays set after the
        // request ends.
        marcandoId.value = null
    }
}
