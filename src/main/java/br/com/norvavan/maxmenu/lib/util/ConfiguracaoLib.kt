/*
 * Exposes the library's private SharedPreferences file as typed properties for the server address,
 * port, REST base, API version, FCM token and logged-in flag. Each property reads with a fallback
 * default and writes with apply(). The stored keys come from string resources, so renaming a
 * resource string loses the values saved under it. The login result is handled differently: it is
 * seeded from the login file when the object is built and then kept only in memory on this
 * instance.
 */
package br.com.norvavan.maxmenu.lib.util

import android.content.Context
import android.content.SharedPreferences

import br.com.norvavan.maxmenu.lib.login.modelo.ResultadoComunicacaoVO
import br.com.norvavan.maxmenu.lib.login.modelo.TokenFcmVO
import br.com.norvavan.mxsolucoes.R

import com.google.gson.Gson

class ConfiguracaoLib(private val contexto: Context) {

    private val sharedPreferences: SharedPreferences =
        contexto.getSharedPreferences(ConstantesLib.MAX_MENU_LIB, Context.MODE_PRIVATE)
    /**
     * Read once, during construction, through the getter below. Later changes to the login file
     * are not seen here unless this field is reassigned.
     */
    var resultadoLoginAtual: ResultadoComunicacaoVO? = resultadoLoginMaxPortal

    /**
     * Has no backing field and reads the login file again on every access. It uses
     * MaxMenuLib.contexto rather than the constructor's context.
     */
    val resultadoLoginMaxPortal: ResultadoComunicacaoVO?
        get() = UtilLib.getResultadoArquivoLogin(MaxMenuLib.contexto)

    var endereco: String?
        get() = sharedPreferences.getString(contexto.getString(R.string.prefs_endereco), ConstantesLib.ENDERECO)
        set(endereco) = sharedPreferences.edit()
            .putString(contexto.getString(R.string.prefs_endereco), endereco).apply()

    var porta: String?
        get() = sharedPreferences.getString(contexto.getString(R.string.prefs_porta), ConstantesLib.PORTA)
        set(porta) = sharedPreferences.edit().putString(contexto.getString(R.string.prefs_porta), porta).apply()

    var baseRest: String?
        get() = sharedPreferences.getString(contexto.getString(R.string.prefs_base_rest), ConstantesLib.VAZIA)
        set(baseRest) = sharedPreferences.edit().putString(contexto.getString(R.string.prefs_base_rest), baseRest).apply()

    var versaoApi: String?
        get() = sharedPreferences.getString(contexto.getString(R.string.prefs_versao_rest), ConstantesLib.VERSAO)
        set(versaoApi) = sharedPreferences.edit().putString(contexto.getString(R.string.prefs_versao_rest), versaoApi).apply()

    @Deprecated("Aparentemente Não utilizado")
    var tokenFCM: TokenFcmVO
        get() = Gson().fromJson(
            sharedPreferences.getString(
                contexto.getString(R.string.prefs_token_fcm),
                ConstantesLib.VAZIA
            ),
            TokenFcmVO::class.java
        ) ?: TokenFcmVO()
        set(tokenFCM) = sharedPreferences.edit()
            .putString(contexto.getString(R.string.prefs_token_fcm), Gson().toJson(tokenFCM)).apply()

    var resultadoLogin: ResultadoComunicacaoVO?
        get() = resultadoLoginAtual
        set(resultadoLogin) {
            // Only changes this instance's field; no other ConfiguracaoLib object sees the new
            // value.
            resultadoLoginAtual = resultadoLogin
        }

    /**
     * Defaults to false when the flag was never saved.
     */
    var preferenciaLogado: Boolean
        get() = sharedPreferences.getBoolean(contexto.getString(R.string.prefs_login_logado), false)
        set(logado) = sharedPreferences.edit()
            .putBoolean(contexto.getString(R.string.prefs_login_logado), logado).apply()

}
