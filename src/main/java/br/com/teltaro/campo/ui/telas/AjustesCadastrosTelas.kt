/*
 * Settings screens for licenses and products. Each has a list built on the shared ListaCadastro
 * and a form used both to create and to edit. Lists load through a suspend loader that a retry
 * counter restarts, and they draw their items through a caller-supplied card lambda. Forms load
 * the record when an id is given and keep saving disabled until that load ends. They then check
 * the required fields and either create the record, after reading the company id, or update it,
 * calling onConcluido on success. diaBr formats the dates shown on the cards.
 */
package br.com.teltaro.campo.ui.telas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import br.com.teltaro.campo.Marca
import br.com.teltaro.campo.data.Supabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ---------------------------------------------------------------------------
// Ajustes: licenças e produtos (lista + um formulário para novo e edição).
// ---------------------------------------------------------------------------

private val TIPOS_LICENCA = listOf("sanitaria" to "Sanitária", "ambiental" to "Ambiental")

/**
 * Fixed pest chips always shown on the product form; pests saved on a product but missing from
 * this list are appended after them.
 */
private val PRAGAS_PRODUTO = listOf("baratas", "roedores", "formigas", "cupins", "escorpiões", "pulgas")

/** "2026-03-01" (ou um instante ISO) vira "01/03/2026"; o que não tiver esse formato sai como veio. */
internal fun diaBr(iso: String): String {
    // take(10) keeps only the date part of an ISO instant, so the time part is dropped before
    // splitting on dashes.
    val p = iso.take(10).split("-")
    // Only the number of parts is checked, not that they are digits; input with more or fewer than
    // three dash-separated parts, such as a date written with slashes, is returned unchanged.
    return if (p.size == 3) "${p[2]}/${p[1]}/${p[0]}" else iso
}

/** Lista de um cadastro dos ajustes: carregando, vazio ou os cartões, e o botão de criar. */
@Composable
private fun <T> ListaCadastro(
    titulo: String,
    carregar: suspend () -> List<T>,
    vazio: Pair<String, String>,
    textoNovo: String,
    onNovo: () -> Unit,
    onVoltar: () -> Unit,
    cartao: @Composable (T) -> Unit,
) {
    // Survives a failed reload, so a list already shown stays on screen under the offline notice.
    var itens by remember { mutableStateOf<List<T>>(emptyList()) }
    var carregou by remember { mutableStateOf(false) }
    var offline by remember { mutableStateOf(false) }
    var tentativa by remember { mutableStateOf(0) }
    // Restarts whenever tentativa changes; the offline notice's action increments it.
    LaunchedEffect(tentativa) {
        carregou = false
        offline = false
        try { itens = carregar() } catch (_: Exception) { offline = true }
        carregou = true
    }
    Coluna(titulo, rolavel = true) {
        AvisoOffline(offline, "Sem sinal — não deu para atualizar a lista.") { tentativa++ }
        // Items take priority over the loading flag, so a reload never hides a list already on
        // screen; with no items, carregou chooses between loading and empty, so a failed first
        // load shows the empty state together with the offline notice.
        val estado = when {
            itens.isNotEmpty() -> Secao.LISTA
            !carregou -> Secao.CARREGANDO
            else -> Secao.VAZIO
        }
        when (estado) {
            Secao.CARREGANDO -> CarregandoInline("Carregando…")
            Secao.VAZIO -> VazioPedagogico({ Icon(Icons.Filled.Info, contentDescription = null, tint = Marca.acento) }, vazio.first, vazio.second)
            // Every item is composed at once inside the scrolling Coluna, not lazily.
            Secao.LISTA -> itens.forEach { cartao(it) }
        }
        Spacer(Modifier.height(12.dp))
        Button(onClick = onNovo, modifier = Modifier.fillMaxWidth().height(52.dp)) { Text(textoNovo) }
        Spacer(Modifier.height(8.dp))
        OutlinedButton(onClick = onVoltar, modifier = Modifier.fillMaxWidth()) { Text("Voltar") }
    }
}

/**
 * Tappable card used both for list items and for the settings menu entries; a blank detail drops
 * the second line.
 */
@Composable
internal fun CartaoCadastro(titulo: String, detalhe: String, aoAbrir: () -> Unit) {
    ElevatedCard(onClick = aoAbrir, modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
        Column(Modifier.padding(14.dp)) {
            Text(titulo, fontWeight = FontWeight.Bold)
            if (detalhe.isNotBlank()) Text(detalhe, style = MaterialTheme.typography.bodySmall, color = Marca.suave)
        }
    }
}

// ---- Licenças ----

@Composable
fun AjustesLicencasTela(onNova: () -> Unit, onEditar: (String) -> Unit, onVoltar: () -> Unit) =
    ListaCadastro(
        "Licenças", { Supabase.licencas() },
        "Nenhuma licença cadastrada" to "Número e validade da licença saem no rodapé de cada certificado.",
        "Nova licença", onNova, onVoltar
    ) { l ->
        val tipo = TIPOS_LICENCA.firstOrNull { it.first == l.tipo }?.second ?: l.tipo
        // The type code is shown with its label from TIPOS_LICENCA, or as it comes if unknown; the
        // detail joins the issuing body, when not blank, with the expiry formatted by diaBr,
        // separated by " · ".
        CartaoCadastro(
            "$tipo nº ${l.numero}",
            listOfNotNull(l.orgao?.takeIf { it.isNotBlank() }, "vale até ${diaBr(l.valid_until)}").joinToString(" · ")
        ) { onEditar(l.id) }
    }

/**
 * Form for a new license when licencaId is null, or for editing one. carregou starts true for a
 * new license so Salvar is enabled at once; for an edit it stays false until the fetch ends.
 */
@Composable
fun AjustesLicencaTela(onConcluido: () -> Unit, licencaId: Int? = null, onVoltar: () -> Unit) {
    var tipo by remember { mutableStateOf(TIPOS_LICENCA.first().first) }
    var numero by remember { mutableStateOf("") }
    var orgao by remember { mutableStateOf("") }
    var validade by remember { mutableStateOf("") }
    var carregou by remember { mutableStateOf(licencaId == null) }
    var aviso by remember { mutableStateOf<String?>(null) }
    var salvando by remember { mutableStateOf(false) }
    val escopo = rememberCoroutineScope()

    // For an edit, the fetched record fills the fields; a failed fetch leaves the defaults, shows
    // a warning and still sets carregou, which enables Salvar.
    LaunchedEffect(licencaId) {
        if (licencaId == null) return@LaunchedEffect
        val l = try { Supabase.licencaPorId(licencaId.toString()) } catch (_: Exception) { null }
        if (l == null) aviso = "Não deu para carregar a licença."
        else { tipo = l.tipo; numero = l.numero; orgao = l.orgao ?: ""; validade = l.valid_until }
        carregou = true
    }

    Coluna(if (licencaId == null) "Nova licença" else "Licença", rolavel = true) {
        if (!carregou) CarregandoInline("Carregando…")
        Text("Tipo", fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(6.dp))
        // Um tipo vindo do servidor fora da lista continua escolhido e visível.
        val tipos = if (TIPOS_LICENCA.any { it.first == tipo }) TIPOS_LICENCA else TIPOS_LICENCA + (tipo to tipo)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // ChipPraga serves here as a single-choice selector: tapping any chip sets tipo to its
            // value, and the lambda ignores the checked flag, so tapping the selected chip keeps
            // it selected.
            tipos.forEach { (v, rotulo) -> ChipPraga(rotulo, tipo == v) { tipo = v } }
        }
        Spacer(Modifier.height(12.dp))
        CampoAjuste("Número", numero) { numero = it }
        CampoAjuste("Órgão emissor", orgao) { orgao = it }
        // Only blankness is checked for the validity; the text is sent trimmed, as typed.
        CampoAjuste("Validade (AAAA-MM-DD)", validade, KeyboardType.Number) { validade = it }
        AvisoAjuste(aviso, false)
        Spacer(Modifier.height(8.dp))
        // Disabled while an existing license is still loading and while a save runs.
        BotaoSalvarAjuste("Salvar", salvando, habilitado = carregou) {
            when {
                // Checks run in order, so with both fields blank only the number message appears.
                numero.isBlank() -> aviso = "Informe o número da licença."
                validade.isBlank() -> aviso = "Informe a validade da licença."
                else -> {
                    salvando = true
                    aviso = null
                    escopo.launch {
                        val salvo = try {
                            // A new license needs the company id first; with no company, &&
                            // short-circuits to false and the generic failure message is shown.
                            if (licencaId == null) {
                                val empresa = Supabase.companyId()
                                empresa != null && Supabase.criarLicenca(empresa, tipo, numero.trim(), orgao.trim(), validade.trim())
                            } else Supabase.atualizarLicenca(licencaId.toString(), tipo, numero.trim(), orgao.trim(), validade.trim())
                        } catch (_: Exception) { false }
                        // Reset before navigating, on both outcomes.
                        salvando = false
                        // A volta à lista navega: roda na thread principal mesmo se a resposta voltou em outra.
                        if (salvo) withContext(Dispatchers.Main) { onConcluido() } else aviso = FALHA_SALVAR
                    }
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        OutlinedButton(onClick = onVoltar, modifier = Modifier.fillMaxWidth()) { Text("Cancelar") }
    }
}

// ---- Produtos ----

@Composable
fun AjustesProdutosTela(onNovo: () -> Unit, onEditar: (String) -> Unit, onVoltar: () -> Unit) =
    ListaCadastro(
        "Produtos", { Supabase.produtos() },
        "Nenhum produto cadastrado" to "Nome, grupo químico e registro Anvisa entram no certificado.",
        "Novo produto", onNovo, onVoltar
    ) { p ->
        CartaoCadastro(
            p.nome,
            listOfNotNull(
                p.grupo_quimico?.takeIf { it.isNotBlank() },
                p.reg_anvisa?.takeIf { it.isNotBlank() }?.let { "Anvisa $it" },
                p.pragas_alvo?.takeIf { it.isNotEmpty() }?.joinToString(", ")
            ).joinToString(" · ")
        ) { onEditar(p.id) }
    }

/**
 * Same load-then-save flow as the license form, with only the name required; pragas holds the
 * selected pest names in the order they were ticked.
 */
@Composable
fun AjustesProdutoTela(onConcluido: () -> Unit, produtoId: Int? = null, onVoltar: () -> Unit) {
    var nome by remember { mutableStateOf("") }
    var grupo by remember { mutableStateOf("") }
    var anvisa by remember { mutableStateOf("") }
    var concentracao by remember { mutableStateOf("") }
    var pragas by remember { mutableStateOf<List<String>>(emptyList()) }
    var carregou by remember { mutableStateOf(produtoId == null) }
    var aviso by remember { mutableStateOf<String?>(null) }
    var salvando by remember { mutableStateOf(false) }
    val escopo = rememberCoroutineScope()

    LaunchedEffect(produtoId) {
        if (produtoId == null) return@LaunchedEffect
        val p = try { Supabase.produtoPorId(produtoId.toString()) } catch (_: Exception) { null }
        if (p == null) aviso = "Não deu para carregar o produto."
        else {
            nome = p.nome; grupo = p.grupo_quimico ?: ""; anvisa = p.reg_anvisa ?: ""
            // Missing optional fields and a null pest list become empty values, so the fields and
            // chips always have something to show.
            concentracao = p.concentracao_padrao ?: ""; pragas = p.pragas_alvo ?: emptyList()
        }
        carregou = true
    }

    Coluna(if (produtoId == null) "Novo produto" else "Produto", rolavel = true) {
        if (!carregou) CarregandoInline("Carregando…")
        CampoAjuste("Nome do produto", nome) { nome = it }
        CampoAjuste("Grupo químico", grupo) { grupo = it }
        CampoAjuste("Registro Anvisa", anvisa) { anvisa = it }
        CampoAjuste("Concentração padrão", concentracao) { concentracao = it }
        Text("Pragas-alvo", fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(6.dp))
        // Chips show the fixed pests followed by any saved ones not in that list, so a stored
        // custom pest stays visible and can be unticked; once unticked it is no longer in pragas,
        // and its chip disappears on the next recomposition.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            (PRAGAS_PRODUTO + pragas.filter { it !in PRAGAS_PRODUTO }).forEach { praga ->
                ChipPraga(praga, praga in pragas) { marcado -> pragas = if (marcado) pragas + praga else pragas - praga }
            }
        }
        AvisoAjuste(aviso, false)
        Spacer(Modifier.height(8.dp))
        // Only a non-blank name is required; the other fields may be empty and are sent trimmed.
        BotaoSalvarAjuste("Salvar", salvando, habilitado = carregou) {
            if (nome.isBlank()) {
                aviso = "Informe o nome do produto."
                return@BotaoSalvarAjuste
            }
            salvando = true
            aviso = null
            escopo.launch {
                val salvo = try {
                    if (produtoId == null) {
                        val empresa = Supabase.companyId()
                        // With no company id the result is false, which shows FALHA_SALVAR instead
                        // of creating anything.
                        empresa != null && Supabase.criarProduto(empresa, nome.trim(), grupo.trim(), anvisa.trim(), concentracao.trim(), pragas)
                    } else Supabase.atualizarProduto(produtoId.toString(), nome.trim(), grupo.trim(), anvisa.trim(), concentracao.trim(), pragas)
                } catch (_: Exception) { false }
                salvando = false
                // On failure the form keeps every entered value, so the user can tap Salvar again.
                if (salvo) withContext(Dispatchers.Main) { onConcluido() } else aviso = FALHA_SALVAR
            }
        }
        Spacer(Modifier.height(8.dp))
        OutlinedButton(onClick = onVoltar, modifier = Modifier.fillMaxWidth()) { Text("Cancelar") }
    }
}
