package br.com.teltaro.campo.ui.telas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import br.com.teltaro.campo.Marca

/**
 * Tela de entrada enquanto não há sessão: entrar, criar conta e redefinir a senha. O painel de
 * cada seção é o LoginTelaSecao; aqui ficam os estados e a escolha da seção.
 */
@Composable
fun LoginTela(onLogin: () -> Unit) {
    val email = remember { mutableStateOf("") }
    val senha = remember { mutableStateOf("") }
    val nomeEmpresa = remember { mutableStateOf("") }
    val recuperando = remember { mutableStateOf(false) }
    val cadastrando = remember { mutableStateOf(false) }
    val confirmarEmailPara = remember { mutableStateOf<String?>(null) }
    val linkEnviadoPara = remember { mutableStateOf<String?>(null) }
    val senhaVisivel = remember { mutableStateOf(false) }
    val carregando = remember { mutableStateOf(false) }
    val erro = remember { mutableStateOf<String?>(null) }
    val escopo = rememberCoroutineScope()
    val contexto = LocalContext.current

    // The result panels come first: each is left by its own button, which clears its address.
    val secao = when {
        confirmarEmailPara.value != null -> ModoLogin.CONFIRMAR
        linkEnviadoPara.value != null -> ModoLogin.ENVIADO
        recuperando.value -> ModoLogin.RECUPERAR
        cadastrando.value -> ModoLogin.CADASTRAR
        else -> ModoLogin.ENTRAR
    }

    Surface(modifier = Modifier.fillMaxSize(), color = Marca.fundo) {
        Column(
            modifier = Modifier.fillMaxSize().systemBarsPadding().imePadding()
                .verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.Center,
        ) {
            Text("TeltaRo", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.ExtraBold, color = Marca.acento)
            Spacer(Modifier.height(20.dp))
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.large,
                color = Marca.superficie,
                shadowElevation = 2.dp,
            ) {
                LoginTelaSecao(
                    email, senha, escopo, contexto, onLogin, recuperando, cadastrando, nomeEmpresa,
                    confirmarEmailPara, linkEnviadoPara, senhaVisivel, carregando, erro,
                ).Conteudo(secao)
            }
        }
    }
}
