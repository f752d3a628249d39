/*
 * Shows the first-use setup card at the top of a column, fading and sliding it in or fading it out
 * as temPasso changes. When an optional step is dismissed, the shared onboarding state is updated
 * at once. The dismissal is then recorded on the backend in a coroutine on the caller's scope.
 */
package br.com.teltaro.campo.ui.telas

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import br.com.teltaro.campo.data.Supabase

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.HojeGuiaPasso(
    temPasso: Boolean,
    estadoGuia: Supabase.OnboardingEstado,
    abrirAjuste: (String) -> Unit,
    escopo: CoroutineScope,
    onboarding: MutableState<Supabase.OnboardingEstado?>,
) {
    // Guia de primeiro uso: dispensar um passo tira o item da lista.
    AnimatedVisibility(
        visible = temPasso,
        enter = fadeIn() + slideInVertically(),
        exit = fadeOut(),
    ) {
        Column {
            CardConfigurarEmpresa(
                estado = estadoGuia,
                abrirAjuste = abrirAjuste,
                aoDispensar = { codigo ->
                    // otimista: some da lista na hora; a marcação roda em
                    // segundo plano.
                    onboarding.value = estadoGuia.copy(opcionais = estadoGuia.opcionais.map {
                        if (it.codigo == codigo) it.copy(dispensado = true) else it
                    })
                    escopo.launch { Supabase.onboardingMarcar("dispensar", codigo) }
                },
            )
            Spacer(Modifier.height(14.dp))
        }
    }
}
