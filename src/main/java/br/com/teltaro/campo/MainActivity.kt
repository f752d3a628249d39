/*
 * Single-activity entry point. onCreate sets up the splash screen, the edge-to-edge bars, the
 * notification channels and the notification permission request, then hands the window to Compose.
 * TeltaRoApp turns the Marca colors into a light Material scheme and renders MainScreenContent
 * inside it. The bottom bar is split in two: barraInferior binds a NavHostController to the pill,
 * and BarraPilula only draws tabs from (route, title, icon) triples and reports taps. Every tab
 * tap goes through abrirAba, so all tabs follow the same save-and-restore rule.
 */
package br.com.teltaro.campo

import android.Manifest
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import br.com.teltaro.campo.notif.Notificacoes
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController

/**
 * The permission launcher is created in a property initializer because registerForActivityResult
 * must run before the activity reaches STARTED; registering it later, for example inside a click
 * handler, would throw.
 */
class MainActivity : ComponentActivity() {

    // Android 13+ exige permissão em runtime para postar notificações. No Android
    // 12 e abaixo a permissão é concedida na instalação e o prompt nem aparece.
    private val pedirNotificacao: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* resultado ignorado por enquanto */ }

    override fun onCreate(savedInstanceState: Bundle?) {
        // This call must come before super.onCreate, as the splash screen library requires, so the
        // splash theme is swapped before the first frame.
        installSplashScreen()                   // splash nativo do Android 12+
        super.onCreate(savedInstanceState)
        // Both bars use the light style, so their icons are dark. The transparent scrims let
        // content show through, and darkScrim only applies on API levels that cannot draw dark bar
        // icons.
        enableEdgeToEdge(                       // app agora cobre status bar + gesture nav
            statusBarStyle = SystemBarStyle.light(
                scrim = Color.TRANSPARENT,
                darkScrim = Color.TRANSPARENT,
            ),
            navigationBarStyle = SystemBarStyle.light(
                scrim = Color.TRANSPARENT,
                darkScrim = Color.argb(0x80, 0x1B, 0x1B, 0x1B),
            ),
        )
        // This runs before the permission prompt and before setContent, so it completes before any
        // composable is shown.
        Notificacoes.criarCanais(this)
        // The prompt is launched on every onCreate, including after rotation. If the permission is
        // already granted, the contract returns without showing a dialog, and a denial is not
        // acted on here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pedirNotificacao.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        // Content draws behind the bars set up above, so composables must apply their own insets,
        // as BarraPilula does with navigationBarsPadding.
        setContent { TeltaRoApp() }
    }
}

/**
 * Only the listed slots are overridden, and all other roles keep the lightColorScheme defaults.
 * The secondaryContainer/onSecondaryContainer pair mirrors the acentoSoft fill and acento tint
 * that the active tab uses.
 */
@Composable
fun TeltaRoApp() {
    val acento = Marca.acento
    val esquema = lightColorScheme(
        primary = acento,
        onPrimary = androidx.compose.ui.graphics.Color.White,
        secondaryContainer = Marca.acentoSoft,
        onSecondaryContainer = acento,
        background = Marca.fundo,
        onBackground = Marca.tinta,
        surface = Marca.superficie,
        onSurface = Marca.tinta,
    )

    MaterialTheme(colorScheme = esquema) {
        MainScreenContent()
    }
}

/** Barra inferior: a pílula de abas; tocar uma aba navega preservando o estado de cada aba. */
@Composable
internal fun barraInferior(
    abas: List<Triple<String, String, ImageVector>>,
    rotaAtual: String?,
    navegador: NavHostController,
) {
    BarraPilula(
        abas = abas,
        rotaAtual = rotaAtual,
        aoSelecionar = { rota -> abrirAba(navegador, rota) },
    )
}

/** Abre [rota] como as abas abrem: cada aba guarda e retoma a própria pilha. */
internal fun abrirAba(navegador: NavHostController, rota: String) {
    // Example: on tab A with stack A→detail, tapping B pops back to the start destination and
    // saves A's stack. Tapping A later restores detail instead of opening A fresh.
    navegador.navigate(rota) {
        // Poupa a pilha: troca volta ao início e reabre no ponto feito.
        popUpTo(navegador.graph.startDestinationId) { saveState = true }
        // launchSingleTop stops a tap on the already-open tab from pushing a second copy of it
        // onto the stack.
        launchSingleTop = true; restoreState = true
    }
}

/**
 * Cápsula flutuante de navegação: Surface arredondada com borda sutil. A aba ativa
 * ganha fundo de pílula e expande mostrando ícone + título.
 */
@Composable
private fun BarraPilula(
    abas: List<Triple<String, String, ImageVector>>,
    rotaAtual: String?,
    aoSelecionar: (String) -> Unit,
) {
    // navigationBarsPadding leva a cápsula acima da faixa de gestos do Android.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(start = 12.dp, top = 4.dp, end = 12.dp, bottom = 10.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // tonalElevation 0 keeps the fill exactly Marca.superficie with no tonal overlay, so the
        // depth comes only from the 6dp shadow and the faint border.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(32.dp),
            color = Marca.superficie,
            tonalElevation = 0.dp,
            shadowElevation = 6.dp,
            border = BorderStroke(1.dp, Marca.tinta.copy(alpha = 0.06f)),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A tab is active only when rotaAtual equals its route string exactly. With a null
                // or unknown route, no tab is highlighted and no title is shown.
                abas.forEach { (rota, titulo, icone) ->
                    val selecionado = rotaAtual == rota

                    // Fundo da pílula: transparente quando inativo, sutil quando ativo.
                    val fundo by animateColorAsState(
                        targetValue = if (selecionado) Marca.acentoSoft else androidx.compose.ui.graphics.Color.Transparent,
                        animationSpec = tween(200), label = "fundoAba",
                    )
                    // Ícone em acento quando selecionado, cor suave no resto.
                    val corIcone by animateColorAsState(
                        targetValue = if (selecionado) Marca.acento else Marca.suave,
                        animationSpec = tween(200), label = "corAba",
                    )

                    // Modifier order matters here. clip comes before background and clickable so
                    // the fill and the ripple follow the round shape, and padding after clickable
                    // puts the whole padded area inside the touch target.
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(50))
                            .background(color = fundo)
                            .clickable(
                                onClickLabel = titulo,
                                role = Role.Tab,
                                onClick = { aoSelecionar(rota) },
                            )
                            .padding(horizontal = 12.dp, vertical = 11.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        Icon(
                            imageVector = icone,
                            contentDescription = titulo,
                            modifier = Modifier.size(20.dp),
                            tint = corIcone,
                        )
                        // Showing the title only for the active tab widens that pill, and
                        // SpaceEvenly then re-spaces the others. The exit animations are shorter
                        // than the enter ones, so the old title shrinks away while the new one is
                        // still growing.
                        AnimatedVisibility(
                            visible = selecionado,
                            enter = expandHorizontally(tween(200)) + fadeIn(tween(150)),
                            exit = shrinkHorizontally(tween(150)) + fadeOut(tween(100)),
                        ) {
                            // Título da aba atual, ao lado do ícone.
                            Text(
                                text = titulo,
                                color = Marca.acento,
                                fontWeight = FontWeight.ExtraBold,
                                fontSize = 15.sp,
                            )
                        }
                    }
                }
            }
        }
    }
}
