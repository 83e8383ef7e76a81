/*
 * Immutable user record with a numeric code and non-null email, login, name and password.
 */
package br.com.norvavan.maxportal.modelos

data class UsuarioX(
    val codigo: Int,
    val email: String,
    val login: String,
    val nome: String,
    val senha: String
)
