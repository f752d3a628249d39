/*
 * Draws the dictation button's icon from the dictation state: GRAVANDO shows a stop icon tinted
 * Marca.ruim, and every other state shows a microphone tinted Marca.acento, with the content
 * description switching alongside.
 */
package br.com.teltaro.campo.ui.telas

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import br.com.teltaro.campo.Marca

@Composable
internal fun CampoDescricaoDitadoIcone(estado: MutableState<EstadoDitado>) {
    val gravando = estado.value == EstadoDitado.GRAVANDO
    Icon(
        imageVector = if (gravando) Icons.Filled.Stop else Icons.Filled.Mic,
        contentDescription = if (gravando) "Parar gravação" else "Ditar por voz",
        tint = if (gravando) Marca.ruim else Marca.acento,
    )
}
