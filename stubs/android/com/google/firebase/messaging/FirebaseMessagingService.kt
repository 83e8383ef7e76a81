// Stand-in for Firebase's FirebaseMessagingService (the cloud can't be had): hands the intents delivered to it (a message's data extras, a new token) to its callbacks off the main thread, as the real service does.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import java.util.concurrent.Executors

open class FirebaseMessagingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        executor.execute {
            when (intent?.action) {
                ACAO_MENSAGEM -> onMessageReceived(RemoteMessage(intent.extras?.let { e -> e.keySet().associateWith { "${e.get(it)}" } } ?: emptyMap()))
                ACAO_NOVO_TOKEN -> intent.getStringExtra("token")?.let { onNewToken(it) }
            }
            stopSelf(startId)
        }
        return START_NOT_STICKY
    }

    open fun onMessageReceived(message: RemoteMessage) {}

    open fun onNewToken(token: String) {}

    companion object {
        // One thread for all deliveries, so they are handled in the order they arrive.
        private val executor = Executors.newSingleThreadExecutor()
        const val ACAO_MENSAGEM = "com.google.android.c2dm.intent.RECEIVE"
        const val ACAO_NOVO_TOKEN = "com.google.firebase.messaging.NEW_TOKEN"
    }
}
