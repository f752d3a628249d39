package br.com.teltaro.campo.ui.telas

// Os três estados do ditado.
private enum class EstadoDitado { PARADO, GRAVANDO, TRANSCREVENDO }
