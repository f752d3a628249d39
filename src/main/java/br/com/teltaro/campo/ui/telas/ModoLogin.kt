package br.com.teltaro.campo.ui.telas

// Os modos da tela de entrada.
private enum class ModoLogin { ENTRAR, RECUPERAR, ENVIADO, CADASTRAR, CONFIRMAR }
