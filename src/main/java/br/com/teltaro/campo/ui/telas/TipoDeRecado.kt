package br.com.teltaro.campo.ui.telas

// Um tipo de recado; cada um carrega a ajuda que o explica.
internal data class TipoDeRecado(val id: String, val rotulo: String, val ajuda: String)
