/*
 * Runs queued work when the login alarm fires: callers pass an intent to enqueueWork, and
 * onHandleWork reads the supervised user's login code from Configuracoes and hands it to
 * Util.executarLogout, ignoring the intent itself.
 */
package br.com.norvavan.maxportal.services

import android.content.Context
import android.content.Intent

import androidx.core.app.JobIntentService

import br.com.norvavan.maxportal.utils.Configuracoes
import br.com.norvavan.maxportal.utils.Util

import timber.log.Timber

class AlarmeLoginService : JobIntentService() {

    companion object {
        const val JOB_ID = 1000

        fun enqueueWork(context: Context, intent: Intent) {
            enqueueWork(context, AlarmeLoginService::class.java, JOB_ID, intent)
        }
    }

    override fun onHandleWork(intent: Intent) {
        val configs = Configuracoes(this)
        Util.executarLogout(configs.codigoUsuarioLoginSupervisionado)
        Timber.i("Alarme disparou!!!")
    }

}
