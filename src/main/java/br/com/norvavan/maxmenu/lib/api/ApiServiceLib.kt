/*
 * Builds a Retrofit client for ApiLib from four stored settings: server address, port, REST base
 * path and API version. Each non-null field of a given UsuarioVO overrides the matching stored
 * value. The assembled base URL is kept in urlFormatada and the generated ApiLib in service. Both
 * are fixed once the constructor returns, so a changed setting needs a new instance.
 */
package br.com.norvavan.maxmenu.lib.api

import android.util.Log
import br.com.norvavan.maxmenu.lib.login.modelo.UsuarioVO
import br.com.norvavan.maxmenu.lib.util.ConfiguracaoLib
import br.com.norvavan.maxmenu.lib.util.ConstantesLib
import br.com.norvavan.maxmenu.lib.util.MaxMenuLib
import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.File
import java.util.concurrent.TimeUnit

class ApiServiceLib(habilitaSaoPaulo: Boolean= false, usuarioVO: UsuarioVO? = null) {

    val service: ApiLib
    lateinit var baseRest: String
    lateinit var endereco: String
    lateinit var porta: String
    lateinit var versaoApi: String
    var urlFormatada: String

    init {
        val gson = GsonBuilder()
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
            .create()

        // This call must run before the overrides below, because the lateinit fields are read
        // right after it. Each !! inside it throws if that stored setting is null.
        inicializarrValoresEndereco()
        usuarioVO?.let {
            it.endereco?.let { endereco = it }
            it.porta?.let { porta = it }
            it.baseRest?.let { baseRest = it }
            it.versaoApi?.let { versaoApi = it }
        }
        Log.e("Endereco", "e: $endereco, p: $porta, b: $baseRest, v: $versaoApi")

        val url = StringBuilder()
        if (!habilitaSaoPaulo) {
            if (endereco.contains("http://", ignoreCase = true) || endereco.contains("https://", ignoreCase = true)) {
                url.append("$endereco:")
            } else {
                url.append("https://$endereco:")
            }
            url.append("$porta${File.separator}")
        } else {
            url.append("https://apps.servidor.example:")
            url.append("81${File.separator}")
        }
        if ("" != baseRest) {
            url.append("$baseRest${File.separator}")
        }
        // Retrofit rejects a base URL that does not end in a slash, and File.separator supplies
        // that slash on Android.
        url.append("$versaoApi${File.separator}")
        val retrofit = Retrofit.Builder()
            .baseUrl(url.toString())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .client(
                OkHttpClient.Builder()
                    .connectTimeout(ConstantesLib.TEMPO_TIMEOUT, TimeUnit.SECONDS)
                    .readTimeout(ConstantesLib.TEMPO_TIMEOUT, TimeUnit.SECONDS)
                    .writeTimeout(ConstantesLib.TEMPO_TIMEOUT, TimeUnit.SECONDS)
                    .build())
            .build()
        service = retrofit.create(ApiLib::class.java)
        urlFormatada = url.toString()
    }

    private fun inicializarrValoresEndereco() {
        val configuracaoLib = ConfiguracaoLib(MaxMenuLib.contexto)
        endereco = configuracaoLib.endereco!!
        porta = configuracaoLib.porta!!
        baseRest = configuracaoLib.baseRest!!
        versaoApi = configuracaoLib.versaoApi!!
    }

}
