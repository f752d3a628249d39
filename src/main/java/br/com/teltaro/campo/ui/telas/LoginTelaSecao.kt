/*
 * Renders the inner login panel and picks one of five layouts from the ModoLogin value the caller
 * passes in. Every field and flag is a MutableState owned outside this class, so what is typed
 * here survives a section change, and the caller sees each flag that a button flips. Entering,
 * signing up and password recovery are delegated to entrar, cadastrar and enviarLink. Each of
 * these receives the shared states it needs, including carregando and erro. Back buttons only
 * reset flags and clear erro, and the next layout depends on how the caller maps those flags to a
 * section.
 */
package br.com.teltaro.campo.ui.telas

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import br.com.teltaro.campo.Marca
import kotlinx.coroutines.CoroutineScope

// Conteudo do login conforme a secao (ModoLogin).
internal class LoginTelaSecao(
    private val email: MutableState<String>,
    private val senha: MutableState<String>,
    private val escopo: CoroutineScope,
    private val contexto: Context,
    private val onLogado: () -> Unit,
    private val recuperando: MutableState<Boolean>,
    private val cadastrando: MutableState<Boolean>,
    private val nomeEmpresa: MutableState<String>,
    private val confirmarEmailPara: MutableState<String?>,
    private val linkEnviadoPara: MutableState<String?>,
    private val senhaVisivel: MutableState<Boolean>,
    private val carregando: MutableState<Boolean>,
    private val erro: MutableState<String?>,
) {
    // Painel interno do login: a area que muda entre entrar / cadastrar /
    // recuperar / confirmar / link enviado.
    @Composable
    fun Conteudo(secao: ModoLogin) {
        // The 20.dp padding applies to every section, and the when below emits exactly one branch
        // per recomposition, so only the current section's fields exist at a time.
        Column(Modifier.padding(20.dp)) {
            when (secao) {
              // Reads confirmarEmailPara at composition time to name the address that must be
              // confirmed; nothing in this branch asks for input.
              ModoLogin.CONFIRMAR -> {
                // aviso de que falta confirmar o e-mail da conta criada
                Surface(
                    color = Marca.bom.copy(alpha = 0.12f),
                    shape = MaterialTheme.shapes.small,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(
                        "Enviamos um link de confirmação para ${confirmarEmailPara.value}.\n" +
                            "Abra o e-mail e toque no link para liberar o acesso. " +
                            "Depois volte aqui e entre com seu e-mail e senha.",
                        modifier = Modifier.padding(12.dp),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                Spacer(Modifier.height(16.dp))
                // Leaving the notice resets confirmarEmailPara and cadastrando together, so
                // neither the confirmation state nor the signup state stays set. senha is emptied
                // so the signup password is not left in the sign-in field. email is kept, so the
                // user can sign in with the address just registered.
                Button(
                    onClick = {
                        confirmarEmailPara.value = null
                        cadastrando.value = false
                        senha.value = ""
                        erro.value = null
                    },
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                ) { Text("Voltar e entrar") }
              }
              // Mirrors the confirmation notice, but names linkEnviadoPara, the address the reset
              // link went to.
              ModoLogin.ENVIADO -> {
                // confirma o envio do link de redefinicao e volta pra entrar.
                Surface(
                    color = Marca.bom.copy(alpha = 0.12f),
                    shape = MaterialTheme.shapes.small,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(
                        "Enviamos um link para ${linkEnviadoPara.value}.\n" +
                            "Abra o e-mail e toque no link para criar a senha nova. " +
                            "Depois volte aqui e entre com seu e-mail e a senha nova.",
                        modifier = Modifier.padding(12.dp),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                Spacer(Modifier.height(16.dp))
                // Clears linkEnviadoPara and recuperando together and empties senha, since the old
                // password is being replaced. email stays filled for the next sign-in.
                Button(
                    onClick = {
                        linkEnviadoPara.value = null
                        recuperando.value = false
                        senha.value = ""
                        erro.value = null
                    },
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                ) { Text("Voltar e entrar") }
              }
              // Collects only the e-mail; enviarLink gets linkEnviadoPara so it can record where
              // the link went.
              ModoLogin.RECUPERAR -> {
                // esqueci a senha: pede o e-mail e dispara o link de recuperacao.
                // O app nao troca a senha aqui.
                Text("Redefinir senha", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(4.dp))
                Text(
                    "Digite o e-mail da sua conta e enviaremos um link para criar a senha nova.",
                    color = Marca.suave,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(14.dp))

                // This field is bound to the same email state as the sign-in and signup fields, so
                // an address typed in one section is already filled in here. The Done key sends
                // only when the address is non-blank. For example, "   " is blank, so pressing
                // Done does nothing.
                OutlinedTextField(
                    value = email.value, onValueChange = { email.value = it },
                    label = { Text("E-mail") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = {
                        if (email.value.isNotBlank()) { enviarLink(escopo, carregando, email, erro, linkEnviadoPara) }
                    }),
                    modifier = Modifier.fillMaxWidth(),
                )

                // Shows whatever erro currently holds; enviarLink receives the same erro state.
                ErroInlineLogin(erro.value)

                Spacer(Modifier.height(16.dp))

                // Disabled while carregando is true so a second tap cannot start another send, and
                // disabled while the e-mail is blank. BotaoEnviarLinkConteudo gets carregando to
                // choose its label.
                Button(
                    onClick = {
                        enviarLink(escopo, carregando, email, erro, linkEnviadoPara)
                    },
                    enabled = !carregando.value && email.value.isNotBlank(),
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                ) { BotaoEnviarLinkConteudo(carregando) }

                Spacer(Modifier.height(4.dp))
                // Clearing erro on the way back keeps a recovery error from showing under the
                // sign-in form; disabled while a send is running.
                TextButton(
                    onClick = { recuperando.value = false; erro.value = null },
                    enabled = !carregando.value,
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                ) { Text("Voltar e entrar") }
              }
              // Sign-in form. ImeAction.Next on the e-mail field moves focus to the password field
              // instead of submitting.
              ModoLogin.ENTRAR -> {
                // E-mail -> Senha na ordem natural.
                // Enter no e-mail pula pro campo de senha.
                OutlinedTextField(
                    value = email.value, onValueChange = { email.value = it },
                    label = { Text("E-mail") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(10.dp))
                // senhaVisivel is one shared flag, so showing the password here also leaves it
                // shown in the signup form. VisualTransformation.None displays the raw text, while
                // PasswordVisualTransformation masks each character.
                OutlinedTextField(
                    value = senha.value, onValueChange = { senha.value = it },
                    label = { Text("Senha") },
                    singleLine = true,
                    visualTransformation = if (senhaVisivel.value) VisualTransformation.None else PasswordVisualTransformation(),
                    trailingIcon = {
                        IconButton(onClick = { senhaVisivel.value = !senhaVisivel.value }) {
                            // The icon shows the action a tap would take: VisibilityOff while the
                            // text is visible, Visibility while it is masked. The content
                            // description follows the same rule.
                            Icon(
                                if (senhaVisivel.value) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                                contentDescription = if (senhaVisivel.value) "Ocultar senha" else "Mostrar senha",
                            )
                        }
                    },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = {
                        if (email.value.isNotBlank() && senha.value.isNotBlank()) {
                            entrar(escopo, carregando, erro, contexto, onLogado, email, senha)
                        }
                    }),
                    modifier = Modifier.fillMaxWidth(),
                )

                // Mensagem de erro inline, acima do botao.
                ErroInlineLogin(erro.value)

                Spacer(Modifier.height(16.dp))

                // Enabled only when no request is running and both fields are non-blank. While
                // carregando is true the label reads "Entrando…", so the user sees the request is
                // in progress.
                Button(
                    onClick = {
                        entrar(escopo, carregando, erro, contexto, onLogado, email, senha)
                    },
                    enabled = !carregando.value && email.value.isNotBlank() && senha.value.isNotBlank(),
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                ) { Text(if (carregando.value) "Entrando…" else "Entrar") }

                Spacer(Modifier.height(4.dp))
                // Sets recuperando and clears erro so a failed sign-in message does not carry into
                // the recovery form; blocked while a request is running.
                TextButton(
                    onClick = { recuperando.value = true; erro.value = null },
                    enabled = !carregando.value,
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                ) { Text("Esqueci minha senha") }

                // Sets cadastrando for the signup form. email and senha are kept, so anything
                // already typed carries over.
                TextButton(
                    onClick = { cadastrando.value = true; erro.value = null },
                    enabled = !carregando.value,
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                ) { Text("Não tem conta? Começar grátis") }
              }
              // Signup form: company name, e-mail and password, submitted through cadastrar.
              ModoLogin.CADASTRAR -> {
                Text("Criar conta", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(4.dp))
                Text("Comece grátis — 14 dias, sem cartão.", color = Marca.suave, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(14.dp))

                // nomeEmpresa is used only in this section and is one of the three fields the
                // Create button requires to be non-blank.
                OutlinedTextField(
                    value = nomeEmpresa.value, onValueChange = { nomeEmpresa.value = it },
                    label = { Text("Nome da empresa") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(
                    value = email.value, onValueChange = { email.value = it },
                    label = { Text("E-mail") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
                    modifier = Modifier.fillMaxWidth(),
                )
                // Same shared email state as the other sections; ImeAction.Next leads on to the
                // password.
                Spacer(Modifier.height(10.dp))
                // The eight-character minimum is shown as supporting text and checked on submit. The enabled rule on
                // the button below checks only that the password is non-blank.
                OutlinedTextField(
                    value = senha.value, onValueChange = { senha.value = it },
                    label = { Text("Crie uma senha") },
                    singleLine = true,
                    visualTransformation = if (senhaVisivel.value) VisualTransformation.None else PasswordVisualTransformation(),
                    trailingIcon = {
                        IconButton(onClick = { senhaVisivel.value = !senhaVisivel.value }) {
                            // Same toggle icon logic as the sign-in password, driven by the shared
                            // senhaVisivel flag.
                            Icon(
                                if (senhaVisivel.value) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                                contentDescription = if (senhaVisivel.value) "Ocultar senha" else "Mostrar senha",
                            )
                        }
                    },
                    supportingText = { Text("Mínimo de 8 caracteres.") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = {
                        cadastrar(escopo, carregando, email, nomeEmpresa, erro, senha, contexto, onLogado, confirmarEmailPara)
                    }),
                    modifier = Modifier.fillMaxWidth(),
                )

                // falha de cadastro vira mensagem acima do botao
                ErroInlineLogin(erro.value)

                Spacer(Modifier.height(16.dp))

                // All three fields must be non-blank and carregando false. A password "abc"
                // therefore enables the button, because only blankness is checked here. cadastrar
                // receives both onLogado and confirmarEmailPara, and which one it uses is decided
                // inside cadastrar. BotaoCriarContaConteudo uses carregando for its label.
                Button(
                    onClick = {
                        cadastrar(escopo, carregando, email, nomeEmpresa, erro, senha, contexto, onLogado, confirmarEmailPara)
                    },
                    enabled = !carregando.value && nomeEmpresa.value.isNotBlank() && email.value.isNotBlank() && senha.value.isNotBlank(),
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                ) { BotaoCriarContaConteudo(carregando) }

                Spacer(Modifier.height(4.dp))
                // Clears cadastrando and erro but leaves nomeEmpresa, email and senha as typed;
                // disabled while a signup request is running.
                TextButton(
                    onClick = { cadastrando.value = false; erro.value = null },
                    enabled = !carregando.value,
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                ) { Text("Já tenho conta — entrar") }
              }
            }
        }
    }
}
