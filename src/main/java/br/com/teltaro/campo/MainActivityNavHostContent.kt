/*
 * Builds the app's navigation graph: a NavHost whose start screen depends on the manager flag,
 * with one composable destination per string route. Each screen receives only lambdas that call
 * navigate or popBackStack on the shared controller. Routes with a path argument parse it as Int
 * and render nothing when parsing fails. Logout runs on the given coroutine scope and clears the
 * stored session before calling aoSair. The builder lambda is remembered against every value it
 * captures, so the same graph lambda is reused until one of them changes.
 */
package br.com.teltaro.campo

import android.content.Context
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import br.com.teltaro.campo.data.SessaoStore
import br.com.teltaro.campo.ui.telas.AgendaTela
import br.com.teltaro.campo.ui.telas.AjustesAssinaturaTela
import br.com.teltaro.campo.ui.telas.AjustesConvidarTela
import br.com.teltaro.campo.ui.telas.AjustesEmpresaTela
import br.com.teltaro.campo.ui.telas.AjustesEquipeTela
import br.com.teltaro.campo.ui.telas.AjustesFeedbackTela
import br.com.teltaro.campo.ui.telas.AjustesLicencaTela
import br.com.teltaro.campo.ui.telas.AjustesLicencasTela
import br.com.teltaro.campo.ui.telas.AjustesProdutoTela
import br.com.teltaro.campo.ui.telas.AjustesProdutosTela
import br.com.teltaro.campo.ui.telas.AjustesRtTela
import br.com.teltaro.campo.ui.telas.AjustesTela
import br.com.teltaro.campo.ui.telas.CertificadoTela
import br.com.teltaro.campo.ui.telas.ClienteFormTela
import br.com.teltaro.campo.ui.telas.ClienteTela
import br.com.teltaro.campo.ui.telas.FilaTela
import br.com.teltaro.campo.ui.telas.FinanceiroTela
import br.com.teltaro.campo.ui.telas.HojeTela
import br.com.teltaro.campo.ui.telas.NovaOsTela
import br.com.teltaro.campo.ui.telas.NovoOrcamentoTela
import br.com.teltaro.campo.ui.telas.OrcamentoListaTela
import br.com.teltaro.campo.ui.telas.OsListaTela
import br.com.teltaro.campo.ui.telas.OsTela
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Grafo de navegação do app principal (rotas `NavHost`). */
@Composable
@Suppress("LongMethod") // Grafo do NavHost: centraliza todas as rotas do app em um só lugar.
internal fun MainActivityNavHostContent(
    padding: PaddingValues,
    nav: NavHostController,
    ehGestor: Boolean,
    escopo: CoroutineScope,
    contexto: Context,
    aoSair: () -> Unit,
) {
    // Managers start at "hoje" and everyone else at "agenda". In the modifier chain,
    // consumeWindowInsets comes after padding so that imePadding adds only the part of the
    // keyboard inset that the padding does not already cover. For example, with 80dp of bottom
    // padding and a 300dp keyboard, about 220dp is added instead of 300dp.
    NavHost(
        navController = nav,
        startDestination = if (ehGestor) "hoje" else "agenda",
        modifier =
            Modifier
                .padding(padding)
                .consumeWindowInsets(padding)
                .imePadding()
                .fillMaxSize(),
        builder =
            remember<NavGraphBuilder.() -> Unit>(ehGestor, nav, escopo, contexto, aoSair) {
                {
                    // The route string from HojeTela is passed to navigate unchanged. A string
                    // that matches no destination registered below makes navigate throw instead of
                    // being ignored.
                    composable("hoje") {
                        // Hoje opens the settings route of a guide step as given.
                        HojeTela(ehGestor = ehGestor, abrirAjuste = { rota ->
                            nav.navigate(rota)
                        })
                    }
                    // The "execucao/$id" string must keep matching the "execucao/{osId}"
                    // pattern. OS and agenda screens open it this way.
                    composable("os") {
                        // Both callbacks push above the list, so popping either pushed screen
                        // returns to this list entry.
                        OsListaTela(
                            onNova = {
                                nav.navigate("novaos")
                            },
                            onSelecionar = { id ->
                                nav.navigate("execucao/$id")
                            },
                        )
                    }
                    composable("novaos") {
                        // NovaOsTela gets only a back action. Popping returns to whatever entry
                        // opened it, which is the OS list when it came from onNova.
                        NovaOsTela(
                            voltar = { nav.popBackStack() },
                        )
                    }
                    composable("orcamentos") {
                        OrcamentoListaTela()
                    }
                    // Inclusive popUpTo removes the form from the back stack once it is saved.
                    // Pressing back from the list then does not reopen a form that was already
                    // submitted.
                    // The list below the form goes too, so the fresh list replaces it and back
                    // from it leaves the tab. The new-client form returns the same way.
                    composable("novoorcamento") {
                        // Worked example: the stack [orcamentos, novoorcamento] becomes
                        // [orcamentos]. The old list and the form are both popped, and a new list
                        // entry is pushed in their place.
                        NovoOrcamentoTela(
                            onConcluido = {
                                nav.navigate("orcamentos") { popUpTo("orcamentos") { inclusive = true } }
                            },
                            onVoltar = { nav.popBackStack() },
                        )
                    }
                    composable("financeiro") {
                        FinanceiroTela()
                    }
                    composable("agenda") {
                        // The same OS can be reached from here or from the OS list. Each opening
                        // pushes a separate execucao entry, so back returns to whichever list
                        // opened it.
                        AgendaTela(abrirOs = { id ->
                            nav.navigate("execucao/$id")
                        })
                    }
                    composable("fila") {
                        FilaTela()
                    }
                    composable("clientes") {
                        // The empty list opens "novo", which is the new-client form, not a client id.
                        ClienteTela(
                            ehGestor = ehGestor,
                            abrirCliente = { id ->
                                if (id == "novo") {
                                    nav.navigate("novocliente")
                                } else {
                                    // The id is put into the path as given. A non-numeric id
                                    // reaches the cliente route, where toIntOrNull fails and the
                                    // screen renders nothing.
                                    nav.navigate("cliente/$id")
                                }
                            },
                        )
                    }
                    composable("novocliente") {
                        // A null clienteId is the only difference between this entry and the
                        // cliente/{clienteId} entry that uses the same form.
                        ClienteFormTela(
                            clienteId = null,
                            onConcluido = {
                                nav.navigate("clientes") { popUpTo("clientes") { inclusive = true } }
                            },
                            onVoltar = { nav.popBackStack() },
                        )
                    }
                    // No argument type is declared for the pattern, so the value arrives as a
                    // String and is converted here. When the conversion fails, the entry stays on
                    // the stack but shows no UI. Saving only pops, unlike the new-client form, so
                    // the client list beneath keeps its existing entry.
                    composable("cliente/{clienteId}") { e ->
                        val id = e.arguments?.getString("clienteId")?.toIntOrNull() ?: return@composable
                        ClienteFormTela(
                            clienteId = id,
                            onConcluido = { nav.popBackStack() },
                            onVoltar = { nav.popBackStack() },
                        )
                    }
                    // launchSingleTop avoids a second copy only when ajustes is already on top.
                    // From here it is pushed above the certificate, so back returns to the
                    // certificate.
                    composable("certificado/{osId}") { e ->
                        val osId = e.arguments?.getString("osId")?.toIntOrNull() ?: return@composable
                        CertificadoTela(osId = osId, onVoltar = { nav.popBackStack() }, navegarAjustes = {
                            nav.navigate("ajustes") { launchSingleTop = true }
                        })
                    }
                    // The id is parsed to Int and turned back into a String. For example, "012"
                    // becomes 12 and reaches OsTela as "12", while "abc" renders nothing. Only
                    // canonical digits ever reach OsTela.
                    composable("execucao/{osId}") { e ->
                        val osId = e.arguments?.getString("osId")?.toIntOrNull() ?: return@composable
                        // onAbrirCertificado pushes above this execution screen. Back from the
                        // certificate therefore lands here again.
                        OsTela(
                            osId = osId.toString(),
                            voltar = { nav.popBackStack() },
                            onAbrirCertificado = { id ->
                                nav.navigate("certificado/$id")
                            },
                        )
                    }
                    composable("ajustes") {
                        // onSair starts a coroutine in escopo rather than running inline. If that
                        // scope is cancelled before SessaoStore.limpar returns, aoSair is not
                        // reached.
                        AjustesTela(
                            ehGestor = ehGestor,
                            onSair = {
                                escopo.launch {
                                    // Logout clears the in-memory session (SessaoAtual: token,
                                    // refresh token, papel) and the stored one first. It calls
                                    // aoSair only at the end, so the UI switches away only after
                                    // nothing from the old session remains.
                                    SessaoStore.limpar(contexto)
                                    aoSair()
                                }
                            },
                            onAbrirEmpresa = {
                                nav.navigate("ajustes/empresa")
                            },
                            onAbrirRt = {
                                nav.navigate("ajustes/rt")
                            },
                            onAbrirLicencas = {
                                nav.navigate("ajustes/licencas")
                            },
                            onAbrirProdutos = {
                                nav.navigate("ajustes/produtos")
                            },
                            onAbrirEquipe = {
                                nav.navigate("ajustes/equipe")
                            },
                            onAbrirAssinatura = {
                                nav.navigate("ajustes/assinatura")
                            },
                            onAbrirFeedback = {
                                nav.navigate("ajustes/feedback")
                            },
                        )
                    }
                    // Each ajustes/... route below is pushed above the settings list. Every
                    // onVoltar pops one entry back to it, or to the sub-list that opened it.
                    composable("ajustes/empresa") {
                        AjustesEmpresaTela(onVoltar = { nav.popBackStack() })
                    }
                    composable("ajustes/rt") {
                        AjustesRtTela(onVoltar = { nav.popBackStack() })
                    }
                    composable("ajustes/licencas") {
                        // New and edit actions push distinct routes. Both lead to the same
                        // AjustesLicencaTela, as the next two destinations show.
                        AjustesLicencasTela(
                            onNova = {
                                nav.navigate("ajustes/novalicenca")
                            },
                            onEditar = { id ->
                                nav.navigate("ajustes/licenca/$id")
                            },
                            onVoltar = { nav.popBackStack() },
                        )
                    }
                    composable("ajustes/novalicenca") {
                        // This entry passes no licencaId, which is all that separates it from the
                        // edit entry. Saving and going back both pop to the licence list.
                        AjustesLicencaTela(onConcluido = { nav.popBackStack() }, onVoltar = { nav.popBackStack() })
                    }
                    composable("ajustes/licenca/{id}") { e ->
                        val id = e.arguments?.getString("id")?.toIntOrNull() ?: return@composable
                        AjustesLicencaTela(onConcluido = { nav.popBackStack() }, licencaId = id, onVoltar = { nav.popBackStack() })
                    }
                    composable("ajustes/produtos") {
                        // This mirrors the licence flow. onNovo and onEditar push the no-id and id
                        // variants of AjustesProdutoTela.
                        AjustesProdutosTela(
                            onNovo = {
                                nav.navigate("ajustes/novoproduto")
                            },
                            onEditar = { id ->
                                nav.navigate("ajustes/produto/$id")
                            },
                            onVoltar = { nav.popBackStack() },
                        )
                    }
                    composable("ajustes/novoproduto") {
                        // There is no produtoId here. Both callbacks pop back to the product list.
                        AjustesProdutoTela(onConcluido = { nav.popBackStack() }, onVoltar = { nav.popBackStack() })
                    }
                    composable("ajustes/produto/{id}") { e ->
                        val id = e.arguments?.getString("id")?.toIntOrNull() ?: return@composable
                        AjustesProdutoTela(onConcluido = { nav.popBackStack() }, produtoId = id, onVoltar = { nav.popBackStack() })
                    }
                    composable("ajustes/equipe") {
                        // Convidar is pushed above the team list, and both of its callbacks pop
                        // back to that list.
                        AjustesEquipeTela(
                            onConvidar = {
                                nav.navigate("ajustes/convidar")
                            },
                            onVoltar = { nav.popBackStack() },
                        )
                    }
                    composable("ajustes/convidar") {
                        // Finishing an invite only pops and does not re-navigate to
                        // ajustes/equipe. The team list entry underneath is the one that was
                        // already there.
                        AjustesConvidarTela(onConcluido = { nav.popBackStack() }, onVoltar = { nav.popBackStack() })
                    }
                    composable("ajustes/assinatura") {
                        // No navigation lambdas are passed. Leaving this screen relies on the
                        // system back handling that NavHost provides, which pops to ajustes.
                        AjustesAssinaturaTela()
                    }
                    composable("ajustes/feedback") {
                        // Like assinatura, feedback receives no callbacks. System back pops it off
                        // above ajustes.
                        AjustesFeedbackTela()
                    }
                }
            },
    )
}
