/*
 * Immutable record of one routine version, with every field required and non-null. Beyond
 * RotinasVersaoVO's fields, it adds an environment code and description.
 */
package br.com.norvavan.maxportal.modelos

data class RotinaVersaoX(
    val ativo: Boolean,
    val codigoRotina: Int,
    val codigoVersao: Int,
    val dataLimiteAtualizacao: String,
    val linkAcesso: String,
    val linkAcessoPDV: String,
    val linkDownload: String,
    val nomeRotina: String,
    val packageName: String,
    val versao: String,
    val codigoAmbiente: Int,
    val descricaoAmbiente: String

)
