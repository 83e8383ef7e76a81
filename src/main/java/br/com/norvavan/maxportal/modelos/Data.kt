/*
 * Holds an update deadline, a token and a version as three non-null strings.
 */
package br.com.norvavan.maxportal.modelos

data class Data(
    val dataLimiteAtualizacao: String,
    val token: String,
    val versao: String
)
