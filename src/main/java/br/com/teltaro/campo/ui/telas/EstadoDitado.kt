package br.com.teltaro.campo.ui.telas

// Os três estados do ditado.
internal enum class EstadoDitado { PARADO, GRAVANDO, TRANSCREVENDO }
