package br.com.teltaro.campo.ui.telas

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Aviso de que o link de redefinição de senha foi enviado para o e-mail informado.
 */
@Composable
fun TextoLinkEnviado(linkEnviadoPara: MutableState<String?>) {
    // A null address prints as an empty string, so the message never shows the word "null".
    Text("Enviamos um link para ${linkEnviadoPara.value ?: ""}. Abra o e-mail neste aparelho e siga o passo a passo; depois volte e entre com a senha nova.", modifier = Modifier.padding(12.dp), color = br.com.teltaro.campo.Marca.bom)
}
