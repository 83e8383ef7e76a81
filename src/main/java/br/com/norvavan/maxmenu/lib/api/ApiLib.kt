/*
 * Declares the Retrofit endpoints the library calls. Paths are relative to the base URL that
 * ApiServiceLib builds, and ApiServiceLib creates the implementation with retrofit.create. The
 * login, image, password and FCM calls post a body as JSON. The two Comunicacao calls send the
 * token in an Authorization header instead. Each method returns a Call that has not run yet, so
 * the caller chooses execute or enqueue.
 */
package br.com.norvavan.maxmenu.lib.api

import br.com.norvavan.maxmenu.lib.login.modelo.ListaImagensComunicacaoVO
import br.com.norvavan.maxmenu.lib.login.modelo.ResultadoComunicacaoSimplesVO
import br.com.norvavan.maxmenu.lib.login.modelo.ResultadoComunicacaoTarefasVO
import br.com.norvavan.maxmenu.lib.login.modelo.ResultadoComunicacaoTokenFcmVO
import br.com.norvavan.maxmenu.lib.login.modelo.ResultadoComunicacaoVO
import br.com.norvavan.maxmenu.lib.login.modelo.ResultadoTarefaVO
import br.com.norvavan.maxmenu.lib.login.modelo.TokenFcmVO
import br.com.norvavan.maxmenu.lib.login.modelo.UsuarioLoginVO
import com.google.gson.JsonElement
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path

interface ApiLib {
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("logar/")
    fun logar(@Body usuario: UsuarioLoginVO): Call<ResultadoComunicacaoVO>

    /**
     * Posts to the same path as logar but returns the raw JSON tree, so the caller can read fields
     * that ResultadoComunicacaoVO does not map.
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("logar/")
    fun logarRetornoRaw(@Body usuario: UsuarioLoginVO):  Call<JsonElement>


    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("imagens-produtos/")
    fun obterImagens(@Body usuario: UsuarioLoginVO): Call<ListaImagensComunicacaoVO>

    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("change-password/")
    fun redefinirSenha(@Body usuario: UsuarioLoginVO): Call<ResultadoComunicacaoVO>

    @Deprecated(message = "Aparentemente não utiliza mais")
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("salvarDadosFCM/")
    fun salvarTokenDoFCM(@Body tokenFCM: TokenFcmVO): Call<ResultadoComunicacaoTokenFcmVO>

    /**
     * Retrofit fills the {patch} segment with codigoUsuario, URL-encoded. The token is sent
     * exactly as given, so any scheme prefix must already be part of it.
     */
    @GET("api/Comunicacao/ObterMinhasComunicacoes/{patch}")
    fun obterTarefasDoServer(
        @Header("Authorization") token: String,
        @Path("patch") codigoUsuario: String,
    ): Call<ResultadoComunicacaoTarefasVO>


    @POST("api/Comunicacao/MarcarComunicacaoComoProcessada")
    fun notificarTarefaConcluidaParaOServer(
        @Header("Authorization") token: String,
        @Body resultadoTarefa: ResultadoTarefaVO): Call<ResultadoComunicacaoSimplesVO>


}
