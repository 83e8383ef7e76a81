// Stand-in for Firebase Remote Config (the cloud can't be had): XML defaults, and a fetch that reads the local
// properties file named by system property maxportal.remoteconfig / env MAXPORTAL_REMOTECONFIG (fails like offline without one).
package com.google.firebase.remoteconfig

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import org.xmlpull.v1.XmlPullParser
import java.io.File
import java.io.IOException
import java.util.Properties

class FirebaseRemoteConfig private constructor(private val contexto: Context) {
    private val padroes = HashMap<String, String>()
    private val ativos = HashMap<String, String>()
    private var configuracoes: FirebaseRemoteConfigSettings = FirebaseRemoteConfigSettings.Builder().build()

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void> {
        // The settings are stored but never read, so unlike the library, the minimum fetch
        // interval does not throttle fetches here and the fetch timeout does nothing.
        configuracoes = settings
        return Tasks.forResult(null)
    }

    /** Reads <defaultsMap><entry><key/><value/></entry>… from the XML resource. */
    fun setDefaultsAsync(resourceId: Int): Task<Void> {
        val lidos = HashMap<String, String>()
        contexto.resources.getXml(resourceId).use { xml ->
            var chave: String? = null
            var valor: String? = null
            while (xml.next() != XmlPullParser.END_DOCUMENT) {
                when {
                    xml.eventType == XmlPullParser.START_TAG && xml.name == "key" -> chave = xml.nextText().trim()
                    xml.eventType == XmlPullParser.START_TAG && xml.name == "value" -> valor = xml.nextText()
                    xml.eventType == XmlPullParser.END_TAG && xml.name == "entry" -> {
                        if (chave != null) lidos[chave] = valor ?: ""
                        chave = null
                        valor = null
                    }
                }
            }
        }
        synchronized(this) {
            padroes.clear()
            padroes.putAll(lidos)
        }
        return Tasks.forResult(null)
    }

    /** Takes the "server" values from the local file and activates them. */
    fun fetchAndActivate(): Task<Boolean> {
        val caminho = System.getProperty("maxportal.remoteconfig") ?: System.getenv("MAXPORTAL_REMOTECONFIG")
        if (caminho.isNullOrBlank()) return Tasks.forException(IOException("Remote config indisponível: nenhum arquivo configurado"))
        val valores = Properties()
        try {
            File(caminho).reader(Charsets.UTF_8).use { valores.load(it) }
        } catch (e: IOException) {
            return Tasks.forException(e)
        }
        synchronized(this) {
            ativos.clear()
            valores.stringPropertyNames().forEach { ativos[it] = valores.getProperty(it) }
        }
        // Any successful read gives true, whereas the library gives false when the fetched values
        // were already active.
        return Tasks.forResult(true)
    }

    @Synchronized
    fun getString(key: String): String = ativos[key] ?: padroes[key] ?: ""

    fun getLong(key: String): Long = getString(key).trim().toLongOrNull() ?: 0L

    companion object {
        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig =
            FirebaseApp.getInstance().componente(FirebaseRemoteConfig::class.java) { FirebaseRemoteConfig(it) }
    }
}
