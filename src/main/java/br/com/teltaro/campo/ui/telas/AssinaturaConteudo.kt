/*
 * Renders the body of one plan card from a PlanoVenda: a name row, the monthly price, one
 * check-marked row per item, and a full-width subscribe button. State is shared with the caller
 * through three MutableState holders. The button's enabled flag reads assinando, and a press hands
 * companyId, assinando, erro, the scope, the context and venda.id to assinar.
 */
package br.com.teltaro.campo.ui.telas

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import br.com.teltaro.campo.Marca
import kotlinx.coroutines.CoroutineScope

// Conteudo de um cartao de plano na tela de assinatura: nome (com selo quando em destaque), preco
// mensal, lista de itens do plano e o botao de assinar.
internal class AssinaturaConteudo(private val venda: PlanoVenda, private val assinante: Boolean, private val escopo: CoroutineScope, private val context: Context, private val assinando: MutableState<String?>, private val companyId: MutableState<String?>, private val erro: MutableState<String?>) {
    @Composable
    fun ColumnScope.Conteudo() {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(venda.nome, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                // The weighted spacer takes the leftover row width, which pushes the highlight
                // surface to the right edge.
                Spacer(Modifier.weight(1f))
                if (venda.destaque) Surface(shape = MaterialTheme.shapes.small, color = Marca.acentoSoft) {}
            }
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.Bottom) {
                // The price is interpolated as it is, with no number formatting, after a literal
                // "R$ " prefix.
                Text("R$ ${venda.preco}", fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.headlineSmall)
                Text("/mês", color = Marca.suave, style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.height(10.dp))
            // Each entry of itens becomes its own row with a 6dp bottom gap. An empty list renders
            // no rows, leaving just the two spacers.
            venda.itens.forEach { linha ->
                Row(Modifier.padding(bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.Check, null, Modifier.size(16.dp), tint = Marca.bom)
                    Spacer(Modifier.width(8.dp))
                    Text(linha, style = MaterialTheme.typography.bodySmall)
                }
            }
            Spacer(Modifier.height(6.dp))
            // Desabilitado enquanto uma assinatura esta em andamento ou quando ja e assinante.
            // Botao cheio quando o plano esta em destaque, vazado caso contrario.
            if (venda.destaque) {
                Button(
                    onClick = remember(escopo, context, venda) { { assinar(escopo, companyId, assinando, erro, context, venda.id) } },
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    enabled = assinando.value == null && !assinante
                ) {
                    // The label composable receives assinando so its content can follow the
                    // in-progress state.
                    BotaoAssinar(venda, assinando)
                }
            } else {
                OutlinedButton(
                    onClick = remember(escopo, context, venda) { { assinar(escopo, companyId, assinando, erro, context, venda.id) } },
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    enabled = assinando.value == null && !assinante
                ) {
                    BotaoAssinarVazado(venda, assinando)
                }
            }
        }
    }
}
