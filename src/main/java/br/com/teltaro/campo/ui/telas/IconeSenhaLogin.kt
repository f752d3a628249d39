package br.com.teltaro.campo.ui.telas

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import br.com.teltaro.campo.Marca

/**
 * Ícone do campo de senha do login: olho aberto ou riscado conforme a senha esteja visível.
 */
@Composable
fun IconeSenhaLogin(senhaVisivel: MutableState<Boolean>) {
    // Shows the next action, not the current state: a crossed eye while the password is visible,
    // with a matching spoken description.
    Icon(
        if (senhaVisivel.value) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
        contentDescription = if (senhaVisivel.value) "Ocultar senha" else "Mostrar senha",
        tint = Marca.suave
    )
}
