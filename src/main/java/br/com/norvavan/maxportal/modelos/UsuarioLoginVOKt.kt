/*
 * Turns a login form into a Usuario, dropping newPassword and leaving loginAdmin null.
 */
@file:JvmName("UsuarioLoginVOKt")

package br.com.norvavan.maxportal.modelos

fun UsuarioLoginVO.toUsuario(chaveIdentificacao: String) =
    Usuario(
        chaveIdentificacao,
        login,
        null,
        password
    )
