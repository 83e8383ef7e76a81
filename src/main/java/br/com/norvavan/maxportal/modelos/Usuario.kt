/*
 * Immutable credentials where only chaveIdentificacao is required and the rest may be null.
 */
package br.com.norvavan.maxportal.modelos

data class Usuario(
    val chaveIdentificacao: String,
    val login: String?,
    val loginAdmin: String?,
    val password: String?
)
