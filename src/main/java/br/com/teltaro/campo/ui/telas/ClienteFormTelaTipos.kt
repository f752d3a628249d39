/*
 * Renders one chip per TIPOS_CLIENTE pair; the chip whose value equals tipo is selected, and
 * tapping one stores its value.
 */
package br.com.teltaro.campo.ui.telas

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun FlowRowScope.ClienteFormTelaTipos(tipo: MutableState<String>) {
    TIPOS_CLIENTE.forEach { (v, rotulo) ->
        ChipPraga(rotulo, tipo.value == v) { tipo.value = v }
    }
}
