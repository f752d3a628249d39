/*
 * Renders the body of a quote card: the client name and pest list beside a status chip, an
 * optional description, then the value, the validity date and action buttons. All data comes from
 * one Orcamento and an optional ClienteCompleto. The context is used only inside the button click
 * handlers, to open a WhatsApp link or share text built by Whats.orcamento.
 */
package br.com.teltaro.campo.ui.telas

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import br.com.teltaro.campo.Marca
import br.com.teltaro.campo.R
import br.com.teltaro.campo.data.Supabase

/**
 * Declared on ColumnScope so it is called inside a Column; a null completo shows the literal name
 * "Cliente" and hides the WhatsApp button.
 */
@Composable
internal fun ColumnScope.OrcamentoCardContent(
    orcamento: Supabase.Orcamento,
    completo: Supabase.ClienteCompleto?,
    context: Context
) {
    Column(Modifier.padding(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives this column the width left over after the chip, so long names and
            // pest lists ellipsize instead of pushing the chip out.
            Column(Modifier.weight(1f)) {
                Text(
                    completo?.nome ?: "Cliente",
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Pests are joined with ", ", for example ["cupim", "rato"] becomes "cupim, rato";
                // an empty list shows no line at all.
                if (orcamento.pragas.isNotEmpty()) Text(
                    orcamento.pragas.joinToString(", "),
                    style = MaterialTheme.typography.bodySmall,
                    color = Marca.suave,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Spacer(Modifier.width(8.dp))
            ChipOrcamento(orcamento.status, orcamento.validade)
        }
        // Descrição da oferta (opcional).
        orcamento.descricao?.trim()?.takeIf { it.isNotEmpty() }?.let {
            // A whitespace-only description trims to empty and is dropped, so neither this spacer
            // nor the text appears.
            Spacer(Modifier.height(6.dp))
            Text(
                it,
                style = MaterialTheme.typography.bodySmall,
                color = Marca.suave,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(brl(orcamento.valor), fontWeight = FontWeight.Bold)
                Text(
                    "vale até ${dataCurta(orcamento.validade)}",
                    style = MaterialTheme.typography.bodySmall,
                    color = Marca.suave
                )
            }
            // Held in a local val so the isNullOrBlank check below lets fone be passed as a
            // non-null String.
            val fone = completo?.whatsapp
            // Botão de WhatsApp só quando há número e o orçamento não foi aprovado.
            if (!fone.isNullOrBlank() && orcamento.status != "aprovado") {
                FilledTonalButton(onClick = {
                    Links.abrir(
                        context, Whats.texto(fone, Whats.orcamento(completo, orcamento))
                    )
                }) { Text("WhatsApp") }
                // This gap is added only together with the button, so the share button stays flush
                // when WhatsApp is hidden.
                Spacer(Modifier.width(6.dp))
            }
            // Sharing passes null instead of completo and is shown for every status, including
            // "aprovado".
            TextButton(onClick = { Links.compartilharTexto(context, Whats.orcamento(null, orcamento)) }) {
                Text(
                    stringResource(R.string.compartilhar)
                )
            }
        }
    }
}
