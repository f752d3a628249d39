/*
 * Builds a screen body as a full-size column padded by 20dp, showing the title in bold titleLarge,
 * a 12dp gap, then the caller's content. When rolavel is true, vertical scrolling wraps the whole
 * column, so the title scrolls away together with the content.
 */
package br.com.teltaro.campo.ui.telas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// A composable column layout that holds a bold title and a content slot,
// optionally scrollable.
@Composable
fun Coluna(
    titulo: String,
    rolavel: Boolean = false,
    conteudo: @Composable ColumnScope.() -> Unit
) {
    val base = Modifier.fillMaxSize()
    // The scroll state is remembered across recompositions, and scrolling is applied before
    // padding, so the 20dp padding scrolls along with the content.
    val mod = if (rolavel) base.verticalScroll(rememberScrollState()) else base
    Column(
        modifier = mod.padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(titulo, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        // The content runs as a ColumnScope receiver, so its children stack below the spacer.
        conteudo()
    }
}
