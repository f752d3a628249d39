/*
 * Shows today's agenda of service orders from the on-device database, refreshes it once from the
 * server when the screen first composes, and keeps showing the saved rows if that refresh fails.
 * The effect writes fetched rows into the database, and the screen's list comes back through the
 * same database query flow, so the effect never sets the list directly. A status chip maps an
 * order status to a colour and label.
 */
package br.com.teltaro.campo.ui.telas

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import br.com.teltaro.campo.Marca
import br.com.teltaro.campo.data.AppDb
import br.com.teltaro.campo.data.OsDia
import br.com.teltaro.campo.data.SessaoAtual
import br.com.teltaro.campo.data.Supabase

@Composable
fun AgendaTela(abrirOs: (String) -> Unit) {
    val context = LocalContext.current
    val db = remember { AppDb.get(context) }
    val hoje = remember { hojeIso() }
    // The list is empty until the flow first emits, and rows upserted by the effect below reach
    // the screen through this query.
    val itens by db.osDia().doDia(hoje).collectAsState(initial = emptyList())
    var offline by remember { mutableStateOf(false) }
    var carregou by remember { mutableStateOf(false) }

    // Busca a agenda do dia no servidor e guarda no aparelho; sem sinal, marca offline
    LaunchedEffect(Unit) {
        // With no session token the fetch is skipped, but loading is still marked done so an empty
        // list shows as empty instead of loading forever.
        if (SessaoAtual.token == null) { carregou = true; return@LaunchedEffect }
        try {
            val (os, clientes) = Supabase.osDoDia(hoje)
            db.osDia().upsertAll(os.map {
                val c = clientes[it.client_id]
                // An order whose client is missing from the map gets "Cliente" and a blank
                // address.
                OsDia(it.id, it.numero_seq, c?.nome ?: "Cliente", c?.endereco ?: "", it.status, it.date)
            })
            db.osDia().limparAntigas(hoje) // mantém só o dia atual no aparelho
            offline = false
        } catch (e: Exception) { offline = true }
        carregou = true
    }

    Coluna("Agenda de hoje") {
        AvisoOffline(offline, "Sem sinal — mostrando a última agenda salva.")
        // Saved rows show as a list even while the fetch is still running; the loading state
        // appears only when there are no rows and loading is not done.
        val secao = when {
            itens.isNotEmpty() -> Secao.LISTA
            !carregou -> Secao.CARREGANDO
            else -> Secao.VAZIO
        }
        Crossfade(targetState = secao, animationSpec = tween(300), label = "agenda") { s ->
            AgendaConteudo(itens, abrirOs, s)
        }
    }
}

@Composable
fun StatusChip(status: String) {
    // Every status other than these two falls to "a fazer", including unknown values.
    val (cor, txt) = when (status) {
        "executada" -> Marca.bom to "feita"
        "cancelada" -> Marca.ruim to "cancelada"
        else -> Marca.acento to "a fazer"
    }
    // The chip's background is its text colour at 12% opacity.
    Surface(shape = MaterialTheme.shapes.small, color = cor.copy(alpha = 0.12f)) {
        Text(txt, Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            color = cor, softWrap = false, maxLines = 1, style = MaterialTheme.typography.labelMedium)
    }
}
