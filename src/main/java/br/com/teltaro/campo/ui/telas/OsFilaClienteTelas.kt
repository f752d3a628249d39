/*
 * Defines three Compose screens: a placeholder work-order screen, a placeholder sync-queue screen
 * and a client list. It also has two lookups that turn a setup-step code into a title with its
 * explanation, and into a navigation route. Only the client screen holds state. A retry counter
 * keys a loading effect. The effect fills the list and sets loaded and offline flags, and those
 * three values pick which section the crossfade shows.
 */
package br.com.teltaro.campo.ui.telas

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import br.com.teltaro.campo.data.SessaoAtual
import br.com.teltaro.campo.data.Supabase

/**
 * Shows only static text and two buttons; the certificate button hands osId unchanged to
 * onAbrirCertificado, and navigating is left to the caller.
 */
@Composable
fun OsTela(osId: String, voltar: () -> Unit, onAbrirCertificado: (String) -> Unit) {
    Coluna("Ordem de serviço") {
        VazioPedagogico(
            { Icon(Icones.Colmeia, contentDescription = null) },
            "Execução em construção",
            "Aqui o técnico marca as pragas, os produtos aplicados, tira as fotos e colhe a assinatura do cliente na tela — tudo funcionando sem sinal. É a próxima atualização do app."
        )
        Spacer(Modifier.height(12.dp))
        // O certificado da OS sai daqui (rota "certificado/{osId}").
        Button(onClick = { onAbrirCertificado(osId) }, modifier = Modifier.fillMaxWidth()) { Text("Abrir certificado") }
        Spacer(Modifier.height(8.dp))
        OutlinedButton(onClick = voltar, modifier = Modifier.fillMaxWidth()) { Text("Voltar") }
    }
}

/**
 * Has no state or data source, so it always shows the same "all synced" message whatever is
 * pending.
 */
@Composable
fun FilaTela() = Coluna("Fila de sincronização") {
    VazioPedagogico(
        { Icon(Icones.Pendentes, contentDescription = null) },
        "Tudo sincronizado",
        "Quando você criar certificados e propostas off-line, eles ficam aqui até a sincronização geral ser implementada no app."
    )
}

/**
 * When ehGestor is true, the empty state offers a create action that calls abrirCliente with the
 * literal "novo" instead of a real client id.
 */
@Composable
fun ClienteTela(ehGestor: Boolean, abrirCliente: (String) -> Unit) {
    var clientes by remember { mutableStateOf<List<Supabase.ClienteCompleto>>(emptyList()) }
    var carregou by remember { mutableStateOf(false) }
    var offline by remember { mutableStateOf(false) }
    // Only the offline warning's retry action increments this, and each increment reruns the load
    // effect below.
    var tentativa by remember { mutableStateOf(0) }
    val contexto = LocalContext.current

    // Clears both flags before loading, so an earlier failure's warning disappears while the retry
    // runs.
    LaunchedEffect(tentativa) {
        carregou = false
        offline = false
        // When not logged in, nothing is fetched and carregou still turns true, so an empty list
        // shows as "no clients". On any exception, clientes keeps its previous contents.
        try { if (SessaoAtual.logado) clientes = Supabase.clientes() } catch (_: Exception) { offline = true }
        carregou = true
    }

    Coluna("Clientes") {
        AvisoOffline(offline, "Sem sinal — não deu para atualizar os clientes.") { tentativa++ }
        // Order matters here: a non-empty list wins over the loading flag, so retrying over data
        // already shown keeps the list instead of flashing the spinner. For example, a first load
        // that fails leaves the list empty with carregou true, which gives VAZIO with the offline
        // warning above it.
        val estado = when {
            clientes.isNotEmpty() -> Secao.LISTA
            !carregou -> Secao.CARREGANDO
            else -> Secao.VAZIO
        }
        Crossfade(targetState = estado, animationSpec = tween(300), label = "clientes") { secao ->
            when (secao) {
                Secao.CARREGANDO -> CarregandoInline("Buscando clientes…")
                Secao.VAZIO -> EmptyState(
                    icone = Icones.Clientes,
                    titulo = "Nenhum cliente cadastrado",
                    corpo = "Quando seus clientes entrarem para o Praga Livre, eles aparecem aqui — com o imóvel e o histórico de serviços.",
                    onAcao = if (ehGestor) { { abrirCliente("novo") } } else null,
                    textoAcao = "Cadastrar cliente",
                )
                Secao.LISTA -> LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp), contentPadding = PaddingValues(bottom = 88.dp)) {
                    // Items are keyed by id, so each card keeps its identity across reloads.
                    // Compose requires these keys to be unique, so two clients with the same id
                    // would fail here.
                    items(clientes, key = { it.id }) { c ->
                        Card(modifier = Modifier.fillMaxWidth(), onClick = { abrirCliente(c.id) }, shape = RoundedCornerShape(16.dp)) {
                            // Receives the composition's Context taken once at the top of the
                            // screen, rather than each card reading it again.
                            CardLinha(c, contexto)
                        }
                    }
                }
            }
        }
    }
}

// Título e explicação exibidos para cada passo de configuração.
internal fun copyDoPasso(codigo: String): Pair<String, String> = when (codigo) {
    "cit_fone" -> "Confirme o telefone do CIT" to "Sai impresso em todo certificado."
    "equipe" -> "Convide sua equipe" to "Técnicos veem a agenda deles no app."
    "empresa_cnpj" -> "Complete os dados da empresa" to "Nome e CNPJ saem no cabeçalho dos seus certificados."
    "produtos" -> "Cadastre um produto que você usa" to "Nome, grupo químico e registro Anvisa entram no certificado."
    "primeiro_cliente" -> "Cadastre seu primeiro cliente" to "Destrava ordens de serviço e orçamentos."
    "rt" -> "Cadastre o responsável técnico" to "É ele quem assina seus certificados."
    "empresa_endereco" -> "Informe o endereço da empresa" to "Imprime no certificado e nos orçamentos."
    "licenca_ambiental" -> "Licença ambiental" to "Alguns municípios e contratos pedem."
    "licenca_sanitaria" -> "Adicione sua licença sanitária" to "Número e validade saem no rodapé de cada certificado."
    else -> codigo to ""
}

// Rota da tela onde cada passo de configuração é resolvido.
internal fun rotaDoPasso(codigo: String): String = when (codigo) {
    "equipe" -> "ajustes/equipe"
    "produtos" -> "ajustes/produtos"
    "primeiro_cliente" -> "clientes"
    "rt" -> "ajustes/rt"
    "licenca_ambiental", "licenca_sanitaria" -> "ajustes/licencas"
    else -> "ajustes/empresa"
}
