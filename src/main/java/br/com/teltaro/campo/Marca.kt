package br.com.teltaro.campo

import androidx.compose.ui.graphics.Color

object Marca {
    val Fundo = Color(0xFFFAF7F2)
    val Superficie = Color(0xFFFFFFFF)
    val Tinta = Color(0xFF291F10)
    val Suave = Color(0xFF6E6152)
    /**
     * The leading 0xFF alpha byte keeps every brand color fully opaque.
     */
    val Acento = Color(0xFFB45309)
    val AcentoSoft = Color(0xFFF7EAD8)
    val Bom = Color(0xFF26633A)
    val Ruim = Color(0xFFA3392A)
}
