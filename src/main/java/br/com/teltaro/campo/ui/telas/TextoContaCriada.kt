package br.com.teltaro.campo.ui.telas

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Aviso de conta criada, com o e-mail para o qual o link de confirmação foi enviado.
 */
@Composable
fun TextoContaCriada(confirmarEmailPara: androidx.compose.runtime.MutableState<String?>) {
    // A null address prints as an empty string, so the sentence shows no e-mail rather than the
    // word "null".
    Text("Conta criada! Enviamos um link de confirmação para ${confirmarEmailPara.value ?: ""}. Ao confirmar, sua empresa já entra cadastrada — depois volte aqui e entre com o e-mail e a senha.", modifier = Modifier.padding(12.dp), color = br.com.teltaro.campo.Marca.bom)
}
