/*
 * Carries a message text paired with a flag marking it as an error.
 */
package br.com.teltaro.campo.ui.telas

/**
 * Equal text and flag make two instances compare equal, as a data class.
 */
internal data class AvisoDitado(val texto: String, val erro: Boolean)
