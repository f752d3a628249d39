/*
 * Renders the share and revoke buttons for one team invite inside a flow row. Both actions are
 * handed the invite and the caller's shared states (company name, id being revoked, action error,
 * invite list), so progress and results show up in the surrounding screen.
 */
package br.com.teltaro.campo.ui.telas

import android.content.Context
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import br.com.teltaro.campo.data.Supabase
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun FlowRowScope.ConviteAcoes(
    context: Context,
    c: Supabase.ConviteEquipe,
    escopo: CoroutineScope,
    empresaNome: MutableState<String>,
    revogandoId: MutableState<String?>,
    erroAcao: MutableState<String?>,
    convites: MutableState<List<Supabase.ConviteEquipe>>
) {
    // The click lambda is remembered per context and invite, so it is rebuilt only when either
    // changes.
    FilledTonalButton(onClick = remember(context, c) { { conviteLinkAction(context, c, empresaNome) } }) { Text("Compartilhar") }
    TextButton(
        onClick = remember(escopo, c) {
            { revogarConviteAction(c, escopo, revogandoId, erroAcao, convites) }
        },
        // Disabled while any invite revocation is in progress
        enabled = revogandoId.value == null
    ) {
        // The label depends on both this invite and revogandoId.
        conviteRevogarRotulo(c, revogandoId)
    }
}
