package br.com.teltaro.campo

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Map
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController

@Composable
fun App() {
    val acento = Marca.acento
    val esquema = lightColorScheme(
        primary = acento,
        onPrimary = Color.White,
        secondaryContainer = Marca.acentoSoft,
        onSecondaryContainer = acento,
        background = Marca.fundo,
        onBackground = Marca.tinta,
        surface = Marca.superficie,
        onSurface = Marca.tinta,
    )

    MaterialTheme(colorScheme = esquema) {
        // Tela de entrada do e-mail enquanto não há sessão.
        val sessao = rememberSessao()

        // ehAdmin has three states. Null means there is no session yet, so only the e-mail entry
        // screen is shown and nothing below runs.
        if (sessao.ehAdmin == null) {
            Tela(Modifier.fillMaxSize()) {
                TelaEntrada(email = sessao.email, aoEntrar = { sessao.entrar(it) })
            }
            // Leaving early means the nav controller and tabs are only created once ehAdmin is
            // true or false.
            return@MaterialTheme
        }

        // Comparing with true turns the nullable flag into a plain Boolean; any non-true value
        // counts as not admin.
        val admin = sessao.ehAdmin == true
        val navegador = rememberNavController()
        val entrada by navegador.currentBackStackEntryAsState()
        // Stays null until the NavHost has set its graph on the first composition; in that frame
        // no tab is highlighted.
        val rotaAtual = entrada?.destination?.route

        // Duas abas: novo atendimento e rotas.
        val abas = listOf(
            Triple(DESTINO_NOVO, "Novo atendimento", Icons.Filled.AddCircle),
            Triple(DESTINO_ROTAS, "Rotas", Icons.Filled.Map),
        )

        Tela(Modifier.fillMaxSize()) {

            // Entrada com fade e leve escala, saída com fade.
            val entrarTela = fadeIn(tween(220)) + scaleIn(tween(220), initialScale = 0.98f)
            val sairTela = fadeOut(tween(180))

            // Push and pop use the same transitions, so going back looks the same as going
            // forward.
            NavHost(
                navController = navegador,
                startDestination = DESTINO_ROTAS,
                modifier = Modifier.fillMaxSize(),
                enterTransition = { entrarTela },
                exitTransition = { sairTela },
                popEnterTransition = { entrarTela },
                popExitTransition = { sairTela },
            ) {
                // These route strings must match the first item of each abas entry, because
                // BarraPilula marks the active tab by comparing them with rotaAtual.
                composable(DESTINO_NOVO) { TelaNovoAtendimento() }
                // Quem não é admin vê um aviso no lugar das rotas.
                composable(DESTINO_ROTAS) {
                    // The check runs on the rotas route itself, which is also the start
                    // destination, so a non-admin lands on the notice at startup.
                    if (admin) TelaRotas(email = sessao.email)
                    else TelaSomenteAdmin()
                }
            }

            BarraPilula(
                abas = abas,
                rotaAtual = rotaAtual,
                aoSelecionar = { rota ->
                    navegador.navigate(rota) {
                        // Poupa a pilha: troca volta ao início e reabre no ponto feito.
                        popUpTo(navegador.graph.startDestinationId) { saveState = true }
                        // launchSingleTop stops a tap on the active tab from stacking a second
                        // copy of the same screen.
                        launchSingleTop = true; restoreState = true
                    }
                },
            )
        }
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
        // Tonal elevation is zero so Material3 does not tint Marca.superficie; the float effect
        // comes only from the shadow and the faint border.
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
                // animateColorAsState is called inside the loop and keyed by position, so the
                // order of abas must stay stable between compositions.
                abas.forEach { (rota, titulo, icone) ->
                    val selecionado = rotaAtual == rota

                    // Fundo da pílula: transparente quando inativo, sutil quando ativo.
                    val fundo by animateColorAsState(
                        targetValue = if (selecionado) Marca.acentoSoft else Color.Transparent,
                        animationSpec = tween(200), label = "fundoAba",
                    )
                    // Ícone em acento quando selecionado, cor suave no resto.
                    val corIcone by animateColorAsState(
                        targetValue = if (selecionado) Marca.acento else Marca.suave,
                        animationSpec = tween(200), label = "corAba",
                    )

                    // clip comes before background and clickable so the fill and the ripple both
                    // follow the pill shape. padding comes last so the touch area includes the
                    // padding.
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
                        // Only the selected tab shows its title. The others show just the icon,
                        // whose contentDescription still carries the title for accessibility.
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
