/*
 * Background job that logs out the user given by the CODIGO_USUARIO input, posts a logout notice
 * and restarts the app 100 ms later on the main thread; a missing code or any exception asks
 * WorkManager to retry.
 */
package br.com.norvavan.maxportal.worker

import android.content.Context
import android.os.Handler
import android.os.Looper

import androidx.work.Worker
import androidx.work.WorkerParameters

import br.com.norvavan.maxportal.arquitetura.events.FCMUtils
import br.com.norvavan.maxportal.services.LoginUnificadoService

class LogoutWorker(
    private val appContext: Context,
    workerParams: WorkerParameters
) : Worker(appContext, workerParams) {

    override fun doWork(): Result {
        return try {
            val codigoUsuario = inputData.getInt("CODIGO_USUARIO", 0)
            // 0 is the getInt default, so it stands for a missing code; the retry then waits per
            // the request's backoff.
            if (codigoUsuario == 0) {
                return Result.retry()
            }
            val loginUnificadoService = LoginUnificadoService(appContext)
            loginUnificadoService.deslogarUsuario(codigoUsuario)
            FCMUtils.notificarLogout(appContext)
            Handler(Looper.getMainLooper()).postDelayed({
                loginUnificadoService.reiniciarAplicativo()
            }, 100)
            Result.success()
        } catch (e: Exception) {
            Result.retry()
        }
    }
}
