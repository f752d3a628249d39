/*
 * Builds the company setup card. It counts finished essential steps for the progress line and
 * keeps pending essential steps and recommended steps that are neither done nor dismissed. It then
 * hands these lists and both callbacks to the card content inside a tinted surface.
 */
package br.com.teltaro.campo.ui.telas

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LocalAbsoluteTonalElevation
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import br.com.teltaro.campo.Marca
import br.com.teltaro.campo.data.Supabase

/**
 * Setup checklist card: essential steps stay listed until done, and recommended steps until done
 * or dismissed.
 */
@Composable
internal fun CardConfigurarEmpresa(
    estado: Supabase.OnboardingEstado,
    abrirAjuste: (rota: String) -> Unit,
    aoDispensar: (titulo: String) -> Unit
) {
    // Progress counts every essential step, done or not; an empty list reads "0 de 0".
    val feitos = estado.essenciais.count { it.feito }
    // With three essential steps of which two are done, feitos is 2 and total is 3.
    val total = estado.essenciais.size
    // Essential steps ignore the dismissed flag, and their rows offer no dismiss button.
    val essenciaisPendentes = estado.essenciais.filter { !it.feito }
    // A recommended step leaves the list once either flag is set, so a step that was dismissed but
    // never done no longer appears.
    val recomendados = estado.opcionais.filter { !it.feito && !it.dispensado }
    Surface(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium, color = Marca.acentoSoft) {
        // Content inside the card starts from zero tonal elevation.
        CompositionLocalProvider(LocalAbsoluteTonalElevation provides 0.dp) {
            // Os passos são lidos pelo codigo (copyDoPasso/rotaDoPasso) no conteúdo do card.
            CardConfigurarEmpresaConteudo(total, feitos, recomendados, essenciaisPendentes, abrirAjuste, aoDispensar)()
        }
    }
}
