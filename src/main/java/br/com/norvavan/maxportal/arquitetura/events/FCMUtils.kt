/*
 * Gathers the app's notification helpers and a loader for saved user data. carregarListaUsuarios
 * picks a directory from the package name, reads each file in it, decrypts the text with Seguranca
 * and parses it into a ResultadoComunicacaoVO. Each notificar method builds a notification, makes
 * sure its channel exists through createNotificationChannel, and posts it under a fixed id.
 * Because the id is fixed, a later post with the same id replaces an earlier one instead of
 * stacking.
 */
package br.com.norvavan.maxportal.arquitetura.events

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import br.com.norvavan.maxmenu.lib.login.modelo.ResultadoComunicacaoVO
import br.com.norvavan.maxmenu.lib.login.modelo.TarefaVO
import br.com.norvavan.maxmenu.lib.maxseguranca.Seguranca
import br.com.norvavan.maxmenu.lib.util.MaxMenuLib
import br.com.norvavan.maxmenu.lib.util.UtilLib
import br.com.norvavan.maxportal.R
import br.com.norvavan.maxportal.utils.Constantes
import com.google.gson.Gson
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException

object FCMUtils {
    @Throws(Seguranca.SegurancaException::class, IOException::class)
    fun carregarListaUsuarios(appContext: Context): MutableList<ResultadoComunicacaoVO> {
        // With an empty package name the library's default directory is used; otherwise a
        // directory specific to that package.
        val diretorio: File = if (appContext.packageName.isEmpty()) {
            File(UtilLib.getDiretorioPadrao(MaxMenuLib.contexto, false))
        } else {
            File(
                UtilLib.getDiretorio(
                    MaxMenuLib.contexto,
                    false,
                    appContext.packageName
                )
            )
        }

        // listFiles returns null when the path is missing or not a directory, which is treated as
        // an empty folder and yields an empty list.
        val listaDeArquivos: Array<File> = diretorio.listFiles() ?: emptyArray()

        val listaSalva = mutableListOf<ResultadoComunicacaoVO>()

        listaDeArquivos.forEach {
            val json = BufferedReader(FileReader(it.absoluteFile))
            val conteudo = StringBuilder()
            // Lines are appended with no separator, so a file split across lines is rejoined into
            // a single string before decryption.
            json.useLines { lines -> lines.forEach { conteudo.append(it) } }
            json.close()
            // The files are stored encrypted; decryption must succeed before Gson can parse the
            // plaintext JSON.
            val usuario = Seguranca().descriptografar(conteudo.toString())
            val objetoResultado = Gson().fromJson(usuario, ResultadoComunicacaoVO::class.java)
            listaSalva.add(objetoResultado)
        }
        return listaSalva
    }

    fun notificarAtualizacao(context: Context) {
        // Posts on the default "fcm_update" channel, the same channel as notificarRemocao and
        // notificacaoGenericaAutorizacaoPreco.
        val mBuilder = NotificationCompat.Builder(context, "fcm_update")
            .setContentTitle("Atualização disponível")
            .setContentText("Novas versões estão disponíveis para download.")
            .setSmallIcon(R.drawable.favicon)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)

        // On API 26+ a notification whose channel does not exist is not shown, so the channel is
        // ensured before every notify.
        createNotificationChannel(context)

        // CHANNEL_ID is also the id of notificarRemocao and notificacaoGenericaAutorizacaoPreco, so
        // a newer one replaces whichever of them is showing.
        with(NotificationManagerCompat.from(context)) {
            notify(Constantes.CHANNEL_ID, mBuilder.build())
        }
    }

    fun notificarLogout(context: Context) {
        // Uses its own "logout_channel" and a separate id, so it does not replace update
        // notifications.
        val mBuilder = NotificationCompat.Builder(context, "logout_channel")
            .setContentTitle("Logout")
            .setContentText("Usuário foi deslogado")
            .setStyle(NotificationCompat.BigTextStyle().bigText("Alguns motivos: Tempo expirou; Solicitação recebida do servidor; Credenciais alteraram"))
            .setSmallIcon(R.drawable.favicon)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)

        createNotificationChannel(context, "logout_channel")

        with(NotificationManagerCompat.from(context)) {
            notify(Constantes.LOGIN_CHANNEL_ID, mBuilder.build())
        }
    }

    fun notificarComando(context: Context) {
        // Shares "comando_channel" with notificarAtualizacaoTokenFCM.
        val mBuilder = NotificationCompat.Builder(context, "comando_channel")
            .setContentTitle("Comandos")
            .setContentText("Executando comandos recebidos via FCM")
            .setSmallIcon(R.drawable.favicon)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)

        createNotificationChannel(context, "comando_channel")

        with(NotificationManagerCompat.from(context)) {
            notify(Constantes.FCM_CHANNEL_ID, mBuilder.build())
        }
    }

    fun notificarAtualizacaoTokenFCM(context: Context) {
        val mBuilder = NotificationCompat.Builder(context, "comando_channel")
            .setContentTitle("Token FCM")
            .setContentText("TokenFCM atualizado.\nEnviando para o servidor.")
            .setSmallIcon(R.drawable.favicon)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)

        createNotificationChannel(context, "comando_channel")

        // Same id as notificarComando: this replaces that notification rather than adding a
        // second one.
        with(NotificationManagerCompat.from(context)) {
            notify(Constantes.FCM_CHANNEL_ID, mBuilder.build())
        }
    }

    fun notificarLoginSilencioso(context: Context) {
        // Has its own channel "login_channel" and id LOGIN_AUTOMATICO_CHANNEL_ID.
        val mBuilder = NotificationCompat.Builder(context, "login_channel")
            .setContentTitle("Login silencioso")
            .setContentText("Executando a AtualizacaoWorker")
            .setSmallIcon(R.drawable.favicon)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)

        createNotificationChannel(context, "login_channel")

        with(NotificationManagerCompat.from(context)) {
            notify(Constantes.LOGIN_AUTOMATICO_CHANNEL_ID, mBuilder.build())
        }
    }

    fun notificarRemocao(context: Context) {
        // Same channel and id as notificarAtualizacao, so a removal notice overwrites a pending
        // update notice.
        val builder = NotificationCompat.Builder(context, "fcm_update")
            .setContentTitle("Remoção de versão")
            .setContentText("Uma rotina foi removida pelo administrador.")
            .setSmallIcon(R.drawable.favicon)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)

        createNotificationChannel(context)

        with(NotificationManagerCompat.from(context)) {
            notify(Constantes.CHANNEL_ID, builder.build())
        }
    }

    fun notificacaoGenericaAutorizacaoPreco(context: Context, tarefa: TarefaVO) {
        // Unlike the other builders, this one may attach a tap action that opens the package named
        // in tarefa.
        val builder = NotificationCompat.Builder(context, "fcm_update").apply {
            setContentTitle("Autorização de pedido.")
            setContentText("Existem novos pedidos aguardando autorização.")
            setSmallIcon(R.drawable.maxgestao_icone)
            setAutoCancel(true)
            priority = NotificationCompat.PRIORITY_HIGH
            var launchIntent: Intent? = null
            // Called inside apply, but it is still guaranteed to run before the notification is
            // posted below.
            createNotificationChannel(context)
            // launchIntent stays null when tarefa has no packageName or that package has no launch
            // activity; the notification then opens nothing.
            tarefa.packageName?.let {
                launchIntent = context.packageManager.getLaunchIntentForPackage(it)
            }
            // The launched activity receives the boolean extra "autorizacao" set to true.
            launchIntent?.putExtra("autorizacao", true)
            if (launchIntent != null) setContentIntent(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent.getActivity(
                        context,
                        0,
                        launchIntent,
                        PendingIntent.FLAG_IMMUTABLE
                    )
                } else {
                    PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT)
                }
            )
        }

        with(NotificationManagerCompat.from(context)) {
            notify(Constantes.CHANNEL_ID, builder.build())
        }
    }

    /**
     * Every channel gets the same name and description and only the id differs; calling this again
     * for an existing id does not reset a user-changed importance.
     */
    private fun createNotificationChannel(
        context: Context,
        notificationChanelId: String = "fcm_update"
    ) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "maxSoluções"
            val descriptionText = "maxSoluções - Updates"
            // On API 26+ the channel importance, not the builders' PRIORITY_HIGH or
            // PRIORITY_DEFAULT, decides how intrusive the notification is; the builder priority
            // matters only below API 26.
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(notificationChanelId, name, importance).apply {
                description = descriptionText
            }
            // Register the channel with the system
            val notificationManager: NotificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }
}
