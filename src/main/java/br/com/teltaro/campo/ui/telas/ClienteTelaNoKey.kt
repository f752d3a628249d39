/*
 * A function that ignores its argument and always returns null.
 */
package br.com.teltaro.campo.ui.telas

object ClienteTelaNoKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
