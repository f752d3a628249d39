/*
 * Renders the day's agenda in one of three states chosen by the caller through Secao: a loading
 * line, an explanatory empty state, or a lazy list of service-order cards. Each card shows the
 * order number and client, the address when there is one, and a status chip. Tapping a card passes
 * that order's id to abrirOs.
 */
package br.com.teltaro.campo.ui.telas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EventAvailable
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import br.com.teltaro.campo.Marca
import br.com.teltaro.campo.data.OsDia

/** Agenda do dia: carregando, vazia, ou uma linha por OS; tocar abre a execução. */
@Composable
internal fun AgendaConteudo(itens: List<OsDia>, abrirOs: (String) -> Unit, secao: Secao) {
    // The caller picks the section, and itens is only read in the LISTA branch, so a non-empty
    // list passed with CARREGANDO or VAZIO is not shown.
    when (secao) {
        Secao.CARREGANDO -> CarregandoInline("Buscando a agenda de hoje…")
        Secao.VAZIO -> VazioPedagogico(
            { Icon(Icons.Filled.EventAvailable, contentDescription = null) },
            "Nenhuma OS para hoje",
            "As ordens de serviço agendadas para você hoje aparecem aqui, e ficam salvas para abrir sem sinal."
        )
        // The 88 dp bottom content padding lets the last card scroll that far above the list's
        // bottom edge.
        Secao.LISTA -> LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp), contentPadding = PaddingValues(bottom = 88.dp)) {
            // Keying rows by id keeps each row's state tied to its order when the list changes;
            // ids must be unique within itens, because LazyColumn rejects duplicate keys.
            items(itens, key = { it.id }) { os ->
                Card(onClick = { abrirOs(os.id) }, modifier = Modifier.fillMaxWidth()) {
                    Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                        // weight(1f) takes the width left after the spacer and the chip, so long
                        // text is ellipsized instead of pushing the chip out of the row.
                        Column(Modifier.weight(1f)) {
                            // The number is zero-padded to four digits: 7 shows as "OS #0007",
                            // while 12345 stays "OS #12345" because padStart never cuts a longer
                            // string.
                            Text("OS #${os.numero.toString().padStart(4, '0')} · ${os.clienteNome}", fontWeight = FontWeight.SemiBold,
                                maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // A blank address drops the second line entirely instead of leaving an
                            // empty row.
                            if (os.endereco.isNotBlank()) Text(os.endereco, style = MaterialTheme.typography.bodySmall, color = Marca.suave,
                                maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        Spacer(Modifier.width(8.dp))
                        StatusChip(os.status)
                    }
                }
            }
        }
    }
}
