/*
 * Draws one client row, with the name and a detail line on the left. When the client has a
 * non-blank WhatsApp number, a button on the right opens a chat with a greeting. The Column takes
 * the leftover width, which keeps the button at the right edge.
 */
package br.com.teltaro.campo.ui.telas

import android.content.Context

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Message
import androidx.compose.material3.FilledTonalButton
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
import br.com.teltaro.campo.data.Supabase

import kotlin.collections.listOfNotNull

@Composable
internal fun CardLinha(
    c: Supabase.ClienteCompleto,
    ctx: Context,
) {
    Row(
        modifier = Modifier.padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f),
        ) {
            // Uma linha só, com "…".
            Text(
                text = c.nome,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Joins the address and the WhatsApp number with " · " and drops null or blank ones.
            // For example, address "Rua A" with a blank phone gives just "Rua A".
            val detalhe =
                listOfNotNull(c.endereco, c.whatsapp)
                    .filter { it.isNotBlank() }
                    .joinToString(" · ")
            // If both are missing or blank, the string is empty and the second line is left out.
            if (detalhe.isNotEmpty()) {
                Text(
                    text = detalhe,
                    style = MaterialTheme.typography.bodySmall,
                    color = Marca.suave,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Read into a local val so that the null check below smart-casts it to a non-null String
        // for abrirZap.
        val fone = c.whatsapp
        if (!fone.isNullOrBlank()) {
            FilledTonalButton(
                onClick = {
                    abrirZap(
                        ctx,
                        fone,
                        "Olá, ${c.nome}! Aqui é da dedetizadora. Tudo bem?",
                    )
                },
            ) {
                // The button has no text, so the icon carries the content description.
                Icon(
                    Icons.Default.Message,
                    contentDescription = "Abrir WhatsApp",
                )
            }
        }
    }
}
