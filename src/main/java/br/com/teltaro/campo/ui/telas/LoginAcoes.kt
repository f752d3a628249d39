/*
 * Runs the login and password-reset actions of the login screen over state the screen holds as
 * MutableState values, and provides getters and setters for that state. Each action checks and
 * sets carregando, clears or sets erro, and launches the network call in the caller's scope. Null
 * or false results and exceptions become messages for the user. A successful login saves the
 * session before handing control back through onLogado.
 */
package br.com.teltaro.campo.ui.telas

import android.content.Context
import android.util.Patterns
import androidx.compose.runtime.MutableState
import br.com.teltaro.campo.data.SessaoStore
import br.com.teltaro.campo.data.Supabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// --- helpers de leitura e escrita dos estados da tela de login ---
private fun getEmail(mutable: MutableState<String>): String = mutable.value
/**
 * The setters are internal so the screen can call them, while the getters stay private.
 * setCarregando is private, so only the actions here switch loading on and off.
 */
internal fun setEmail(mutable: MutableState<String>, value: String) { mutable.value = value }
private fun getSenha(mutable: MutableState<String>): String = mutable.value
internal fun setSenha(mutable: MutableState<String>, value: String) { mutable.value = value }
private fun getSenhaVisivel(mutable: MutableState<Boolean>): Boolean = mutable.value
internal fun setSenhaVisivel(mutable: MutableState<Boolean>, value: Boolean) { mutable.value = value }
private fun getNomeEmpresa(mutable: MutableState<String>): String = mutable.value
internal fun setNomeEmpresa(mutable: MutableState<String>, value: String) { mutable.value = value }

private fun getRecuperando(mutable: MutableState<Boolean>): Boolean = mutable.value
internal fun setRecuperando(mutable: MutableState<Boolean>, value: Boolean) { mutable.value = value }
private fun getCadastrando(mutable: MutableState<Boolean>): Boolean = mutable.value
internal fun setCadastrando(mutable: MutableState<Boolean>, value: Boolean) { mutable.value = value }
private fun getLinkEnviadoPara(mutable: MutableState<String?>): String? = mutable.value
internal fun setLinkEnviadoPara(mutable: MutableState<String?>, value: String?) { mutable.value = value }
private fun getConfirmarEmailPara(mutable: MutableState<String?>): String? = mutable.value
internal fun setConfirmarEmailPara(mutable: MutableState<String?>, value: String?) { mutable.value = value }
private fun getErro(mutable: MutableState<String?>): String? = mutable.value
internal fun setErro(mutable: MutableState<String?>, value: String?) { mutable.value = value }
private fun getCarregando(mutable: MutableState<Boolean>): Boolean = mutable.value
private fun setCarregando(mutable: MutableState<Boolean>, value: Boolean) { mutable.value = value }

internal fun entrar(
    escopo: CoroutineScope,
    carregando: MutableState<Boolean>,
    erro: MutableState<String?>,
    contexto: Context,
    onLogado: () -> Unit,
    email: MutableState<String>,
    senha: MutableState<String>,
) {
    // A second tap while a request is running is ignored, so only one login call is in flight at a
    // time.
    if (getCarregando(carregando)) return
    // Clearing erro before the call removes a message left over from the previous attempt.
    setCarregando(carregando, true); setErro(erro, null)
    escopo.launch {
        try {
            // The code treats a null result as rejected credentials and any exception as a
            // connection failure.
            val s = Supabase.entrar(getEmail(email), getSenha(senha))
            if (s == null) {
                // return@launch leaves only the coroutine, but the finally block still runs, so
                // carregando is cleared on a failed login too.
                setErro(erro, "E-mail ou senha incorretos."); return@launch
            }
            // The role is fetched with the new access token. If this call throws, nothing is saved
            // and the connection message is shown.
            val papel = Supabase.papel(s.access_token)
            // The tokens and role are stored before onLogado runs, so the next screen already
            // finds a saved session.
            SessaoStore.salvar(contexto, s.access_token, s.refresh_token, papel)
            onLogado()
        } catch (e: Exception) {
            setErro(erro, "Sem conexão com o servidor. Verifique a internet.")
        } finally {
            setCarregando(carregando, false)
        }
    }
}

internal fun enviarLink(
    escopo: CoroutineScope,
    carregando: MutableState<Boolean>,
    email: MutableState<String>,
    erro: MutableState<String?>,
    linkEnviadoPara: MutableState<String?>,
) {
    // Returns silently while another request runs, leaving erro untouched.
    if (getCarregando(carregando)) return
    // The address is trimmed and lowercased once. The same value is checked, sent, and stored in
    // linkEnviadoPara.
    val alvo = getEmail(email).trim().lowercase()
    // An invalid address is rejected before carregando is set, so no request starts and no spinner
    // flickers.
    if (!Patterns.EMAIL_ADDRESS.matcher(alvo).matches()) {
        setErro(erro, "Digite um e-mail válido para receber o link.")
        return
    }
    setCarregando(carregando, true); setErro(erro, null)
    escopo.launch {
        try {
            val ok = Supabase.recuperarSenha(alvo)
            // Only a true result records the address. A false result shows the retry message
            // instead.
            if (ok) setLinkEnviadoPara(linkEnviadoPara, alvo)
            else setErro(erro, "Não deu para enviar agora. Aguarde alguns minutos e tente de novo.")
        } catch (e: Exception) {
            setErro(erro, "Sem conexão com o servidor. Verifique a internet.")
        } finally {
            setCarregando(carregando, false)
        }
    }
}
