/*
 * Background job that, for each saved user session except the supervised one, logs in again
 * without a screen and acts on the server reply. On a normal reply it records every returned
 * routine version through the update DAO, broadcasts routine-list changes, and raises an update
 * notification when a server version differs from the local one. A forbidden reply, or one that
 * asks for user interaction, logs that user out. Flags set across sessions decide the outcome
 * after the loop: any forced logout schedules one app restart, and any network error makes the job
 * retry while fewer than three attempts have run.
 */
package br.com.norvavan.maxportal.worker

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper

import androidx.work.Worker
import androidx.work.WorkerParameters

import br.com.norvavan.maxmenu.lib.login.modelo.ApiResponse
import br.com.norvavan.maxmenu.lib.login.modelo.ResultadoComunicacaoVO
import br.com.norvavan.maxmenu.lib.util.MaxMenuLib
import br.com.norvavan.maxportal.arquitetura.App
import br.com.norvavan.maxportal.arquitetura.events.FCMUtils
import br.com.norvavan.maxportal.data.AppDatabase
import br.com.norvavan.maxportal.data.entity.AtualizacaoEntity
import br.com.norvavan.maxportal.modelos.LogarVO
import br.com.norvavan.maxportal.services.LoginUnificadoService
import br.com.norvavan.maxportal.utils.Configuracoes
import br.com.norvavan.maxportal.utils.DateUtils

import com.google.gson.Gson

import timber.log.Timber

class AtualizacaoWorker(
    val appContext: Context,
    workerParams: WorkerParameters
) : Worker(appContext, workerParams) {

    override fun doWork(): Result {
        // getInstance can yield null; every DAO use below goes through a safe call, so without a
        // database the versions are simply not recorded while logins, broadcasts and notifications
        // still run.
        val bancoDados: AppDatabase? = AppDatabase.getInstance(appContext)
        val mAtualizacaoDao = bancoDados?.AtualizacaoDao()
        // These flags are shared by every session in the loop. notificaAtualizacao is reset once
        // its session has notified, so a later session without changes does not notify again.
        var retornoOk = true
        var notificaAtualizacao = false
        // Set by any session that is forced out; the restart is scheduled once, after the loop,
        // however many sessions set it.
        var reiniciaApp = false
        try {
            val loginUnificadoService = LoginUnificadoService(appContext)
            val configuracoes = Configuracoes(appContext)
            // Keys are user codes, values are what the service turns into a stored communication
            // result; a null map skips the loop and the job reports success.
            configuracoes.sessoesUsuarios?.forEach {
                val usuarioSupervisionado =
                    configuracoes.codigoUsuarioLoginSupervisionado == it.key
                // a sessão do usuário supervisionado não é consultada
                val resultado = if (usuarioSupervisionado) null else
                    loginUnificadoService.obterResultaComunicacaoLoginEspecifico(it.value)
                // A session with no stored result is skipped just like the supervised one.
                if (!usuarioSupervisionado && resultado != null) {
                    val usuarioLogin = loginUnificadoService.montarUsuarioLogin()
                    if (usuarioLogin != null) {
                        usuarioLogin.login = resultado.data.usuario.login.toString()
                        usuarioLogin.password = resultado.data.usuario.senha.toString()
                        MaxMenuLib.logarSemTela(usuarioLogin, true, { apiResponse ->
                            when (apiResponse) {
                                is ApiResponse.Ok -> {
                                    // The reply is serialized back to JSON so the same payload can
                                    // be read twice, once as ResultadoComunicacaoVO and once as
                                    // LogarVO for the routine version list.
                                    Gson().toJson(apiResponse.result).let { jsonApiResponse ->
                                        val resultadoAtualizacao = Gson().fromJson(
                                            jsonApiResponse,
                                            ResultadoComunicacaoVO::class.java
                                        )
                                        // When the server asks for user interaction the session is
                                        // dropped and no versions are recorded for it.
                                        if (resultadoAtualizacao.data.identificadorUnico?.solicitaIteracaoUsuario == true) {
                                            loginUnificadoService.deslogarUsuario(it.key)
                                            FCMUtils.notificarLogout(appContext)
                                            reiniciaApp = true
                                        } else {
                                            Gson().fromJson(
                                                jsonApiResponse,
                                                LogarVO::class.java
                                            ).data.rotinaVersao.forEach { rotinaVersao ->
                                                val dataLimite =
                                                    DateUtils.parseDate(rotinaVersao.dataLimiteAtualizacao)
                                                // One entity per returned routine: login, version,
                                                // parsed deadline and routine code.
                                                mAtualizacaoDao?.run {
                                                    this.addAtualizacaoLogin(
                                                        AtualizacaoEntity(
                                                            usuarioLogin.login, rotinaVersao.versao,
                                                            dataLimite,
                                                            rotinaVersao.codigoRotina
                                                        )
                                                    )
                                                }
                                                // The local version comes from the stored result;
                                                // for example local 1.2 against server 1.3 flags a
                                                // notification, and a routine missing locally gives
                                                // null, which also differs from a non-null server
                                                // version.
                                                if (resultado.rotinaDisponivel(rotinaVersao.packageName)?.versao != rotinaVersao.versao) {
                                                    notificaAtualizacao = true
                                                }
                                            }
                                            val intent = Intent("br.com.norvavan.maxportal.UPDATEROTINAS")
                                            // Requires the app-wide current result to be set; the
                                            // double bang throws NullPointerException otherwise.
                                            App.resultadoComunicacaoAtual!!
                                                .run {
                                                    // Only the session of the user currently shown (same
                                                    // email) updates the app-wide result and triggers
                                                    // broadcasts.
                                                    if (this.data.usuario.email == resultadoAtualizacao.data.usuario.email) {
                                                        // Example: 5 routines held and 4 returned means one
                                                        // was removed, so a removal notice is shown as well;
                                                        // 4 held and 5 returned only broadcasts; equal
                                                        // counts broadcast nothing.
                                                        if (this.data.rotinaVersao.size > resultadoAtualizacao.data.rotinaVersao.size) {
                                                            intent.putExtra("TipoAtualizacao", "atualizacao")
                                                            appContext.sendBroadcast(intent)
                                                            FCMUtils.notificarRemocao(appContext)
                                                        } else if (this.data.rotinaVersao.size < resultadoAtualizacao.data.rotinaVersao.size) {
                                                            intent.putExtra("TipoAtualizacao", "atualizacao")
                                                            appContext.sendBroadcast(intent)
                                                        }
                                                        App.atualizarResultadoComunicaoAtual(
                                                            resultadoAtualizacao,
                                                            resultadoAtualizacao.data.usuario.email
                                                        )
                                                    }

                                                }

                                            // At most one update notification per session; the
                                            // reset keeps a later unchanged session from notifying
                                            // again.
                                            if (notificaAtualizacao) {
                                                FCMUtils.notificarAtualizacao(appContext)
                                                notificaAtualizacao = false
                                            }
                                            Timber.d("Update de Versões/Rotinas Atualizadas")
                                        }
                                    }
                                }
                                is ApiResponse.Forbidden -> {
                                    // Same handling as the interaction-required case: logout,
                                    // notice and a pending restart.
                                    loginUnificadoService.deslogarUsuario(it.key)
                                    FCMUtils.notificarLogout(appContext)
                                    reiniciaApp = true
                                }
                                is ApiResponse.ForbiddenSupervisonado -> {
                                }
                                is ApiResponse.BadRequest -> {
                                    // No logout here; receivers of this broadcast get the logout
                                    // type and the user code to act on.
                                    val intent = Intent("br.com.norvavan.maxportal.UPDATEROTINAS")
                                    intent.putExtra("TipoAtualizacao", "logout")
                                    intent.putExtra("CODIGO_USUARIO", it.key)
                                    appContext.sendBroadcast(intent)
                                    Timber.e("Bad Request worker")
                                }
                                is ApiResponse.NetworkOrRequestError -> {
                                    // Only this reply type turns the final result into retry or
                                    // failure.
                                    retornoOk = false
                                }
                            }
                        })

                    }
                }
            }
            if (reiniciaApp){
                // Worker runs off the main thread, so the restart is posted to the main looper
                // with a 100 ms delay.
                Handler(Looper.getMainLooper()).postDelayed({
                    loginUnificadoService.reiniciarAplicativo()
                }, 100)
            }
            return if (retornoOk) {
                Timber.e("Sucesso worker")
                Result.success()
            } else {
                checkRetry()
            }
        } catch (e: Exception) {
            // Any exception in the loop follows the same retry limit as a network error.
            Timber.e("Exception ${e.message}")
            return checkRetry()
        }
    }

    private fun checkRetry(): Result {
        // runAttemptCount starts at 0, so attempts 0, 1 and 2 retry and the fourth run, with count
        // 3, fails for good.
        return if (runAttemptCount < 3) {
            Result.retry()
        } else {
            Result.failure()
        }
    }

}
