/*
 * Reads and writes the app's persisted settings through the context's default SharedPreferences,
 * exposing each one as a Kotlin property whose getter and setter use the same key. Most keys come
 * from string resources, so a getter and its setter stay paired only while both resolve the same
 * resource. The simultaneous-login limit instead uses an uppercased constant as its key.
 * Map-valued settings are stored as JSON text via Gson and read back as null when nothing was
 * saved. The routine list is not stored here; it is filtered on each access from the communication
 * result held in App.
 */
package br.com.norvavan.maxportal.utils

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import br.com.norvavan.maxmenu.lib.login.modelo.RotinaVersaoVO
import br.com.norvavan.maxmenu.lib.util.ConfiguracaoLib
import br.com.norvavan.maxportal.R
import br.com.norvavan.maxportal.arquitetura.App
import br.com.norvavan.maxportal.utils.Constantes.Companion.MAX_CATALOGO
import br.com.norvavan.maxportal.utils.Constantes.Companion.MAX_COM
import br.com.norvavan.maxportal.utils.Constantes.Companion.MAX_MOTORISTA
import br.com.norvavan.maxportal.utils.Constantes.Companion.MAX_PEDIDO
import br.com.norvavan.maxportal.utils.Constantes.Companion.MAX_PROMOTOR
import br.com.norvavan.maxportal.utils.Constantes.Companion.MAX_PRONTA_ENTREGA
import br.com.norvavan.maxportal.utils.Constantes.Companion.QTD_MAXIMA_LOGIN_SIMULTANEO_KEY
import br.com.norvavan.maxportal.utils.Constantes.Companion.ULTIMO_USUARIO_SELECIONADO
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Date
import java.util.HashMap
import java.util.Locale

class Configuracoes(private var contexto: Context) {
    private val sharedPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(contexto)
    val configuracaoLib = ConfiguracaoLib(contexto)
    /**
     * Read once when the instance is built, so a value written to this key afterwards is only seen
     * by a new Configuracoes.
     */
    val ultimoUsuarioSelecionado: String? = sharedPreferences.getString(ULTIMO_USUARIO_SELECIONADO, null)

    /**
     * Recomputed on every access. It returns null when App has no current result or no
     * rotinaVersao list. Otherwise it returns a new list that keeps only routines whose
     * packageName is neither null nor empty; for example, entries with packageName "x", "" and
     * null yield a one-element list.
     */
    val rotinas: List<RotinaVersaoVO>? get() {
        App.resultadoComunicacaoAtual?.data?.rotinaVersao?.let { rotinas ->
            return rotinas.filter {
                ("" == it.packageName || it.packageName == null).not()
            }.toList()
        }

        return null
    }

    /**
     * Every id, including null and ids not listed, resolves to R.drawable.ic_max_venda, so the
     * listed ids do not change the result.
     */
    fun getLogoRotinas(idRotina: Int?): Int = when (idRotina) {
        MAX_PEDIDO, MAX_PRONTA_ENTREGA, 4,
        MAX_MOTORISTA, MAX_CATALOGO, MAX_PROMOTOR,
        MAX_COM -> R.drawable.ic_max_venda
        else -> R.drawable.ic_max_venda
    }


    /**
     * Stored as a JSON object under the config_imagens_rotinas resource key. A missing key reads
     * as the default "", which the getter turns into null rather than an empty map.
     */
    var imagensRotinas: HashMap<String, String>?
        get() {
            val imagensJson = sharedPreferences.getString(contexto.getString(R.string.config_imagens_rotinas), "")
            return if (imagensJson == "") {
                null
            } else {
                // The anonymous TypeToken carries the full HashMap<String, String> type, which
                // Gson needs to build the typed map.
                Gson().fromJson(imagensJson, object : TypeToken<HashMap<String, String>>() {}.type)
            }
        }
        set(imagensRotinas) {
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so a getter called right after already sees the new value.
            sharedPreferences.edit().putString(contexto.getString(R.string.config_imagens_rotinas), Gson().toJson(imagensRotinas)).apply()
        }

    var tokenFCM: String?
        get() = sharedPreferences.getString(contexto.getString(R.string.config_token_fcm), null)
        set(tokenFCM) {
            sharedPreferences.edit().putString(contexto.getString(R.string.config_token_fcm), tokenFCM).apply()
        }

    var idFirebase: String?
        get() = sharedPreferences.getString(contexto.getString(R.string.config_id_firebase), null)
        set(idFirebase) {
            sharedPreferences.edit().putString(contexto.getString(R.string.config_id_firebase), idFirebase).apply()
        }

    var idDevice: String?
        get() = sharedPreferences.getString(contexto.getString(R.string.config_id_device), null)
        set(idDevice) {
            sharedPreferences.edit().putString(contexto.getString(R.string.config_id_device), idDevice).apply()
        }

    /**
     * An absent key reads as 0, so callers cannot tell an unset value from a stored 0.
     */
    var codigoUsuarioLoginSupervisionado: Int
        get() = sharedPreferences.getInt(contexto.getString(R.string.config_login_supersionado), 0)
        set(codigoUsuarioLoginSupervisionado) {
            sharedPreferences.edit().putInt(contexto.getString(R.string.config_login_supersionado), codigoUsuarioLoginSupervisionado)
                .apply()
        }

    /**
     * Stored as epoch milliseconds; an unset alarm reads back as Date(0), the epoch.
     */
    var dataHoraAlarme: Date
        get() = Date(sharedPreferences.getLong(contexto.getString(R.string.config_login_data_hora_alarme), 0))
        set(dataHoraAlarme) {
            sharedPreferences.edit().putLong(contexto.getString(R.string.config_login_data_hora_alarme), dataHoraAlarme.time).apply()
        }



    /**
     * Gson writes the Int keys as JSON strings, e.g. {1="abc"} becomes {"1":"abc"}, and the
     * TypeToken in the getter turns them back into Int keys on read. A missing key yields null.
     */
    var sessoesUsuarios: HashMap<Int, String>?
        get() {
            val sessoesUsuariosJson = sharedPreferences.getString(contexto.getString(R.string.config_sessoes_usuarios), "")
            return if (sessoesUsuariosJson == "") {
                null
            } else {
                Gson().fromJson(sessoesUsuariosJson, object : TypeToken<HashMap<Int, String>>() {}.type)
            }
        }
        set(sessoesUsuarios) {
            sharedPreferences.edit().putString(contexto.getString(R.string.config_sessoes_usuarios), Gson().toJson(sessoesUsuarios)).apply()
        }

    var hashLoginSupervisionado: String?
        get() = sharedPreferences.getString(contexto.getString(R.string.config_hash_login_supervisonado), null)
        set(hashLoginSupervisionado) {
            sharedPreferences.edit().putString(contexto.getString(R.string.config_hash_login_supervisonado), hashLoginSupervisionado).apply()
        }

    /**
     * Unlike the other settings, the key is the constant uppercased with the device's default
     * locale, and an unset value reads as 3. The getter and setter must build the key identically
     * to share the value.
     */
    var qtdMaximaLoginSimultaneo: Int
        get() = sharedPreferences.getInt(QTD_MAXIMA_LOGIN_SIMULTANEO_KEY.uppercase(Locale.getDefault()), 3)
        set(qtdMaximaLoginSimultaneo) {
            sharedPreferences.edit().putInt(
                QTD_MAXIMA_LOGIN_SIMULTANEO_KEY.uppercase(Locale.getDefault()), qtdMaximaLoginSimultaneo).apply()
        }
}
