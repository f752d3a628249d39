/*
 * Handles sign-up for a new account and its company, and draws the animated inline error box of
 * the login screens. cadastrar validates the company name, e-mail and password locally, then calls
 * sign-up and branches on the result. A logged-in session bootstraps the company, reads the role,
 * saves the session and calls onLogado; the other results set confirmarEmailPara or erro.
 * ErroInlineLogin shows whatever message the caller passes and animates in when it becomes
 * non-null.
 */
package br.com.teltaro.campo.ui.telas

import android.content.Context
import android.util.Patterns

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import br.com.teltaro.campo.Marca
import br.com.teltaro.campo.data.SessaoStore
import br.com.teltaro.campo.data.Supabase

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Cadastra a conta do usuario e a empresa (dedetizadora) com o nome informado. */
internal fun cadastrar(
    escopo: CoroutineScope,
    carregando: MutableState<Boolean>,
    email: MutableState<String>,
    nomeEmpresa: MutableState<String>,
    erro: MutableState<String?>,
    senha: MutableState<String>,
    contexto: Context,
    onLogado: () -> Unit,
    confirmarEmailPara: MutableState<String?>
) {
    // Ignores taps while a request is running, and carregando is cleared in finally, so only one
    // sign-up is in flight at a time.
    if (carregando.value) return
    // Normalized once, so the same trimmed, lowercased address is validated, sent and stored in
    // confirmarEmailPara. The company name and the password are sent as typed.
    val e = email.value.trim().lowercase()
    // Each validation error returns before carregando is set, so no request starts and the
    // previous spinner state is unchanged.
    if (nomeEmpresa.value.isBlank()) { erro.value = "Informe o nome da sua dedetizadora."; return }
    if (!Patterns.EMAIL_ADDRESS.matcher(e).matches()) { erro.value = "Digite um e-mail válido."; return }
    // Only the first failing check is shown; a 7-character password is rejected.
    if (senha.value.length < 8) { erro.value = "A senha precisa ter pelo menos 8 caracteres."; return }
    carregando.value = true
    erro.value = null
    escopo.launch {
        try {
            // Entrou and Recusado carry data, so they are matched with is-checks. ConfirmarEmail
            // and EmailJaCadastrado are matched by equality.
            when (val r = Supabase.cadastrar(e, senha.value, nomeEmpresa.value)) {
                is Supabase.ResultadoCadastro.Entrou -> {
                    // Conta criada e logada: cria a empresa com o nome informado e
                    // entrega direto no app.
                    Supabase.bootstrapEmpresa(r.sessao.access_token, nomeEmpresa.value)
                    // The role is read only after the company bootstrap returns. If either call
                    // throws, nothing is saved and the connection message is shown.
                    val papel = Supabase.papel(r.sessao.access_token)
                    // The session is saved before onLogado so the next screen finds it.
                    SessaoStore.salvar(contexto, r.sessao.access_token, r.sessao.refresh_token, papel)
                    onLogado()
                }
                // No session is saved in this branch, and onLogado is not called.
                Supabase.ResultadoCadastro.ConfirmarEmail -> {
                    // Conta criada, mas falta confirmar o e-mail.
                    confirmarEmailPara.value = e
                }
                // An e-mail that already has an account gets a fixed hint pointing to login or
                // recovery. A Recusado result shows its own mensagem unchanged.
                Supabase.ResultadoCadastro.EmailJaCadastrado ->
                    erro.value = "Esse e-mail já tem conta. Tente entrar ou use o “Esqueci minha senha”."
                is Supabase.ResultadoCadastro.Recusado -> erro.value = r.mensagem
            }
        } catch (ex: Exception) {
            // Any failure, including from bootstrap or papel, shows this same message.
            erro.value = "Sem conexão com o servidor. Verifique a internet."
        } finally {
            // Runs on every path, including after onLogado on success, so loading always ends.
            carregando.value = false
        }
    }
}

/** Mensagem de erro do login, em caixa vermelha clara, aparecendo com animacao. */
@Composable
internal fun ErroInlineLogin(mensagem: String?) {
    // Visibility depends only on whether mensagem is null. Going from one message to another keeps
    // the box shown and swaps the text without animating.
    AnimatedVisibility(
        visible = mensagem != null,
        enter = fadeIn() + slideInVertically(),
        exit = fadeOut()
    ) {
        Column {
            // The spacer sits inside the animated block so the gap appears and disappears with the
            // message.
            Spacer(Modifier.height(12.dp))
            // The background is the error colour at 12 percent alpha, while the icon and the text
            // use the full colour.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.small,
                color = Marca.ruim.copy(alpha = 0.12f)
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The icon has no content description, so accessibility services read only the
                    // message text beside it.
                    Icon(
                        Icons.Default.Info,
                        contentDescription = null,
                        tint = Marca.ruim,
                        modifier = Modifier.size(18.dp)
                    )
                    Spacer(Modifier.width(8.dp))
                    // During the fade-out, mensagem is already null while the content is still
                    // drawn, so this falls back to empty text.
                    Text(mensagem ?: "", color = Marca.ruim, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
