package br.com.teltaro.campo.ui.telas

// Os três estados de uma seção:
//   CARREGANDO  a lista ainda está sendo buscada.
//   VAZIO       a lista voltou sem nada.
//   LISTA       há algo para mostrar.
enum class Secao { CARREGANDO, VAZIO, LISTA }
