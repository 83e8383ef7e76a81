/*
 * Converts the data inside a ResultadoComunicacaoVO into a DataX of filled-in login values: token,
 * client, routine versions and user. fromResultado reads each field of the result, and any null
 * becomes 0, false or an empty string, so the nested Cliente, RotinaVersaoX and UsuarioX get
 * values even where the result had gaps.
 */
package br.com.norvavan.maxportal.modelos

import br.com.norvavan.maxmenu.lib.login.modelo.ResultadoComunicacaoVO

data class DataX(
    val access_token: String,
    val cliente: Cliente,
    val rotinaVersao: List<RotinaVersaoX>,
    val usuario: UsuarioX
) {
    companion object {
        /**
         * Builds a new DataX from the result's data without changing the result. Example: a user
         * with codigo 7 and a null email gives UsuarioX codigo 7 and email "". A null ativo gives
         * false.
         */
        fun fromResultado(resultadoComunicacaoVO: ResultadoComunicacaoVO): DataX {
            return DataX(
                access_token = resultadoComunicacaoVO.data.access_token ?: "",
                cliente = Cliente(
                    codigo = resultadoComunicacaoVO.data.cliente.codigo ?: 0,
                    codigoMaxima = resultadoComunicacaoVO.data.cliente.codigoMaxima ?: 0,
                    nome = resultadoComunicacaoVO.data.cliente.nome ?: ""
                ),
                rotinaVersao = resultadoComunicacaoVO.data.rotinaVersao.map {
                    // The result carries no deadline, so dataLimiteAtualizacao is always empty.
                    RotinaVersaoX(
                        ativo = it.ativo ?: false,
                        codigoRotina = it.codigoRotina ?: 0,
                        codigoVersao = it.codigoVersao ?: 0,
                        dataLimiteAtualizacao = "",
                        linkAcesso = it.linkAcesso ?: "",
                        linkAcessoPDV = it.linkAcessoPDV ?: "",
                        linkDownload = it.linkDownload ?: "",
                        nomeRotina = it.nomeRotina ?: "",
                        packageName = it.packageName ?: "",
                        versao = it.versao ?: "",
                        codigoAmbiente = it.codigoAmbiente ?: 0,
                        descricaoAmbiente = it.descricaoAmbiente ?: ""
                    )
                },
                usuario = UsuarioX(
                    codigo = resultadoComunicacaoVO.data.usuario.codigo ?: 0,
                    email = resultadoComunicacaoVO.data.usuario.email ?: "",
                    login = resultadoComunicacaoVO.data.usuario.login ?: "",
                    nome = resultadoComunicacaoVO.data.usuario.nome ?: "",
                    senha = resultadoComunicacaoVO.data.usuario.senha ?: ""
                )
            )
        }
    }
}
