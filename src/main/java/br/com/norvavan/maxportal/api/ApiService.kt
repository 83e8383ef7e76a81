/*
 * Builds a Retrofit ApiClient whose base URL comes from stored library settings, optionally
 * overridden field by field by a user's values. init first loads every field from ConfiguracaoLib,
 * then lets each non-null usuarioVO field replace its counterpart, and only then composes the URL,
 * so this order matters. A flag swaps the host and port for a fixed server but keeps baseRest and
 * versaoApi. The client parses JSON leniently, uses a fixed date pattern and applies one shared
 * connect, read and write timeout.
 */
package br.com.norvavan.maxportal.api

import android.util.Log

import br.com.norvavan.maxmenu.lib.login.modelo.UsuarioVO
import br.com.norvavan.maxmenu.lib.util.ConfiguracaoLib
import br.com.norvavan.maxmenu.lib.util.ConstantesLib
import br.com.norvavan.maxmenu.lib.util.MaxMenuLib

import com.google.gson.GsonBuilder

import java.io.File
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ApiService(
    habilitaSaoPaulo: Boolean = false,
    usuarioVO: UsuarioVO? = null
) {
    lateinit var endereco: String
    lateinit var porta: String
    lateinit var baseRest: String
    lateinit var versaoApi: String

    /**
     * Assigned once at the end of init, after every lateinit field above is set.
     */
    val service: ApiClient

    /**
     * Each stored value is force-unwrapped, so a missing setting throws during construction even
     * when usuarioVO would have supplied it.
     */
    private fun inicializarrValoresEndereco() {
        val configuracaoLib = ConfiguracaoLib(MaxMenuLib.contexto)
        this.endereco = configuracaoLib.endereco!!
        this.porta = configuracaoLib.porta!!
        this.baseRest = configuracaoLib.baseRest!!
        this.versaoApi = configuracaoLib.versaoApi!!
    }

    init {
        val httpClient = OkHttpClient.Builder()
        // Dates must match this pattern, with no zone or fraction of a second.
        val gson = GsonBuilder()
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
            .setLenient()
            .create()

        this.inicializarrValoresEndereco()

        if (usuarioVO != null) {
            usuarioVO.endereco?.let {
                this.endereco = it
            }
            usuarioVO.porta?.let {
                this.porta = it
            }
            usuarioVO.baseRest?.let {
                this.baseRest = it
            }
            usuarioVO.versaoApi?.let {
                this.versaoApi = it
            }
        }

        Log.e("Endereco", "e: $endereco, p: $porta, b: $baseRest, v: $versaoApi")

        val url = StringBuilder()
        if (!habilitaSaoPaulo) {
            if (endereco.contains("http://", true) || endereco.contains("https://", true)) {
                url.append("$endereco:")
            } else {
                url.append("https://$endereco:")
            }
            url.append("$porta${File.separator}")
        } else {
            url.append("https://apps.servidor.example:")
            url.append("81${File.separator}")
        }
        // An empty baseRest adds no segment, so no doubled separator appears.
        if ("" != baseRest) {
            url.append("$baseRest${File.separator}")
        }
        url.append("$versaoApi${File.separator}")

        val retrofit =
            Retrofit.Builder()
                .baseUrl(url.toString())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(
                    httpClient
                        .connectTimeout(ConstantesLib.TEMPO_TIMEOUT, TimeUnit.SECONDS)
                        .readTimeout(ConstantesLib.TEMPO_TIMEOUT, TimeUnit.SECONDS)
                        .writeTimeout(ConstantesLib.TEMPO_TIMEOUT, TimeUnit.SECONDS)
                        .build()
                )
                .build()

        this.service = retrofit.create(ApiClient::class.java)
    }
}
