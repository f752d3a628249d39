/*
 * Fixed brand colors that TeltaRoApp maps into the Material scheme and that BarraPilula reads
 * directly for the pill, icon and title tints.
 */
package br.com.teltaro.campo

import androidx.compose.ui.graphics.Color

object Marca {
    val fundo = Color(0xFFFAF7F2)
    val superficie = Color(0xFFFFFFFF)
    val tinta = Color(0xFF291F10)
    val suave = Color(0xFF6E6152)
    val acento = Color(0xFFB45309)
    val acentoEscuro = Color(0xFF92400E)
    val acentoSoft = Color(0xFFF7EAD8)
    val bom = Color(0xFF26633A)
    val ruim = Color(0xFFA3392A)
}
