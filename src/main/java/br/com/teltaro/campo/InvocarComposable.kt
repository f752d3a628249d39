package br.com.teltaro.campo

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/**
 * Calls a composable from the decompiled destinations (the Function4 route classes), which hold a
 * Composer and changed flags instead of a composable context: after compilation a
 * `@Composable () -> Unit` is a function of (Composer, Int).
 */
@Suppress("UNCHECKED_CAST")
internal fun invocarComposable(composer: Composer, changed: Int, conteudo: @Composable () -> Unit) {
    (conteudo as (Composer, Int) -> Unit)(composer, changed)
}
