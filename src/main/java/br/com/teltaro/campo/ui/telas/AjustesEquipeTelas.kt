/*
 * Team settings: a screen listing members and pending invites, and a form that creates an invite
 * and shows its link. The list screen loads members, invites and the company name once per retry
 * count. Each invite's action row receives the shared states that the share and revoke helpers
 * update, so a revoke removes the invite from the list without a reload. The invite form switches
 * to a result view once the server returns the created invite.
 */
package br.com.teltaro.campo.ui.telas

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
// Ajustes: equipe (membros e convites pendentes) e o convite de um técnico.
// ---------------------------------------------------------------------------

/** Link que o convidado abre para entrar na equipe. */
internal fun linkConvite(token: String): String = "${Supabase.PAINEL_REDIRECT}convite/$token"

/**
 * With a blank company name the " da …" part is dropped, so the sentence ends "para a equipe no
 * app."; the link always closes the text.
 */
private fun textoConvite(empresa: String, token: String): String =
    "Você foi convidado para a equipe${if (empresa.isBlank()) "" else " da $empresa"} no app. Entre pelo link: ${linkConvite(token)}"

/** Compartilha o link do convite (WhatsApp, e-mail...). */
internal fun conviteLinkAction(context: Context, c: Supabase.ConviteEquipe, empresaNome: MutableState<String>) {
    // Reads the company name when tapped, so a name that finished loading after the card was drawn
    // is still used.
    Links.compartilharTexto(context, textoConvite(empresaNome.value, c.token))
}

/** Revoga o convite; dando certo, ele sai da lista, senão a falha aparece em erroAcao. */
internal fun revogarConviteAction(
    c: Supabase.ConviteEquipe,
    escopo: CoroutineScope,
    revogandoId: MutableState<String?>,
    erroAcao: MutableState<String?>,
    convites: MutableState<List<Supabase.ConviteEquipe>>,
) {
    // Marks this invite as in progress and clears the last action error before the request starts.
    revogandoId.value = c.id
    erroAcao.value = null
    escopo.launch {
        // An exception counts as not revoked.
        val ok = try { Supabase.revogarConvite(c.id) } catch (_: Exception) { false }
        // On success only the local list changes; the invite disappears without reading from the
        // server again.
        if (ok) convites.value = convites.value.filter { it.id != c.id }
        else erroAcao.value = "Não deu para revogar o convite de ${c.nome}. Tente de novo."
        // Cleared on both outcomes, so the label goes back to "Revogar" after a failure.
        revogandoId.value = null
    }
}

@Composable
internal fun conviteRevogarRotulo(c: Supabase.ConviteEquipe, revogandoId: MutableState<String?>) {
    // Only the invite whose id matches revogandoId shows the in-progress label.
    Text(if (revogandoId.value == c.id) "Revogando…" else "Revogar")
}

/**
 * Any role other than "owner" or "admin", unknown ones included, is labeled as technician.
 */
private fun rotuloPapel(role: String): String = when (role) {
    "owner" -> "Dono"
    "admin" -> "Administrador"
    else -> "Técnico"
}

@Composable
fun AjustesEquipeTela(onConvidar: () -> Unit, onVoltar: () -> Unit) {
    val context = LocalContext.current
    val escopo = rememberCoroutineScope()
    var membros by remember { mutableStateOf<List<Supabase.MembroEquipe>>(emptyList()) }
    val convites = remember { mutableStateOf<List<Supabase.ConviteEquipe>>(emptyList()) }
    val empresaNome = remember { mutableStateOf("") }
    val revogandoId = remember { mutableStateOf<String?>(null) }
    val erroAcao = remember { mutableStateOf<String?>(null) }
    var carregou by remember { mutableStateOf(false) }
    var offline by remember { mutableStateOf(false) }
    var tentativa by remember { mutableStateOf(0) }

    // Keyed on tentativa. The three reads run in order and share one catch, so a failure skips the
    // reads after it and sets offline, while values read before the failure are kept.
    LaunchedEffect(tentativa) {
        carregou = false
        offline = false
        try {
            membros = Supabase.equipe()
            // With no company id, convites keeps its current value.
            Supabase.companyId()?.let { convites.value = Supabase.convites(it) }
            empresaNome.value = Supabase.empresaNome() ?: ""
        } catch (_: Exception) { offline = true }
        carregou = true
    }

    Coluna("Equipe", rolavel = true) {
        AvisoOffline(offline, "Sem sinal — não deu para atualizar a equipe.") { tentativa++ }
        if (!carregou) CarregandoInline("Carregando a equipe…")
        membros.forEach { m ->
            ElevatedCard(Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
                Column(Modifier.padding(14.dp)) {
                    // sou_eu appends a marker to the signed-in user's own row.
                    Text(m.email + if (m.sou_eu) " (você)" else "", fontWeight = FontWeight.Bold)
                    Text(rotuloPapel(m.role), style = MaterialTheme.typography.bodySmall, color = Marca.suave)
                }
            }
        }
        // The heading appears only when at least one invite is pending.
        if (convites.value.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Text("Convites pendentes", fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(6.dp))
        }
        convites.value.forEach { c ->
            ElevatedCard(Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
                Column(Modifier.padding(14.dp)) {
                    Text(c.nome, fontWeight = FontWeight.Bold)
                    Text("Convite vale até ${diaBr(c.expira_em)}", style = MaterialTheme.typography.bodySmall, color = Marca.suave)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The action row gets every shared state it needs to share or revoke this
                        // invite.
                        ConviteAcoes(context, c, escopo, empresaNome, revogandoId, erroAcao, convites)
                    }
                }
            }
        }
        // A revoke failure from any invite shows here, below all the cards.
        AvisoAjuste(erroAcao.value, false)
        Spacer(Modifier.height(12.dp))
        Button(onClick = onConvidar, modifier = Modifier.fillMaxWidth().height(52.dp)) { Text("Convidar técnico") }
        Spacer(Modifier.height(8.dp))
        OutlinedButton(onClick = onVoltar, modifier = Modifier.fillMaxWidth()) { Text("Voltar") }
    }
}

@Composable
fun AjustesConvidarTela(onConcluido: () -> Unit, onVoltar: () -> Unit) {
    val context = LocalContext.current
    val escopo = rememberCoroutineScope()
    var nome by remember { mutableStateOf("") }
    var criado by remember { mutableStateOf<Supabase.ResultadoConvite.Criado?>(null) }
    var aviso by remember { mutableStateOf<String?>(null) }
    var salvando by remember { mutableStateOf(false) }
    var empresaNome by remember { mutableStateOf("") }
    // A failed read falls back to an empty name, which textoConvite handles by leaving the company
    // out.
    LaunchedEffect(Unit) { empresaNome = try { Supabase.empresaNome() } catch (_: Exception) { null } ?: "" }

    Coluna("Convidar técnico", rolavel = true) {
        // A local copy lets the null check smart-cast, which a delegated var does not allow.
        val convite = criado
        if (convite != null) {
            // Criado: o link e a validade aparecem, com o botão de compartilhar.
            Text("Convite criado para $nome", fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            SelectionContainer { Text(linkConvite(convite.token), color = Marca.acento) }
            Text("Vale até ${diaBr(convite.expiraEm)}", style = MaterialTheme.typography.bodySmall, color = Marca.suave)
            Spacer(Modifier.height(12.dp))
            FilledTonalButton(
                onClick = { Links.compartilharTexto(context, textoConvite(empresaNome, convite.token)) },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Compartilhar") }
            Spacer(Modifier.height(8.dp))
            Button(onClick = onConcluido, modifier = Modifier.fillMaxWidth().height(52.dp)) { Text("Concluir") }
            // Returning from the Coluna content hides the name field and the buttons once the
            // invite exists.
            return@Coluna
        }
        CampoAjuste("Nome de quem você vai convidar", nome) { nome = it }
        AvisoAjuste(aviso, false)
        Spacer(Modifier.height(8.dp))
        // No habilitado is passed, so the button is enabled except while saving.
        BotaoSalvarAjuste("Criar convite", salvando) {
            if (nome.isBlank()) {
                aviso = "Informe o nome de quem você vai convidar."
                return@BotaoSalvarAjuste
            }
            salvando = true
            aviso = null
            escopo.launch {
                val r = try {
                    // Without a company id the result is null, and the generic connection message
                    // is shown.
                    Supabase.companyId()?.let { Supabase.criarConvite(it, nome.trim()) }
                } catch (_: Exception) { null }
                when (r) {
                    is Supabase.ResultadoConvite.Criado -> criado = r
                    is Supabase.ResultadoConvite.Recusado -> aviso = r.mensagemBanco
                    null -> aviso = "Não deu para criar o convite — confira a conexão e tente de novo."
                }
                // salvando is reset only after the outcome has been stored.
                salvando = false
            }
        }
        Spacer(Modifier.height(8.dp))
        OutlinedButton(onClick = onVoltar, modifier = Modifier.fillMaxWidth()) { Text("Cancelar") }
    }
}
