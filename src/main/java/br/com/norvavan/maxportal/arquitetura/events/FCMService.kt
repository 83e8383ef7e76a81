/*
 * Handles incoming Firebase Cloud Messaging traffic for the app. onMessageReceived keeps only
 * data-only messages, turns their key/value map into JSON, parses it into an ObjetoNotificacao and
 * hands it to executarComando. executarComando acts on the message's tipo: a logout for this
 * device, a data refresh, or queued background work in NotificacaoWorker. onNewToken sends each
 * refreshed registration token to the server through Util.
 */
package br.com.norvavan.maxportal.arquitetura.events

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import br.com.norvavan.maxportal.modelos.MensagemFCM
import br.com.norvavan.maxportal.modelos.ObjetoNotificacao
import br.com.norvavan.maxportal.utils.Configuracoes
import br.com.norvavan.maxportal.utils.Util
import br.com.norvavan.maxportal.worker.NotificacaoWorker
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import timber.log.Timber

class FCMService : FirebaseMessagingService() {

    /**
     * Dispatches on msg.tipo; a tipo that matches none of the three constants is silently ignored.
     */
    fun executarComando(msg: ObjetoNotificacao) {
        when (msg.tipo) {
            // Logout solicitado para este dispositivo
            ObjetoNotificacao.TIPO_LOGOUT -> {
                try {
                    val mensagemFCM = Gson().fromJson(msg.data, MensagemFCM::class.java)
                    // The logout runs only when the payload's idDevice equals the id stored in
                    // Configuracoes for this device, so a logout aimed at another device is
                    // dropped; a null codigoUsuario also skips it.
                    if (mensagemFCM != null && mensagemFCM.idDevice == Configuracoes(applicationContext).idDevice) {
                        mensagemFCM.codigoUsuario?.let { Util.executarLogout(it) }
                    }
                } catch (e: Exception) {
                    // Malformed JSON in msg.data ends up here and is only logged, so a bad logout
                    // message never crashes the service.
                    Timber.e(e, "Erro ao executar o Logout via mensagem FCM")
                }
            }
            ObjetoNotificacao.TIPO_ATUALIZACAO -> {
                Util.atualizarDados(applicationContext)
            }

            ObjetoNotificacao.TIPO_GENERICA -> {
                val constraints =
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

                // Needs a connected network; on retry, linear backoff waits 10000 ms times the
                // attempt count (10 s, 20 s, 30 s…).
                val myWork = OneTimeWorkRequest.Builder(NotificacaoWorker::class.java)
                    .addTag("notificacao")
                    .setBackoffCriteria(
                        BackoffPolicy.LINEAR,
                        10000L,
                        TimeUnit.MILLISECONDS
                    )
                    .setConstraints(constraints)
                    .build()
                // Cancelling every job tagged "notificacao" first means a burst of generic
                // messages leaves only the newest request pending.
                WorkManager.getInstance().cancelAllWorkByTag("notificacao")
                WorkManager.getInstance()
                    .enqueue(myWork)
            }
        }
    }

    override fun onMessageReceived(mensagem: RemoteMessage) {
        super.onMessageReceived(mensagem)
        val data = mensagem.data
        // Messages that carry a notification payload are left to the system and not executed as
        // commands here.
        if (mensagem.notification == null) {
            try {
                // The FCM data map has string keys and values, so nested objects in
                // ObjetoNotificacao arrive as JSON strings (msg.data is parsed again in the logout
                // branch).
                val obj = JSONObject(data)
                val elemento: JsonElement = JsonParser().parse(obj.toString())
                val msg: ObjetoNotificacao? =
                    Gson().fromJson(elemento, ObjetoNotificacao::class.java)
                if (msg != null) {
                    this.executarComando(msg)
                }
            } catch (e: Exception) {
                Timber.e(e)
            }
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Util.atualizarTokenFCMServidor(token)
    }
}
