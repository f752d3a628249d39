/*
 * Renders the onboarding "set up your company" card as a composable value: the constructor takes
 * the progress counts, the two step lists and two callbacks, and calling the instance draws the
 * whole card. The header and progress bar read only `total` and `feitos`. Each essential step can
 * only open its setting, while each recommended step can also be dismissed. Both actions pass the
 * step's `codigo` out to the caller, and since all fields are fixed, showing a changed list needs
 * a new instance.
 */
package br.com.teltaro.campo.ui.telas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import br.com.teltaro.campo.Marca
import br.com.teltaro.campo.data.Supabase

// Lista os passos pendentes do onboarding com o progresso. Essenciais em cima,
// recomendados abaixo (estes podem ser dispensados). Cada passo navega pro
// ajuste correspondente.
internal class CardConfigurarEmpresaConteudo(
    private val total: Int,
    private val feitos: Int,
    private val recomendados: List<Supabase.PassoOnboarding>,
    private val essenciaisPendentes: List<Supabase.PassoOnboarding>,
    private val abrirAjuste: (String) -> Unit,
    private val aoDispensar: (String) -> Unit,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        androidx.compose.foundation.layout.Column(modifier = Modifier.padding(14.dp)) {
            androidx.compose.foundation.layout.Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Checklist, contentDescription = null, tint = Marca.acento)
                androidx.compose.foundation.layout.Spacer(Modifier.width(10.dp))
                // Weight 1 gives this text column all the width the icon and counter leave, which
                // pushes the "x de y" counter to the right edge.
                androidx.compose.foundation.layout.Column(modifier = Modifier.weight(1f)) {
                    Text("Configure sua empresa", color = Marca.acento, fontWeight = FontWeight.Bold)
                    Text(
                        "Cada passo deixa seu certificado pronto",
                        color = Marca.suave,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // With no steps counted, the counter is hidden rather than showing "0 de 0".
                if (total > 0) {
                    androidx.compose.foundation.layout.Spacer(Modifier.width(8.dp))
                    Text(
                        "$feitos de $total",
                        color = Marca.acento,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
            // This guard keeps the progress lambda from dividing by zero. For example, feitos = 3
            // and total = 5 fill the bar to 0.6.
            if (total > 0) {
                androidx.compose.foundation.layout.Spacer(Modifier.height(10.dp))
                LinearProgressIndicator(
                    progress = { feitos.toFloat() / total },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(6.dp)
                        .clip(CircleShape),
                    color = Marca.acento,
                    trackColor = Marca.superficie,
                )
            }
            // This spacer and the essentials column are drawn even when the essentials list is
            // empty, so the gap stays under the header.
            androidx.compose.foundation.layout.Spacer(Modifier.height(10.dp))
            androidx.compose.foundation.layout.Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Each item is keyed by its `codigo`. When a step leaves the list, the composition
                // state of the remaining steps stays with their own codes instead of shifting by
                // position.
                essenciaisPendentes.forEach { p ->
                    key(p.codigo) {
                        // `copyDoPasso` turns the code into the displayed title and hint, and
                        // `rotaDoPasso` turns the same code into the route that `abrirAjuste`
                        // receives.
                        val (titulo, dica) = copyDoPasso(p.codigo)
                        // Essential steps get no dismiss callback, so they can only be opened.
                        PassoDoGuia(
                            titulo,
                            dica,
                            { abrirAjuste(rotaDoPasso(p.codigo)) },
                        )
                    }
                }
            }
            // The whole "Recomendados" section, heading included, is skipped when the list is
            // empty.
            if (recomendados.isNotEmpty()) {
                androidx.compose.foundation.layout.Spacer(Modifier.height(10.dp))
                Text("Recomendados", color = Marca.suave, style = MaterialTheme.typography.labelMedium)
                androidx.compose.foundation.layout.Spacer(Modifier.height(6.dp))
                androidx.compose.foundation.layout.Column(
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    recomendados.forEach { p ->
                        key(p.codigo) {
                            val (titulo, dica) = copyDoPasso(p.codigo)
                            // Unlike the essentials, recommended steps get a fourth argument that
                            // reports the code to `aoDispensar`.
                            PassoDoGuia(
                                titulo,
                                dica,
                                { abrirAjuste(rotaDoPasso(p.codigo)) },
                                { aoDispensar(p.codigo) },
                            )
                        }
                    }
                }
            }
        }
    }
}
