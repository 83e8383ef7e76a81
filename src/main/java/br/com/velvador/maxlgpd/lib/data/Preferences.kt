/*
 * Wraps one private SharedPreferences file that stores three values: whether the terms were
 * accepted, whether the data was sent, and the login as a JSON string. Every write uses apply, so
 * it is queued asynchronously rather than written at once. Both boolean getters return false when
 * nothing was stored.
 */
package br.com.velvador.maxlgpd.lib.data

import android.content.Context

import br.com.velvador.maxlgpd.lib.model.Login

class Preferences(contexto: Context) {

    companion object {
        const val NOME_ARQUIVO_PREFENCIAS = "MAXLGPD_PREFS"
        const val PREFS_TERMOS_ACEITOS = "prefs_termos_foram_aceitos"
        const val PREFS_DADOS_LOGIN = "prefs_dados_login"
        const val PREFS_DADOS_ENVIADOS = "prefs_dados_foram_enviados"
    }

    private val sharedPreferences = contexto.getSharedPreferences(
        NOME_ARQUIVO_PREFENCIAS,
        Context.MODE_PRIVATE
    )

    fun limparDados() {
        sharedPreferences.edit().clear().apply()
    }

    fun setTermosAceitos(termosAceitos: Boolean) =
        sharedPreferences.edit().putBoolean(PREFS_TERMOS_ACEITOS, termosAceitos).apply()

    fun getTermosAceitos() = sharedPreferences.getBoolean(PREFS_TERMOS_ACEITOS, false)

    /**
     * A null login is ignored, so any login stored before stays in place.
     */
    fun setDadosLogin(dados: Login?) {
        dados?.let {
            sharedPreferences.edit().putString(PREFS_DADOS_LOGIN, dados.toStringJson()).apply()
        }
    }

    /**
     * Returns null when nothing is stored. In that case the null string becomes "null" through
     * toString, JSONObject rejects it, and the exception is caught.
     */
    fun getDadosLogin(): Login? {

        var dados: Login? = null
        try {
            val dadosLog = sharedPreferences.getString(PREFS_DADOS_LOGIN, null)
            dados = Login.fromJson(dadosLog.toString())
        } catch (ex: Exception) {
            dados = null
        }
        return dados
    }

    fun setDadosEnviados(enviados: Boolean) =
        sharedPreferences.edit().putBoolean(PREFS_DADOS_ENVIADOS, enviados).apply()


    fun getDadosEnviados() = sharedPreferences.getBoolean(PREFS_DADOS_ENVIADOS, false)
}
