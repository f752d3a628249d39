/*
 * Settings menu, company and technical-manager forms, feedback form, and the small form pieces
 * that the other settings screens reuse. The menu shows the company-level entries only when
 * ehGestor is true. FormEmpresa backs both the company screen and the technical-manager screen: it
 * loads the company row per retry count, fills up to four generic fields depending on rt, and
 * saves only the fields that form owns. The feedback form sends the chosen type and the trimmed
 * message, and clears the message on success.
 */
package br.com.teltaro.campo.ui.telas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import br.com.teltaro.campo.Marca
import br.com.teltaro.campo.data.Supabase
import kotlinx.coroutines.launch

// ---------------------------------------------------------------------------
// Ajustes: o menu, empresa, responsável técnico e feedback; as peças de
// formulário daqui servem também às outras telas de ajustes.
// ---------------------------------------------------------------------------

@Composable
fun AjustesTela(
    ehGestor: Boolean,
    onSair: () -> Unit,
    onAbrirEmpresa: () -> Unit,
    onAbrirRt: () -> Unit,
    onAbrirLicencas: () -> Unit,
    onAbrirProdutos: () -> Unit,
    onAbrirEquipe: () -> Unit,
    onAbrirAssinatura: () -> Unit,
    onAbrirFeedback: () -> Unit,
) = Coluna("Ajustes", rolavel = true) {
    // Só gestor configura a empresa; o técnico vê apenas o feedback e a saída.
    if (ehGestor) {
        CartaoCadastro("Empresa", "Nome, CNPJ, telefone do CIT e registro no conselho", onAbrirEmpresa)
        CartaoCadastro("Responsável técnico", "Quem assina os certificados", onAbrirRt)
        CartaoCadastro("Licenças", "Sanitária e ambiental, com a validade", onAbrirLicencas)
        CartaoCadastro("Produtos", "Os produtos que você aplica", onAbrirProdutos)
        CartaoCadastro("Equipe", "Técnicos e convites", onAbrirEquipe)
        CartaoCadastro("Assinatura", "Seu plano e os planos à venda", onAbrirAssinatura)
    }
    CartaoCadastro("Feedback", "Conte um problema, uma ideia ou uma dúvida", onAbrirFeedback)
    Spacer(Modifier.height(8.dp))
    OutlinedButton(onClick = onSair, modifier = Modifier.fillMaxWidth()) { Text("Sair") }
}

// ---- Peças de formulário dos ajustes ----

@Composable
internal fun CampoAjuste(rotulo: String, valor: String, teclado: KeyboardType = KeyboardType.Text, linhas: Int = 1, aoMudar: (String) -> Unit) {
    // A linhas of 1 makes a single-line field; a larger value allows wrapping and starts with that
    // many lines visible.
    OutlinedTextField(
        value = valor,
        onValueChange = aoMudar,
        label = { Text(rotulo) },
        singleLine = linhas == 1,
        minLines = linhas,
        keyboardOptions = KeyboardOptions(keyboardType = teclado),
        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp)
    )
}

/** Mensagem sob o formulário: verde quando deu certo, vermelha com ⚠ quando não. */
@Composable
internal fun AvisoAjuste(texto: String?, ok: Boolean) {
    // Null means no message, so callers clear a notice by setting their state to null.
    if (texto == null) return
    Text(
        if (ok) texto else "⚠ $texto",
        color = if (ok) Marca.bom else MaterialTheme.colorScheme.error,
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)
    )
}

@Composable
internal fun BotaoSalvarAjuste(texto: String, salvando: Boolean, habilitado: Boolean = true, aoSalvar: () -> Unit) {
    // Disabled while saving so repeated taps cannot start a second request; habilitado lets
    // callers also block it until their data has loaded.
    Button(onClick = aoSalvar, enabled = habilitado && !salvando, modifier = Modifier.fillMaxWidth().height(52.dp)) {
        // While saving, the spinner takes the label's place.
        if (salvando) CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp)
        else Text(texto)
    }
}

/**
 * Shared failure text for saves in the settings forms.
 */
internal const val FALHA_SALVAR = "Não foi salvo — confira a conexão e tente de novo."

// ---- Empresa e responsável técnico ----

@Composable
fun AjustesEmpresaTela(onVoltar: () -> Unit) = FormEmpresa(rt = false, onVoltar = onVoltar)

/**
 * Same form as the company screen, in its technical-manager mode.
 */
@Composable
fun AjustesRtTela(onVoltar: () -> Unit) = FormEmpresa(rt = true, onVoltar = onVoltar)

/**
 * Os dois formulários leem a mesma linha da empresa; o do RT grava só os três campos do
 * responsável técnico, o da empresa os outros quatro.
 */
@Composable
private fun FormEmpresa(rt: Boolean, onVoltar: () -> Unit) {
    // Non-null only after a successful load; it enables Salvar and supplies the id that the update
    // uses.
    var empresa by remember { mutableStateOf<Supabase.Empresa?>(null) }
    var carregou by remember { mutableStateOf(false) }
    var tentativa by remember { mutableStateOf(0) }
    // a to d are generic fields: with rt they hold name, council and registration number and d
    // goes unused; otherwise they hold name, CNPJ, CIT phone and council registration.
    var a by remember { mutableStateOf("") }
    var b by remember { mutableStateOf("") }
    var c by remember { mutableStateOf("") }
    var d by remember { mutableStateOf("") }
    var aviso by remember { mutableStateOf<String?>(null) }
    var ok by remember { mutableStateOf(false) }
    var salvando by remember { mutableStateOf(false) }
    val escopo = rememberCoroutineScope()

    // A failed load leaves empresa and the fields unchanged; carregou still becomes true, so the
    // offline notice appears with its retry.
    LaunchedEffect(tentativa) {
        carregou = false
        val e = try { Supabase.empresa() } catch (_: Exception) { null }
        if (e != null) {
            empresa = e
            // Nullable columns become empty strings so the text fields always have a value.
            if (rt) { a = e.rt_nome ?: ""; b = e.rt_conselho ?: ""; c = e.rt_registro ?: "" }
            else { a = e.nome; b = e.cnpj ?: ""; c = e.cit_fone ?: ""; d = e.registro_pj_conselho ?: "" }
        }
        carregou = true
    }

    Coluna(if (rt) "Responsável técnico" else "Empresa", rolavel = true) {
        // Shown only when loading ended without a company row.
        AvisoOffline(carregou && empresa == null, "Sem sinal — não deu para carregar os dados da empresa.") { tentativa++ }
        if (!carregou) CarregandoInline("Carregando…")
        if (rt) {
            CampoAjuste("Nome do responsável técnico", a) { a = it }
            CampoAjuste("Conselho (ex.: CRQ, CREA, CRBio)", b) { b = it }
            CampoAjuste("Número do registro", c) { c = it }
        } else {
            CampoAjuste("Nome da empresa", a) { a = it }
            CampoAjuste("CNPJ", b, KeyboardType.Number) { b = it }
            CampoAjuste("Telefone do CIT", c, KeyboardType.Phone) { c = it }
            CampoAjuste("Registro no conselho", d) { d = it }
        }
        AvisoAjuste(aviso, ok)
        Spacer(Modifier.height(8.dp))
        BotaoSalvarAjuste("Salvar", salvando, habilitado = empresa != null) {
            // The loaded row is captured, so the update goes to the id that was read even if a
            // reload runs meanwhile.
            val e = empresa ?: return@BotaoSalvarAjuste
            // Only the first field is required in either mode.
            if (a.isBlank()) {
                ok = false
                aviso = if (rt) "Informe o nome do responsável técnico." else "Informe o nome da empresa."
                return@BotaoSalvarAjuste
            }
            salvando = true
            aviso = null
            escopo.launch {
                val salvo = try {
                    if (rt) Supabase.atualizarRt(e.id, a.trim(), b.trim(), c.trim())
                    else Supabase.atualizarEmpresa(e.id, a.trim(), b.trim(), c.trim(), d.trim())
                } catch (_: Exception) { false }
                // ok picks the green or the red style for the notice; the entered values stay in
                // the form either way.
                ok = salvo
                aviso = if (salvo) "Salvo ✓" else FALHA_SALVAR
                salvando = false
            }
        }
        Spacer(Modifier.height(8.dp))
        OutlinedButton(onClick = onVoltar, modifier = Modifier.fillMaxWidth()) { Text("Voltar") }
    }
}

// ---- Feedback ----

private val TIPOS_DE_RECADO = listOf(
    TipoDeRecado("bug", "Problema", "Algo não funcionou como deveria: conte o que você fez e o que apareceu na tela."),
    TipoDeRecado("sugestao", "Sugestão", "Uma ideia para o app ajudar mais no seu dia a dia."),
    TipoDeRecado("duvida", "Dúvida", "Não achou como fazer algo? Pergunte, que a gente responde."),
)

/**
 * Nothing is loaded here; the first message type starts selected.
 */
@Composable
fun AjustesFeedbackTela() {
    var tipo by remember { mutableStateOf(TIPOS_DE_RECADO.first()) }
    var mensagem by remember { mutableStateOf("") }
    var aviso by remember { mutableStateOf<String?>(null) }
    var ok by remember { mutableStateOf(false) }
    var enviando by remember { mutableStateOf(false) }
    val escopo = rememberCoroutineScope()

    Coluna("Feedback", rolavel = true) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Single choice: tapping a chip selects its type, and the help text below changes with
            // it.
            TIPOS_DE_RECADO.forEach { t -> ChipPraga(t.rotulo, t == tipo) { tipo = t } }
        }
        Text(tipo.ajuda, style = MaterialTheme.typography.bodySmall, color = Marca.suave, modifier = Modifier.padding(vertical = 8.dp))
        CampoAjuste("Mensagem", mensagem, linhas = 4) { mensagem = it }
        AvisoAjuste(aviso, ok)
        Spacer(Modifier.height(8.dp))
        BotaoSalvarAjuste("Enviar", enviando) {
            if (mensagem.isBlank()) {
                ok = false
                aviso = "Escreva a sua mensagem."
                return@BotaoSalvarAjuste
            }
            enviando = true
            aviso = null
            escopo.launch {
                // The last argument is always "app"; an exception counts as not sent.
                val enviado = try { Supabase.enviarFeedback(tipo.id, mensagem.trim(), "app") } catch (_: Exception) { false }
                ok = enviado
                // The message is cleared only after a successful send, so a failed one can be sent
                // again unchanged.
                if (enviado) mensagem = ""
                aviso = if (enviado) "Recebemos sua mensagem. Obrigado!" else "Não foi enviado — confira a conexão e tente de novo."
                enviando = false
            }
        }
    }
}
