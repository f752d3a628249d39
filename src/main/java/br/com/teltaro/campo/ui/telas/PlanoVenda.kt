package br.com.teltaro.campo.ui.telas

// Um plano do cardápio de venda.
internal data class PlanoVenda(
    val id: String,
    val nome: String,
    val preco: Int,
    val destaque: Boolean,
    val itens: List<String>
)
