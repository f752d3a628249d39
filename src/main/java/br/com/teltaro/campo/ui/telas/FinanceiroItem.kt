/*
 * Draws one card for an unpaid service order: the client's name, the zero-padded order number and
 * the amount, plus a Cobrar button that opens a WhatsApp chat with a ready-made charge message.
 * The client comes from the map the caller passes in, keyed by client_id. If there is no entry,
 * the card shows the generic name and hides the button.
 */
package br.com.teltaro.campo.ui.telas

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import br.com.teltaro.campo.Marca
import br.com.teltaro.campo.data.Supabase

/** Uma OS executada a receber: número, cliente, valor e a cobrança pelo WhatsApp. */
@Composable
internal fun FinanceiroItem(o: Supabase.OsFinanceiro, clientes: Map<String, Supabase.ClienteRemoto>, context: Context) {
    val cliente = clientes[o.client_id]
    // padStart pads to at least four digits, so numero_seq 7 gives "OS #0007" while 12345 stays
    // "OS #12345". The same string is reused inside the WhatsApp message.
    val numero = "OS #${o.numero_seq.toString().padStart(4, '0')}"
    ElevatedCard(Modifier.fillMaxWidth()) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(cliente?.nome ?: "Cliente", fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(numero, style = MaterialTheme.typography.bodySmall, color = Marca.suave)
            }
            // brl shows "R$ —" when valor is null, so an order without an amount still gets a
            // card.
            Text(brl(o.valor), fontWeight = FontWeight.Bold)
            val fone = cliente?.whatsapp
            // The null check on cliente is repeated beside isNullOrBlank so that cliente.nome can
            // be used inside the click lambda.
            if (cliente != null && !fone.isNullOrBlank()) TextButton(onClick = {
                abrirZap(context, fone, "Olá, ${cliente.nome}! Segue o valor da $numero: ${brl(o.valor)}.")
            }) { Text("Cobrar") }
        }
    }
}
