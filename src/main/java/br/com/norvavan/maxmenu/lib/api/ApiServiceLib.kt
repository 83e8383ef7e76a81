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

        inicializarrValoresEndereco()
        usuarioVO?.let {
            it.endereco?.let { endereco = it }
            it.porta?.let { porta = it }
            it.baseRest?.let { baseRest = it }
            it.versaoApi?.let { versaoApi = it }
        }
        Log.e("Endereco", "e: $endereco, p: $porta, b: $baseRest, v: $versaoApi")

        val httpBuilder = StringBuilder()
        if (!habilitaSaoPaulo) {
            if (endereco.contains("http://", ignoreCase = true) || endereco.contains("https://", ignoreCase = true)) {
                httpBuilder.append("$endereco:")
            } else {
                httpBuilder.append("https://$endereco:")
            }
            httpBuilder.append("$porta${File.separator}")
        } else {
            httpBuilder.append("https://apps.servidor.example:")
            httpBuilder.append("81${File.separator}")
        }
        if ("" != baseRest) {
            httpBuilder.append("$baseRest${File.separator}")
        }
        httpBuilder.append("$versaoApi${File.separator}")
        val retrofit = Retrofit.Builder()
            .baseUrl(httpBuilder.toString())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .client(
                OkHttpClient.Builder()
                    .connectTimeout(ConstantesLib.TEMPO_TIMEOUT, TimeUnit.SECONDS)
                    .readTimeout(ConstantesLib.TEMPO_TIMEOUT, TimeUnit.SECONDS)
                    .writeTimeout(ConstantesLib.TEMPO_TIMEOUT, TimeUnit.SECONDS)
                    .build())
            .build()
        service = retrofit.create(ApiLib::class.java)
        urlFormatada = httpBuilder.toString()
    }

    private fun inicializarrValoresEndereco() {
        val configuracaoLib = ConfiguracaoLib(MaxMenuLib.contexto)
        endereco = configuracaoLib.endereco!!
        porta = configuracaoLib.porta!!
        baseRest = configuracaoLib.baseRest!!
        versaoApi = configuracaoLib.versaoApi!!
    }

}
