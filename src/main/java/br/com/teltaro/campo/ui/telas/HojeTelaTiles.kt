/*
 * Shows two equal-width count tiles above the radar list, both computed from the same
 * reminder-list state: the total number of reminders and the number of renewals. It is an
 * extension on LazyItemScope, so it is called from inside an item of the Hoje list.
 */
package br.com.teltaro.campo.ui.telas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EventAvailable
import androidx.compose.material.icons.filled.Radar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import br.com.teltaro.campo.data.Supabase

/**
 * Reading lembretes.value makes both counts recompute when the list is replaced.
 */
@Composable
internal fun LazyItemScope.HojeTelaTiles(lembretes: MutableState<List<Supabase.LembreteRemoto>>) {
    Column(Modifier, Arrangement.Top, Alignment.Start) {
        // spacedBy puts a 10dp gap between the tiles. The two weights then split the remaining
        // width.
        Row(Modifier, Arrangement.spacedBy(10.dp), Alignment.Top) {
            // Shows the size of the whole list, so an empty list reads "0". Equal weights split
            // the row width evenly between both tiles.
            Tile(
                modifier = Modifier.weight(1f),
                icone = Icons.Filled.Radar,
                valor = lembretes.value.size.toString(),
                rotulo = "avisos em 30 dias"
            )
            // Counts only reminders whose tipo is exactly "renovacao"; the match is
            // case-sensitive, so other spellings are not counted.
            Tile(
                modifier = Modifier.weight(1f),
                icone = Icons.Filled.EventAvailable,
                valor = lembretes.value.count { it.tipo == "renovacao" }.toString(),
                rotulo = "renovações a fechar"
            )
        }
        // Leaves a 14dp gap below the tiles.
        Spacer(Modifier.height(14.dp))
    }
}
