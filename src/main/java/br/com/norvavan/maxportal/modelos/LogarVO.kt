/*
 * Pairs a DataX payload with a success flag in one immutable value.
 */
package br.com.norvavan.maxportal.modelos

data class LogarVO(
    val data: DataX,
    val success: Boolean
)
