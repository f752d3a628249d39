/*
 * Builds the card body for one service order: a status-dependent icon, the client name, a date
 * line with an optional amount, a status chip, and one action picked by the order's status. An
 * "aberta" order gets a button that hands the order and three shared states to marcarOsExecutada.
 * An "executada" order gets a button that passes its pdf_url to abrirCertificado. marcandoId,
 * erroAcao and itens come from the caller, so every card reading marcandoId reacts together while
 * a marking is in progress.
 */
package br.com.teltaro.campo.ui.telas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Build
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.material.icons.outlined.PlaylistAddCheck
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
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

/**
 * Card body for one service order in the manager's overview: client, date and value,
 * status chip and the action that fits the order's status.
 */
@Composable
internal fun ColumnScope.OsCardContent(
    os: Supabase.OsGestao,
    escopo: kotlinx.coroutines.CoroutineScope,
    abrirCertificado: (String) -> Unit,
    cliente: Supabase.ClienteCompleto?,
    marcandoId: MutableState<String?>,
    erroAcao: MutableState<String?>,
    itens: MutableState<List<Supabase.OsGestao>?>,
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Surface(
                shape = MaterialTheme.shapes.small,
                color = Marca.acentoSoft,
            ) {
                Box(contentAlignment = Alignment.Center) {
                    // An "executada" order shows the PDF icon here, matching its certificate
                    // action below. Every other status, including unknown ones, shows the build
                    // icon.
                    Icon(
                        if (os.status == "executada") Icons.Outlined.PictureAsPdf
                        else Icons.Outlined.Build,
                        null,
                        tint = Marca.acentoEscuro,
                    )
                }
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives this column all the width left after the icon and chip. The chip
            // therefore sits at the row's end, and a long client name is cut off with an ellipsis.
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // When no client record is passed, the fixed label "Cliente" is shown instead of a
                // name.
                Text(
                    text = cliente?.nome ?: "Cliente",
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The amount part is added only when valor is non-null. With a value the line
                // reads dataCurta(os.date), then " · ", then brl(valor). With a null value the
                // line is just the dataCurta output.
                Text(
                    text = dataCurta(os.date) + (os.valor?.let { " · ${brl(it)}" } ?: ""),
                    color = Marca.suave,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            StatusChip(os.status)
        }
        // Only "aberta" and "executada" add an action. Any other status ends the card after the
        // header row.
        when (os.status) {
            "aberta" -> {
                Spacer(Modifier.height(10.dp))
                // The button is disabled while marcandoId holds any id, including another card's.
                // This allows only one marking at a time across all cards sharing this state.
                OutlinedButton(
                    onClick = { marcarOsExecutada(os, escopo, marcandoId, erroAcao, itens) },
                    enabled = marcandoId.value == null,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // Only the card whose id equals marcandoId shows the spinner. Other open cards
                    // keep the normal label but stay disabled.
                    if (marcandoId.value == os.id) {
                        CircularProgressIndicator(
                            strokeWidth = 2.dp,
                            modifier = Modifier.size(16.dp),
                            color = Marca.acento,
                        )
                        Spacer(Modifier.width(8.dp))
                        Text("Marcando…")
                    } else {
                        Icon(Icons.Outlined.PlaylistAddCheck, null, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(6.dp))
                        Text("Marcar como executada")
                    }
                }
            }

            "executada" -> {
                Spacer(Modifier.height(10.dp))
                // When pdf_url is null, the lambda returns before calling abrirCertificado, so the
                // click does nothing. The button still renders and stays enabled.
                FilledTonalButton(
                    onClick = { abrirCertificado(os.pdf_url ?: return@FilledTonalButton) },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Icon(Icons.Outlined.PictureAsPdf, null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(6.dp))
                    Text("Ver certificado (PDF)")
                }
            }
        }
    }
}
