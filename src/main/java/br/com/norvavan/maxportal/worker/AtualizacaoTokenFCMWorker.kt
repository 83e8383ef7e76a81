/*
 * Stores the FCM token from the worker's input data and sends it to the server for each saved user
 * session, reporting success, retry or failure to WorkManager. Without a logged-in user it
 * succeeds doing nothing; a missing token, any failed update or an exception all go through
 * checkRetry.
 */
package br.com.norvavan.maxportal.worker

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import br.com.norvavan.maxportal.services.FirebaseService
import br.com.norvavan.maxportal.services.LoginUnificadoService
import br.com.norvavan.maxportal.utils.Configuracoes
import timber.log.Timber

/**
 * Worker responsável por atualizar o token do Firebase do dispositivo
 */
class AtualizacaoTokenFCMWorker(
    private val appContext: Context,
    workerParams: WorkerParameters): Worker(appContext, workerParams)
{
    override fun doWork(): Result {
        return try {
            // Sair se não tem um usuário logado
            if (!LoginUnificadoService(appContext).temUsuarioLogado()) return Result.success()
            val config = Configuracoes(appContext)
            inputData.getString("TOKEN_FCM")?.let { token ->
                config.tokenFCM = token
                val firebaseService = FirebaseService()
                var sucessoAtualizacao = true
                // Atualizar no servidor para todas as sessões do usuário
                config.sessoesUsuarios?.forEach { idSessao ->
                    config.idFirebase?.let {
                        // The update call comes before && so every session is still attempted
                        // after an earlier failure, while one false keeps sucessoAtualizacao
                        // false.
                        sucessoAtualizacao = firebaseService.atualizarTokenFCMServidor(idSessao.key, token, it) && sucessoAtualizacao
                    }
                }
                if (!sucessoAtualizacao) checkRetry() else Result.success()
            } ?: run {
                checkRetry()
            }
        } catch (e: Exception) {
            Timber.e("Erro ao processar a atualização do tokenFCM")
            checkRetry()
        }
    }


    private fun checkRetry(): Result {
        // runAttemptCount counts from 0, so runs 0 to 2 ask for a retry and the fourth run fails.
        return if (runAttemptCount < 3) {
            Result.retry()
        } else {
            Result.failure()
        }
    }
}
