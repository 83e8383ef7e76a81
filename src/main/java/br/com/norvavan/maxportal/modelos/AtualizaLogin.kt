/*
 * An immutable bundle of a routine code, a Usuario and a version string.
 */
package br.com.norvavan.maxportal.modelos

data class AtualizaLogin(

	val codigoRotina: Int,

	val usuario: Usuario,

	val versao: String

)
