/*
 * Declares the Retrofit endpoints that the app posts JSON to: saving an FCM token, logging in, and
 * updating login data. Each method returns a Call that the caller must execute or enqueue.
 */
package br.com.norvavan.maxportal.api

import br.com.norvavan.maxmenu.lib.login.modelo.UsuarioLoginVO
import br.com.norvavan.maxportal.modelos.AtualizaLogin
import br.com.norvavan.maxportal.modelos.AtualizaResponse
import br.com.norvavan.maxportal.modelos.ComunicacaoTokenVO
import br.com.norvavan.maxportal.modelos.LogarVO
import br.com.norvavan.maxportal.modelos.TokenFCM

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path

interface ApiClient {

    /**
     * The {version} segment is filled from versao on each call, so one base URL serves several API
     * versions.
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("{version}/salvarDadosFCM")
    fun enviarToken(@Path("version") versao: String, @Body tokenFCM: TokenFCM): Call<ComunicacaoTokenVO>

    /**
     * This relative path has no version segment and resolves directly against the base URL.
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("logar/")
    fun logar(@Body usuario: UsuarioLoginVO): Call<LogarVO?>

    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("{version}/AtualizarLogin")
    fun verificarVersao(@Path("version") versao: String, @Body dadosLogin: AtualizaLogin): Call<AtualizaResponse>
}
