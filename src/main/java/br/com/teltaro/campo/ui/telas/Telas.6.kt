package br.com.teltaro.campo.ui.telas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LocalAbsoluteTonalElevation
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import br.com.teltaro.campo.Marca
import br.com.teltaro.campo.data.Supabase

/**
 * Setup checklist card: essential steps stay listed until done, and recommended steps until done
 * or dismissed.
 */
@Composable
private fun CardConfigurarEmpresa(
    estado: Supabase.OnboardingEstado,
    abrirAjuste: (rota: String) -> Unit,
    aoDispensar: (titulo: String) -> Unit
) {
    // Progress counts every essential step, done or not; an empty list reads "0 de 0".
    val feitos = estado.essenciais.count { it.feito }
    val total = estado.essenciais.size
    // Essential steps ignore the dismissed flag, and their rows offer no dismiss button.
    val essenciaisPendentes = estado.essenciais.filter { !it.feito }
    val recomendados = estado.opcionais.filter { !it.feito && !it.dispensado }
    Surface(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium, color = Marca.acentoSoft) {
        // Content inside the card starts from zero tonal elevation.
        CompositionLocalProvider(LocalAbsoluteTonalElevation provides 0.dp) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("Prepare sua empresa em alguns toques", fontWeight = FontWeight.Bold)
                Text(
                    "Deixe tudo pronto para sua equipe usar o Pragamax. As etapas essenciais ($feitos de $total concluídas) aparecem para sua equipe até serem terminadas.",
                    style = MaterialTheme.typography.bodySmall,
                    color = Color(0xFF835723)
                )
                essenciaisPendentes.forEach { item ->
                    Row(Modifier.fillMaxWidth().height(48.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The weighted label is measured after the buttons, so it shrinks and
                        // ellipsizes while the buttons keep their width.
                        Text("◻ ${item.titulo}", Modifier.weight(1f), style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        TextButton(onClick = { abrirAjuste(item.rotaAjuste) }) { Text(item.titulo, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                    }
                }
                recomendados.forEach { item ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text("◻ ${item.titulo} (recomendado)", Modifier.weight(1f), style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        TextButton(onClick = { abrirAjuste(item.rotaAjuste) }) { Text(item.titulo, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                        // Dismissal is reported by title alone, so two recommended steps with the
                        // same title cannot be told apart by the callback.
                        TextButton(onClick = { aoDispensar(item.titulo) }) { Text("Dispensar", maxLines = 1) }
                    }
                }
            }
        }
    }
}
