/*
 * Renders one reminder card and the placeholder shown when the radar list is empty. The card looks
 * up its client in the shared client-map state, formats the tipo and the due date, and offers a
 * WhatsApp button when the client has a number. HojeTelaEstado shows a loading line until loaded
 * becomes true, then an explanatory empty state.
 */
package br.com.teltaro.campo.ui.telas

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Radar
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import br.com.teltaro.campo.Marca
import br.com.teltaro.campo.data.Supabase

/** Um lembrete do radar: cliente, tipo e vencimento; WhatsApp quando o cliente tem número. */
@Composable
internal fun HojeTelaLembrete(l: Supabase.LembreteRemoto, clientes: MutableState<Map<String, Supabase.ClienteRemoto>>, context: Context) {
    // If a reminder has no client_id, or its id is not in the map yet, the card gets a null client
    // and shows the generic name. Because the map is read through clientes.value, the card
    // recomposes when the map arrives.
    val cliente = l.client_id?.let { clientes.value[it] }
    ElevatedCard(Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(cliente?.nome ?: "Cliente", fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // tipo "renovacao" gets its accented label. Any other tipo only has its first
                // letter uppercased, so "retorno" becomes "Retorno". dataCurta returns the raw
                // due_date when it cannot parse it.
                Text(
                    (if (l.tipo == "renovacao") "Renovação" else l.tipo.replaceFirstChar { it.uppercase() }) + " · vence ${dataCurta(l.due_date)}",
                    style = MaterialTheme.typography.bodySmall, color = Marca.suave,
                )
            }
            val fone = cliente?.whatsapp
            if (!fone.isNullOrBlank()) {
                FilledTonalButton(onClick = hojeTelaZapClick(context, fone, l)) { Text("WhatsApp") }
            }
        }
    }
}

/** Sem lembretes: carregando até a busca terminar, depois o estado vazio. */
@Composable
internal fun HojeTelaEstado(loaded: MutableState<Boolean>) {
    if (!loaded.value) CarregandoInline("Carregando o radar…")
    else VazioPedagogico(
        { Icon(Icons.Filled.Radar, contentDescription = null) },
        "Nada vencendo nos próximos 30 dias",
        "Renovações e retornos dos seus clientes aparecem aqui, com a mensagem pronta para o WhatsApp."
    )
}
