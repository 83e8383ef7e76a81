/*
 * An immutable pair of a success flag and a required Data payload.
 */
package br.com.norvavan.maxportal.modelos

data class AtualizaResponse(

	val data: Data,

	val success: Boolean
)
