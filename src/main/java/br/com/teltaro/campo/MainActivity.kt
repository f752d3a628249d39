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

class MainActivity : ComponentActivity() {

    // Android 13+ exige permissão em runtime para postar notificações. No Android
    // 12 e abaixo a permissão é concedida na instalação e o prompt nem aparece.
    private val pedirNotificacao: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* resultado ignorado por enquanto */ }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash library requires this call before super.onCreate.
        installSplashScreen()                   // splash nativo do Android 12+
        super.onCreate(savedInstanceState)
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
        // Runs before setContent on every launch, so the channels exist before any screen can
        // post.
        Notificacoes.criarCanais(this)
        // Below Android 13 (TIRAMISU) POST_NOTIFICATIONS is not a runtime permission, so there is
        // nothing to request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pedirNotificacao.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        setContent { TeltaRoApp() }
    }
}
