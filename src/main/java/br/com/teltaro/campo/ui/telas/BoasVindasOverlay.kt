/*
 * Shows a full-screen welcome panel with a logo, a heading, a short explanation and two actions,
 * plus a small fixed badge for the regulation label. The panel keeps no state of its own. The
 * caller decides when it appears and what each button does through the two callbacks.
 */
package br.com.teltaro.campo.ui.telas

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowForward
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import br.com.teltaro.campo.Marca
import br.com.teltaro.campo.R

/**
 * Draws a fixed regulation label as a small tinted chip. It takes no parameters, so the text and
 * colours can only be changed here.
 */
@Composable
internal fun SeloRdc() {
    Surface(shape = MaterialTheme.shapes.extraSmall, color = Marca.acentoSoft) {
        Text(
            "RDC 622/2022",
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * The caller supplies both actions: aoComecar runs from the main filled button and aoExplorar from
 * the smaller text button below it.
 */
@Composable
internal fun BoasVindasOverlay(aoComecar: () -> Unit, aoExplorar: () -> Unit) {
    // Fills the whole screen with an opaque background so nothing behind the overlay shows
    // through.
    Surface(modifier = Modifier.fillMaxSize(), color = Marca.fundo) {
        // The scroll modifier lets the column scroll when its content is taller than the screen,
        // for example on a small phone or with large system fonts. Padding comes after it, so the
        // 32 dp margin scrolls with the content instead of staying fixed at the edges.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // The modifier order matters: clip comes before background, so the accent fill is cut
            // to the 96 dp circle rather than drawn as a square behind the logo. The image is
            // decorative and has no content description.
            Image(
                painter = painterResource(R.drawable.ic_splash),
                contentDescription = null,
                modifier = Modifier.size(96.dp).clip(CircleShape).background(Marca.acento),
            )
            Spacer(Modifier.height(24.dp))
            Text("Bem-vindo ao TeltaRo!", style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
            Spacer(Modifier.height(10.dp))
            // The explanation is centred and uses the softer text colour, so it reads as secondary
            // to the heading above it.
            Text(
                "Seu primeiro certificado sai em 3 passos: responsável técnico, licença e produto. A gente cuida da RDC 622 por você.",
                color = Marca.suave, style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(28.dp))
            // This overlay holds no state; both buttons only call back to the caller.
            Button(onClick = aoComecar, modifier = Modifier.fillMaxWidth().height(52.dp)) {
                // The icons have no description because the label text beside them already names
                // the action.
                Icon(Icons.Rounded.ArrowForward, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text("Certificar meu primeiro serviço", fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(8.dp))
            TextButton(onClick = aoExplorar, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                Icon(Icons.Rounded.Info, contentDescription = null)
                Spacer(Modifier.width(6.dp))
                Text("Explorar antes", fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
