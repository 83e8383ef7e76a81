/*
 * For each saved session with a stored communication result, fetches the user's pending tasks from
 * the server and handles two task types. An order-authorization task is reported as resolved to
 * the server and shown as a notification; a logout task is reported as resolved and, once the
 * server accepts, a LogoutWorker for that user is queued after all other work is cancelled. Other
 * task types are ignored, and fetch failures are only logged.
 */
package br.com.norvavan.maxportal.worker

import android.content.Context
import android.util.Log

import androidx.work.BackoffPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf

import br.com.norvavan.maxmenu.lib.login.modelo.ContinuarComoVO
import br.com.norvavan.maxmenu.lib.login.modelo.TarefaVO
import br.com.norvavan.maxmenu.lib.login.modelo.UsuarioVO
import br.com.norvavan.maxmenu.lib.util.MaxMenuLib
import br.com.norvavan.maxportal.arquitetura.events.FCMUtils
import br.com.norvavan.maxportal.services.LoginUnificadoService
import br.com.norvavan.maxportal.utils.Configuracoes
import br.com.norvavan.maxportal.utils.Constantes

import java.util.concurrent.TimeUnit

import timber.log.Timber

class NotificacaoWorker(
    private val context: Context,
    workerParams: WorkerParameters
) : Worker(context, workerParams) {

    override fun doWork(): Result {
        val loginUnificadoService = LoginUnificadoService(context)
        val configuracoes = Configuracoes(context)
        configuracoes.sessoesUsuarios?.forEach {
            val resultadoComunicacao =
                loginUnificadoService.obterResultaComunicacaoLoginEspecifico(it.value)
            if (resultadoComunicacao != null) {
                val continuarComoVO =
                    ContinuarComoVO(resultadoComunicacao, listOf())
                MaxMenuLib.efetuarBuscaTarefasDoServer(context, continuarComoVO, { tarefas ->
                    if (tarefas != null) {
                        tarefas.forEach { tarefa ->
                            when (tarefa.tipoDeOperacao) {
                                // Both branches need the session's access token; the double bang
                                // throws if it is null.
                                Constantes.NOTIFICACAO_AUTORIZACAO_PEDIDO -> notificacaoAutorizacaoPedido(
                                    tarefa,
                                    continuarComoVO.resultadoComunicacaoVO.data.access_token!!
                                )
                                // The session key is passed so the logout, if confirmed, targets
                                // this session's user.
                                Constantes.NOTIFICACAO_AUTORIZACAO_PEDIDO_LOGOUT -> notificarResolucao(
                                    tarefa,
                                    continuarComoVO.resultadoComunicacaoVO.data.access_token!!,
                                    it.key
                                )
                            }
                        }
                    }
                },
                    {
                        Timber.e("Não foi possível buscar as tarefas do usuário ${it.key}")
                    })
            }
        }
        // Returned regardless of tasks found or fetch failures.
        return Result.success()
    }


    fun deslogarUsuario(codigoUsuario: Int) {
        // Linear backoff with 10 000 ms: a retrying LogoutWorker waits about 10 s, then 20 s, then
        // 30 s.
        val request = OneTimeWorkRequest.Builder(LogoutWorker::class.java)
            .setInputData(workDataOf("CODIGO_USUARIO" to codigoUsuario))
            .setBackoffCriteria(
                BackoffPolicy.LINEAR,
                10000L,
                TimeUnit.MILLISECONDS
            )
            .build()

        // Cancelling before enqueueing matters: done the other way round the new logout request
        // would be cancelled too.
        WorkManager.getInstance().cancelAllWork()
        WorkManager.getInstance().enqueue(request)
    }

    private fun notificacaoAutorizacaoPedido(tarefa: TarefaVO, token: String) {
        notificarResolucao(tarefa, token)
        dispararNotificacaoAutorizacao(tarefa)
    }

    /**
     * The default 0 is only used for authorization tasks, whose success path never reads the user
     * code.
     */
    private fun notificarResolucao(tarefa: TarefaVO, accessToken: String, codigoUsuario: Int = 0) {
        MaxMenuLib.notificarResolucaoDaTarefaParaOServer(
            accessToken,
            tarefa.codigo,
            tarefa.parametros,
            tarefa.dataDeCadastro!!,
            UsuarioVO(),
            {
                // Runs on server success only, so a logout task whose resolution fails never logs
                // the user out.
                if (tarefa.tipoDeOperacao == Constantes.NOTIFICACAO_AUTORIZACAO_PEDIDO_LOGOUT) {
                    deslogarUsuario(codigoUsuario)
                }
            },
            {
                Log.e("Erro", "notificar resolucao tarefa")
            })
    }

    private fun dispararNotificacaoAutorizacao(tarefa: TarefaVO) {
        FCMUtils.notificacaoGenericaAutorizacaoPreco(context, tarefa)
    }
}
