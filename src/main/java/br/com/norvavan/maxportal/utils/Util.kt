package br.com.norvavan.maxportal.utils

import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import br.com.norvavan.maxmenu.lib.login.modelo.ContinuarComoVO
import br.com.norvavan.maxmenu.lib.login.modelo.ResultadoComunicacaoVO
import br.com.norvavan.maxmenu.lib.maxseguranca.Seguranca
import br.com.norvavan.maxmenu.lib.util.MaxMenuLib
import br.com.norvavan.maxmenu.lib.util.UtilLib
import br.com.norvavan.maxportal.R
import br.com.norvavan.maxportal.arquitetura.App
import br.com.norvavan.maxportal.services.LoginUnificadoService
import br.com.norvavan.maxportal.worker.AtualizacaoTokenFCMWorker
import br.com.norvavan.maxportal.worker.AtualizacaoWorker
import br.com.norvavan.maxportal.worker.LogoutWorker
import com.bumptech.glide.Priority
import com.bumptech.glide.request.RequestOptions
import java.util.concurrent.TimeUnit

class Util {
  companion object {
    const val MAXSOLUCOES_PREFERENCE_TAG = "MAXSOLUCOES_PREFERENCES"
    const val USUARIO_LOGADO_MAXSOLUCOES = "USUARIO_LOGADO_MAXSOLUCOES"

    const val CONTROLADOR_PRODUTOS_TAG = "CONTROLADOR_PRODUTOS"

    const val SOLICITANTE_TAG = "CALLING_PACKAGE"
    const val SHORTCUT_TAG = "SHORTCUT"

    fun atualizarDados(contexto: Context) {
      val constraints = Constraints.Builder()
          .setRequiredNetworkType(NetworkType.CONNECTED)
          .build()

      // Waits for a network, then retries linearly: 10 s, 20 s, 30 s, and so on.
      val atualizacaoRequest = OneTimeWorkRequestBuilder<AtualizacaoWorker>()
          .addTag("atualizacao")
          .setBackoffCriteria(
              BackoffPolicy.LINEAR,
              10000L,
              TimeUnit.MILLISECONDS)
          .setConstraints(constraints)
          .build()

      // Cancelling by tag first keeps at most one update queued.
      WorkManager.getInstance(contexto)
          .cancelAllWorkByTag("atualizacao")

      WorkManager.getInstance(contexto)
          .enqueue(atualizacaoRequest)
    }

    fun atualizarTokenFCMServidor(token: String) {
      val constraints = Constraints.Builder()
          .setRequiredNetworkType(NetworkType.CONNECTED)
          .build()

      val request = OneTimeWorkRequestBuilder<AtualizacaoTokenFCMWorker>()
          .addTag("tokenFCM")
          .setBackoffCriteria(
              BackoffPolicy.LINEAR,
              10000L,
              TimeUnit.MILLISECONDS)
          .setInputData(workDataOf(
              Pair("TOKEN_FCM", token)
          ))
          .setConstraints(constraints)
          .build()

      // The context-free getInstance() needs WorkManager to be initialized already.
      WorkManager.getInstance()
          .cancelAllWorkByTag("tokenFCM")

      WorkManager.getInstance()
          .enqueue(request)
    }

    @JvmStatic
    fun abrirApp(
        activity: AppCompatActivity,
        packageName: String,
        resultado: ResultadoComunicacaoVO?,
        acao: String? = "",
        reiniciarApp: Boolean = false) {
      // Without a result, nothing is saved, marked or launched, and only the toast appears.
      if (resultado == null) {
        Toast.makeText(activity, "Sem resultado de comunicação!", Toast.LENGTH_LONG).show()
        return
      }

      // Key, IV and auth content are written even when the package has no launch intent.
      val chave = Seguranca.getCHAVE()
      val iv = Seguranca.getVetorInicializacao()
      CryptoFileUtils.salvarChaves(activity, chave, iv)

      val auth = Seguranca.getContentFile()
      CryptoFileUtils.salvarArquivoAuth(activity, auth)

      val novoIntent = activity.packageManager.getLaunchIntentForPackage(packageName)

      novoIntent?.let {
        novoIntent.putExtra("RESULTADO", resultado)
        novoIntent.putExtra("CALLER_ID", "br.com.norvavan.maxportal")

        // Null or empty leaves the launcher's default action in place.
        if (acao != null && acao.isNotEmpty()) {
          novoIntent.action = acao
        }

        // A restart clears the target's existing task. Otherwise, API 21 and above open it as a
        // separate document in recents.
        novoIntent.flags = if (reiniciarApp) Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
              Intent.FLAG_ACTIVITY_NEW_DOCUMENT
            } else {
              Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY
            }
      }

      // Marked before the launch and regardless of whether a launch intent was found.
      marcarProdutoComoPreviamenteInicializado(activity.applicationContext, packageName)

      activity.startActivity(novoIntent)
      activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    fun limparDadosUsuarioAtual(contexto: Context){
      // Does nothing if any link from the current result to the user code is null.
      App.resultadoComunicacaoAtual
          ?.data
          ?.usuario
          ?.codigo
          ?.run {
            limparDadoUsuario(contexto, this.toInt())
          }
    }

    fun executarLogout(codigoUsuario: Int){
      // No tag, no cancel and no network constraint, so each call queues its own logout.
      val logoutRequest = OneTimeWorkRequestBuilder<LogoutWorker>()
          .setInputData(workDataOf(
              Pair("CODIGO_USUARIO", codigoUsuario)
          ))
          .setBackoffCriteria(BackoffPolicy.LINEAR, 10000L, TimeUnit.MINUTES)
          .build()

      WorkManager.getInstance()
          .enqueue(logoutRequest)
    }

    fun limparDadoUsuario(contexto: Context, codigoUsuario: Int) {
      val service = LoginUnificadoService(contexto)
      // The logout is issued before the restart.
      service.deslogarUsuario(codigoUsuario)
      service.reiniciarAplicativo()
    }

    fun limparDadosCompleto(contexto: Context) {
      val service = LoginUnificadoService(contexto)
      val configuracoes = Configuracoes(contexto)
      val sessoesUsuarios = configuracoes.getSessoesUsuarios()
      // Map keys are user codes. Every session is logged out, the stored sessions are cleared, and
      // only then does the app restart.
      sessoesUsuarios?.forEach { (codigoUsuario, _) ->
        service.deslogarUsuario(codigoUsuario.toInt())
      }
      configuracoes.setSessoesUsuarios(null)
      service.reiniciarAplicativo()
    }

    @JvmStatic
    fun obterContinuarComo(contexto: Context) : ContinuarComoVO? {
      val libLogin = MaxMenuLib
      libLogin.inicializar(contexto)

      val resultado = libLogin.getResultadoLoginMaxPortal()

      // Needs both the stored logged-in flag and a portal login result. The account list is left
      // empty.
      if(UtilLib.getPrefLogado(contexto) && resultado != null)
        return ContinuarComoVO(resultado, listOf())

      return null
    }

    @JvmStatic
    fun getRequestPadrao(): RequestOptions {
      // One placeholder covers loading, failed loads and null models.
      return RequestOptions()
          .centerInside()
          .placeholder(R.drawable.default_placeholder)
          .error(R.drawable.default_placeholder)
          .fallback(R.drawable.default_placeholder)
          .priority(Priority.HIGH)
    }
  }
}
