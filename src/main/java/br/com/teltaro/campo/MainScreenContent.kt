package br.com.teltaro.campo

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.automirrored.filled.Assignment
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.CloudSync
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Radar
import androidx.compose.material.icons.filled.RequestQuote
import androidx.compose.material.icons.filled.Wallet
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import br.com.teltaro.campo.data.SessaoAtual
import br.com.teltaro.campo.data.SessaoStore
import br.com.teltaro.campo.notif.Notificacoes
import br.com.teltaro.campo.ui.telas.LoginTela

@Composable
fun MainScreenContent() {
    // The controller is created before the early returns, so it stays the same instance while
    // Login is shown.
    val nav = rememberNavController()
    val contexto = LocalContext.current
    val escopo = rememberCoroutineScope()

    // Saved with rememberSaveable, so it survives configuration changes. SessaoAtual is read only
    // for the first value.
    var logado by rememberSaveable { mutableStateOf(SessaoAtual.logado) }
    // Enquanto a sessao nao e restaurada, nada e mostrado; so depois se
    // decide entre Login e MainScreen.
    var restaurou by remember { mutableStateOf(false) }
    val tokenAtual by SessaoAtual.tokenFluxo.collectAsState()
    // Restaura a sessao uma unica vez, ao entrar na UI.
    LaunchedEffect(Unit) {
        restaurarSessao(contexto, logado) { restaurou = true }
    }
    // Acompanha mudancas do token depois da restauracao.
    LaunchedEffect(tokenAtual, restaurou) {
        sincronizarToken(restaurou, tokenAtual) { logado = it }
    }
    // Reage a cada mudanca do estado de login.
    LaunchedEffect(logado) {
        monitorarLogin(contexto, logado)
    }

    // Nao renderiza nada ate a restauracao da sessao terminar; ao final
    // entram Login ou Home.
    if (!restaurou) return

    if (!logado) {
        // Setting logado here also restarts the login monitoring effect above.
        LoginTela(onLogin = { logado = true })
        return
    }

    // Only the "owner" and "admin" roles get the manager tabs. Any other role, or none, gets
    // Agenda, Fila and Clientes.
    val ehGestor = SessaoAtual.papel == "owner" || SessaoAtual.papel == "admin"
    val abas = if (ehGestor) listOf(
        Triple("hoje", "Hoje", Icons.Filled.Radar),
        Triple("os", "OS", Icons.AutoMirrored.Filled.Assignment),
        Triple("orcamentos", "Orçamentos", Icons.Filled.RequestQuote),
        Triple("financeiro", "Financeiro", Icons.Filled.Wallet),
        Triple("clientes", "Clientes", Icons.Filled.People)
    ) else listOf(
        Triple("agenda", "Agenda", Icons.Filled.CalendarToday),
        Triple("fila", "Fila", Icons.Filled.CloudSync),
        Triple("clientes", "Clientes", Icons.Filled.People)
    )

    // Reading the back stack entry as state recomposes this screen on each navigation, so the
    // bottom bar highlight and the FAB follow the current route.
    val backStackEntry = nav.currentBackStackEntryAsState().value
    val rotaAtual = backStackEntry?.destination?.route

    // FAB contextual: mostra "Novo X" nas telas de cadastro do gestor.
    val fabDados: Pair<String, String>? = if (ehGestor) when (rotaAtual) {
        "clientes" -> "novocliente" to "Novo cliente"
        "os" -> "novaos" to "Nova OS"
        "orcamentos" -> "novoorcamento" to "Novo orçamento"
        else -> null
    } else null

    // The logout callback clears logado, which brings back LoginTela on the next recomposition.
    Scaffold(
        topBar = { barraSuperior(nav, ehGestor) },
        bottomBar = { barraInferior(abas, rotaAtual, nav) },
        floatingActionButton = { botaoFlutuante(fabDados, nav) }
    ) { padding -> MainActivityNavHostContent(padding, nav, ehGestor, escopo, contexto) { logado = false } }
}

/**
 * Restores the stored session into SessaoAtual, then calls [aoTerminar]. A session that this
 * process already holds (logado kept across a configuration change) is not read again.
 */
internal suspend fun restaurarSessao(contexto: Context, logado: Boolean, aoTerminar: () -> Unit) {
    if (!logado || !SessaoAtual.logado) SessaoStore.restaurar(contexto)
    aoTerminar()
}

/** After the restore, every token change (login, refresh, logout, a failed refresh) sets logado. */
internal fun sincronizarToken(restaurou: Boolean, token: String?, definirLogado: (Boolean) -> Unit) {
    if (restaurou) definirLogado(token != null)
}

/** Once logged in, schedules the daily summary (ResumoDiarioWorker); KEEP leaves an existing schedule. */
internal fun monitorarLogin(contexto: Context, logado: Boolean) {
    if (logado) Notificacoes.agendarResumoDiario(contexto)
}

/**
 * Barra do topo: nome do app e o acesso aos ajustes, a unica entrada para "ajustes". Gestor e
 * tecnico veem o mesmo botao (Feedback e Sair ficam em Ajustes para todos).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
@Suppress("UNUSED_PARAMETER")
internal fun barraSuperior(nav: NavHostController, ehGestor: Boolean) {
    TopAppBar(
        title = { Text("TeltaRo", fontWeight = FontWeight.ExtraBold, color = Marca.acento) },
        actions = {
            IconButton(onClick = { abrirAba(nav, "ajustes") }) {
                Icon(Icons.Filled.Settings, contentDescription = "Ajustes", tint = Marca.suave)
            }
        },
    )
}

/** FAB contextual: com fabDados (rota, rotulo) abre o cadastro da aba; sem ele, nada aparece. */
@Composable
internal fun botaoFlutuante(fabDados: Pair<String, String>?, nav: NavHostController) {
    val (rota, rotulo) = fabDados ?: return
    ExtendedFloatingActionButton(
        onClick = { nav.navigate(rota) },
        icon = { Icon(Icons.Filled.Add, contentDescription = null) },
        text = { Text(rotulo) },
        containerColor = Marca.acento,
        contentColor = Color.White,
    )
}
