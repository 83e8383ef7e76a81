/*
 * Handles queued work after a device restart: callers pass an intent to enqueueWork, and
 * onHandleWork asks LoginUnificadoService to reschedule its alarm only when the intent's action is
 * boot completed.
 */
package br.com.norvavan.maxportal.services

import android.content.Context
import android.content.Intent

import androidx.core.app.JobIntentService

import timber.log.Timber

class AlarmeBootLoginService : JobIntentService() {

    companion object {
        /**
         * Job ID for this service's queue; AlarmeLoginService uses 1000.
         */
        const val JOB_ID = 2000

        /**
         * Função para poder chamar a fila do JobIntentService.
         */
        fun enqueueWork(context: Context, intent: Intent) {
            enqueueWork(context, AlarmeBootLoginService::class.java, JOB_ID, intent)
        }
    }

    override fun onHandleWork(intent: Intent) {
        Timber.i("Dispositivo reiniciado, verificar se tem que reagendar o alarme!")

        if (Intent.ACTION_BOOT_COMPLETED == intent.action) {
            LoginUnificadoService(this).reagendarAlarme()
        }
    }

}
