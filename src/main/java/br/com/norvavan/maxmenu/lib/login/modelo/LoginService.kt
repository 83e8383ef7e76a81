/*
 * Performs login against the API, either blocking through logarSync or queued through logar, and
 * sends each HTTP response through processarRetorno. On status 200 the body becomes a
 * ResultadoComunicacaoVO, the user's connection settings are copied in from ConfiguracaoLib, and
 * the JSON is saved under the user's email before the callback receives Ok. Status 403 maps to a
 * Forbidden variant and other codes to BadRequest, while enqueue failures and processing
 * exceptions become NetworkOrRequestError. The caller learns the outcome only through the retorno
 * callback.
 */
package br.com.norvavan.maxmenu.lib.login.modelo

import android.content.Context
import android.util.Log

import br.com.norvavan.maxmenu.lib.api.ApiServiceLib
import br.com.norvavan.maxmenu.lib.util.ConfiguracaoLib
import br.com.norvavan.maxmenu.lib.util.UtilLib

import com.google.gson.Gson
import com.google.gson.JsonElement

import java.io.IOException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginService(val contexto: Context) {

    companion object {
        private val TAG = LoginService::class.java.name
    }

    @Throws(IOException::class)
    fun logarSync(usuarioLoginVO: UsuarioLoginVO, retornarBodySemConverter: Boolean = false, retorno: (resultado: ApiResponse) -> Unit) {
        // The raw variant's body is checked for JsonElement in processarRetorno; execute blocks
        // the calling thread, and an IOException from it propagates to the caller instead of
        // reaching retorno.
        val call = if(retornarBodySemConverter) ApiServiceLib().service.logarRetornoRaw(usuarioLoginVO) else ApiServiceLib().service.logar(usuarioLoginVO)
        processarRetorno(call.execute(), retorno, usuarioLoginVO, retornarBodySemConverter)
    }

    private fun processarRetorno(response: Response<*>, retorno: (resultado: ApiResponse) -> Unit,
                                 usuarioLoginVO: UsuarioLoginVO, retornarBodySemConverter: Boolean = false) {
        val gson = Gson()

        try {
            when {
                response.code() == 200 -> {
                    val resultadoComunicacaoVO =
                        if(response.body() is JsonElement) {
                            gson.fromJson(gson.toJson(response.body() as JsonElement), ResultadoComunicacaoVO::class.java)
                        } else {
                            response.body() as ResultadoComunicacaoVO
                        }

                    // Connection settings are copied into the user before serializing, so the
                    // saved JSON includes them.
                    adicionarEnderecoUsuario(contexto, resultadoComunicacaoVO)
                    val resultadoJson = gson.toJson(resultadoComunicacaoVO)
                    // The save result decides both which callback is sent and which message is
                    // logged; the string value only feeds the log.
                    val msgRetorno =
                        if (!UtilLib.salvarResultadoLoginVO(
                                contexto,
                                resultadoComunicacaoVO.data.usuario.email,
                                resultadoJson
                            )
                        ) {
                            retorno(ApiResponse.NetworkOrRequestError("Erro ao salvar o arquivo de login"))
                            "Erro ao salvar o arquivo de login"
                        } else {
                            if (retornarBodySemConverter)
                                // In raw mode the caller gets the body as received, without the
                                // connection settings added above.
                                retorno(ApiResponse.Ok(response.body()))
                            else
                                retorno(ApiResponse.Ok(resultadoComunicacaoVO))
                            "200 - Login efetuado com sucesso"
                        }
                    Log.i(TAG, msgRetorno)
                }
                response.code() == 403 -> {
                    val msgRetorno = "Seu acesso expirou ou seu usuário está vinculado a outra instalação, entrar em contato com o Adm"
                    Log.i(TAG, "403 - $msgRetorno")
                    // A non-empty hashLiberacao selects the ForbiddenSupervisonado variant instead
                    // of Forbidden.
                    retorno(if (usuarioLoginVO.hashLiberacao.isNotEmpty()) { ApiResponse.ForbiddenSupervisonado(msgRetorno) } else { ApiResponse.Forbidden(msgRetorno) } )
                }
                else -> {
                    // If the error body is missing, unparsable or has an empty errors array, the
                    // resulting exception is caught below and reported as NetworkOrRequestError.
                    val msgRetorno = gson.fromJson(response.errorBody()?.string(), ResultadoComunicacaoVO::class.java).errors[0]
                    Log.i(TAG, "4XX ou 5XX - $msgRetorno")
                    retorno(ApiResponse.BadRequest(msgRetorno))
                }
            }
        } catch (t: Exception) {
            val msgRetorno = "Erro ao processar a response: ${t.message}"
            Log.e(TAG, msgRetorno)
            retorno(ApiResponse.NetworkOrRequestError(msgRetorno))
        }
    }

    fun logar(usuarioLoginVO: UsuarioLoginVO, retorno: (resultado: ApiResponse) -> Unit){

        var msg = ""

        // enqueue returns immediately and runs the request in the background, so retorno is called
        // later from one of these callbacks.
        ApiServiceLib().service.logar(usuarioLoginVO).enqueue( object : Callback<ResultadoComunicacaoVO>{
            override fun onResponse(call: Call<ResultadoComunicacaoVO>, response: Response<ResultadoComunicacaoVO>) {
                processarRetorno(response, retorno, usuarioLoginVO)
            }

            override fun onFailure(call: Call<ResultadoComunicacaoVO>, t: Throwable) {
                msg = "Erro ao executar o login. Problema na conexão ou ao enviar a requisição"
                // The exception message is appended directly after the fixed text.
                t.message?.let {
                    msg += it
                }
                Log.e(TAG, msg)
                retorno(ApiResponse.NetworkOrRequestError(msg))
            }
        } )
    }

    /**
     * Mutates the user inside the given result and returns that same instance.
     */
    private fun adicionarEnderecoUsuario(contexto: Context, resultado: ResultadoComunicacaoVO): ResultadoComunicacaoVO{
        val usuario = resultado.data.usuario
        val configuracao = ConfiguracaoLib(contexto)

        usuario.endereco = configuracao.endereco
        usuario.baseRest = configuracao.baseRest
        usuario.porta = configuracao.porta
        usuario.versaoApi = configuracao.versaoApi

        return resultado
    }

}
