/*
 * Posts the stored acceptance data as JSON. Each broadcast first checks connectivity and
 * preferences, then sends on a worker thread. A 2xx reply marks the data sent and unregisters the
 * receiver, so later broadcasts stop.
 */
package br.com.velvador.maxlgpd.lib.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import br.com.velvador.maxlgpd.lib.data.Preferences
import br.com.velvador.maxlgpd.lib.util.UtilApp
import java.net.HttpURLConnection
import java.net.URL

/**
 * Envia os dados do aceite dos termos; o endereço vem de maxlgpd.envio.url / MAXLGPD_ENVIO_URL.
 */
class EnvioDadosReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        val endereco = System.getProperty("maxlgpd.envio.url") ?: System.getenv("MAXLGPD_ENVIO_URL") ?: return
        val preferences = Preferences(context)
        // The broadcast is ignored when there is no network, before acceptance, or after a
        // successful send. In each of these cases the receiver stays registered for the next one.
        if (!UtilApp.isConectadoInternet(context) || !preferences.getTermosAceitos() || preferences.getDadosEnviados()) return
        val login = preferences.getDadosLogin() ?: return
        // goAsync keeps the broadcast alive while the thread works, and finish in the finally
        // block releases it on success or failure.
        val pendente = goAsync()
        Thread {
            try {
                val conexao = URL(endereco).openConnection() as HttpURLConnection
                conexao.requestMethod = "POST"
                conexao.doOutput = true
                conexao.setRequestProperty("Content-Type", "application/json")
                conexao.outputStream.use { it.write(login.toStringJson().toByteArray(Charsets.UTF_8)) }
                // Any other status leaves the sent flag false, so the next broadcast tries again.
                if (conexao.responseCode in 200..299) {
                    preferences.setDadosEnviados(true)
                    UtilApp.unregisterReceiverLib(context)
                }
                conexao.disconnect()
            } catch (e: Exception) {
                Log.e("EnvioDadosReceiver", e.message ?: e.toString())
            } finally {
                pendente?.finish()
            }
        }.start()
    }
}
