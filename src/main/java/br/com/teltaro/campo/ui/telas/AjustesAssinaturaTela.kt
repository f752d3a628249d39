/*
 * Shows the company's effective plan and the plans on sale, and starts checkout for one of them.
 * The screen loads the company id and the effective plan once per retry count, then draws a status
 * card and one card per entry in PLANOS_VENDA. assinar holds the plan id in assinando while the
 * checkout call runs, and BotaoAssinar reads that state to put a spinner on that plan's button
 * only. A checkout result either opens an external link or lands in erro, which AvisoAjuste shows
 * above the plan cards.
 */
package br.com.teltaro.campo.ui.telas

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import br.com.teltaro.campo.Marca
import br.com.teltaro.campo.data.Supabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ---------------------------------------------------------------------------
// Ajustes: assinatura. O plano efetivo da empresa e o cardápio de planos; assinar abre o
// pagamento do checkout, e o plano só muda quando o pagamento é confirmado no servidor.
// ---------------------------------------------------------------------------

private val PLANOS_VENDA = listOf(
    PlanoVenda("solo", "Solo", 49, false, listOf("1 usuário", "Certificados e ordens de serviço", "Agenda e orçamentos")),
    PlanoVenda("equipe", "Equipe", 99, true, listOf("Até 5 técnicos", "Tudo do Solo", "Radar de renovações")),
)

/** Abre o checkout do plano; o link de pagamento abre fora do app, uma recusa vira a mensagem em erro. */
internal fun assinar(
    escopo: CoroutineScope,
    companyId: MutableState<String?>,
    assinando: MutableState<String?>,
    erro: MutableState<String?>,
    context: Context,
    planoId: String,
) {
    // Setting assinando before the launch marks which plan's button shows progress; because one
    // state is shared by all buttons, only one plan at a time appears as opening.
    assinando.value = planoId
    erro.value = null
    escopo.launch {
        // Any exception becomes null, so network and parsing failures share the generic message
        // below.
        val r = try { Supabase.checkoutAssinatura(planoId, "mensal") } catch (_: Exception) { null }
        when (r) {
            is Supabase.ResultadoCheckout.Link -> Links.abrir(context, r.initPoint)
            is Supabase.ResultadoCheckout.Recusado -> erro.value = r.mensagem
            null -> erro.value = "Não conseguimos abrir o pagamento. Tente de novo em instantes."
        }
        // Cleared on every outcome, including after the link has opened, so the button goes back
        // to its label.
        assinando.value = null
    }
}

/** Conteúdo do botão de assinar: indicador enquanto o checkout deste plano abre + texto. */
@Composable
internal fun RowScope.BotaoAssinar(venda: PlanoVenda, assinando: MutableState<String?>) {
    // Compared with this plan's id, so the spinner appears only on the button whose checkout is
    // pending.
    val abrindo = assinando.value == venda.id
    if (abrindo) {
        // Uses the current content color, so the spinner matches the button's text in both the
        // filled and the outlined button.
        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp, color = LocalContentColor.current)
        Spacer(Modifier.width(10.dp))
    }
    Text(if (abrindo) "Abrindo pagamento…" else "Assinar ${venda.nome}")
}

/** O mesmo conteúdo no botão vazado; as cores vêm do botão. */
@Composable
internal fun RowScope.BotaoAssinarVazado(venda: PlanoVenda, assinando: MutableState<String?>) = BotaoAssinar(venda, assinando)

@Composable
fun AjustesAssinaturaTela() {
    val context = LocalContext.current
    val escopo = rememberCoroutineScope()
    val companyId = remember { mutableStateOf<String?>(null) }
    val assinando = remember { mutableStateOf<String?>(null) }
    val erro = remember { mutableStateOf<String?>(null) }
    // Null both before the load ends and after it fails or finds no company; carregou is what
    // tells those cases apart.
    var efetivo by remember { mutableStateOf<Supabase.PlanoEfetivo?>(null) }
    var carregou by remember { mutableStateOf(false) }
    var tentativa by remember { mutableStateOf(0) }

    // Keyed on tentativa: each retry from the offline notice increments it, which cancels any load
    // still running and starts a new one.
    LaunchedEffect(tentativa) {
        carregou = false
        try {
            companyId.value = Supabase.companyId()
            efetivo = companyId.value?.let { Supabase.planoEfetivo(it) }
        } catch (_: Exception) { }
        carregou = true
    }

    Coluna("Assinatura", rolavel = true) {
        // Shown only when a finished load left no plan; its action increments tentativa to reload.
        AvisoOffline(carregou && efetivo == null, "Não deu para ler o seu plano agora.") { tentativa++ }
        if (!carregou) CarregandoInline("Lendo o seu plano…")
        efetivo?.let { p ->
            ElevatedCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    // The id "trial" gets its own label, other ids take the name from the sale
                    // list, and an id not found in PLANOS_VENDA is shown as it comes.
                    val nome = if (p.plano == "trial") "Teste grátis" else PLANOS_VENDA.firstOrNull { it.id == p.plano }?.nome ?: p.plano
                    Text("Seu plano: $nome", fontWeight = FontWeight.Bold)
                    Text("${p.dias_restantes} dias restantes", style = MaterialTheme.typography.bodySmall, color = Marca.suave)
                    Text(
                        if (p.pode_emitir) "Emissão de certificados liberada" else "Emissão de certificados bloqueada — assine um plano para emitir",
                        style = MaterialTheme.typography.bodySmall,
                        color = if (p.pode_emitir) Marca.bom else Marca.ruim
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
        }
        AvisoAjuste(erro.value, false)
        PLANOS_VENDA.forEach { venda ->
            ElevatedCard(Modifier.fillMaxWidth().padding(bottom = 10.dp)) {
                // The second argument marks the card of the company's current plan; it is false
                // for every plan while efetivo is null.
                with(AssinaturaConteudo(venda, efetivo?.plano == venda.id, escopo, context, assinando, companyId, erro)) { Conteudo() }
            }
        }
    }
}
