package br.com.teltaro.campo.ui.telas

// Os modos da tela de entrada.
internal enum class ModoLogin { ENTRAR, RECUPERAR, ENVIADO, CADASTRAR, CONFIRMAR }
