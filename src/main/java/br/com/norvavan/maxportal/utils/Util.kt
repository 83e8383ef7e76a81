package br.com.norvavan.maxportal.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.preference.PreferenceManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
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
import br.com.norvavan.maxportal.modelos.ControladorDeProdutoVO
import br.com.norvavan.maxportal.services.LoginUnificadoService
import br.com.norvavan.maxportal.worker.AtualizacaoTokenFCMWorker
import br.com.norvavan.maxportal.worker.AtualizacaoWorker
import br.com.norvavan.maxportal.worker.LogoutWorker
import com.bumptech.glide.Priority
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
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
      activity.applicationContext.marcarProdutoComoPreviamenteInicializado(packageName)

      if (novoIntent != null) activity.startActivity(novoIntent)
      activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    fun limparDadosUsuarioAtual(contexto: Context){
      // Does nothing if any link from the current result to the user code is null.
      App.resultadoComunicacaoAtual
          ?.data
          ?.usuario
          ?.codigo
          ?.run {
            limparDadoUsuario(contexto, this)
          }
    }

    fun executarLogout(codigoUsuario: Int){
      // No tag, no cancel and no network constraint, so each call queues its own logout.
      val logoutRequest = OneTimeWorkRequestBuilder<LogoutWorker>()
          .setInputData(workDataOf(
              Pair("CODIGO_USUARIO", codigoUsuario)
          ))
          .setBackoffCriteria(BackoffPolicy.LINEAR, 10000L, TimeUnit.MILLISECONDS)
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
      val sessoesUsuarios = configuracoes.sessoesUsuarios
      // Map keys are user codes. Every session is logged out, the stored sessions are cleared, and
      // only then does the app restart.
      sessoesUsuarios?.forEach { (codigoUsuario, _) ->
        service.deslogarUsuario(codigoUsuario)
      }
      configuracoes.sessoesUsuarios = null
      service.reiniciarAplicativo()
    }

    @JvmStatic
    fun obterContinuarComo(contexto: Context) : ContinuarComoVO? {
      MaxMenuLib.inicializar(contexto)

      val resultado = MaxMenuLib.getResultadoLoginMaxPortal()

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

/**
 * Limpar dados da preferencia compartilhada do app e da preferencia padrão do android
 */
fun Context.limparDadosPreferenciasMaxSolucoes() {
    // Clears every key in both the app file and the default preferences, not only keys written by
    // these helpers.
    val sharedPreference = getSharedPreferences("MAXSOLUCOES_PREFERENCES", Context.MODE_PRIVATE)
    sharedPreference.edit().clear().apply()
    val sharedPreferenceDefault = PreferenceManager.getDefaultSharedPreferences(this)
    sharedPreferenceDefault.edit().clear().apply()
}

/**
 * Marcar produto como inicializado
 *
 * @param nome chave do produto
 */
fun Context.marcarProdutoComoPreviamenteInicializado(nome: String) {
    // Read-modify-write keeps the flags already saved for other products. With nothing stored, it
    // starts from a new ControladorDeProdutoVO.
    val produtosInicializar = getSharedPreferences("MAXSOLUCOES_PREFERENCES", Context.MODE_PRIVATE)
        .getString("CONTROLADOR_PRODUTOS", null)
        ?.let { Gson().fromJson(it, ControladorDeProdutoVO::class.java) }
        ?: ControladorDeProdutoVO()
    produtosInicializar.produtoInicializado[nome] = true
    // Saved with apply, so the disk write is asynchronous, but later reads in this process already
    // see the new value.
    salvarObjetoNaPreferenciaCompartilhada("CONTROLADOR_PRODUTOS", produtosInicializar)
}

/**
 * Verificar se um produto já foi inicializado
 *
 * @param nome chave do produto
 *
 * @return produto já foi previamente inicializado
 */
fun Context.verificarProdutoPreviamenteInicializado(nome: String): Boolean {
    // No stored controller, or no entry for nome, both read as not initialized.
    val produtosInicializar = getSharedPreferences("MAXSOLUCOES_PREFERENCES", Context.MODE_PRIVATE)
        .getString("CONTROLADOR_PRODUTOS", null)
        ?.let { Gson().fromJson(it, ControladorDeProdutoVO::class.java) }
    return produtosInicializar?.produtoInicializado?.get(nome) ?: false
}

/**
 * Salvar uma string na preferencia compartilhada do app
 * @param chave chave para indentificação do objeto armazenado
 * @param valor o objeto adicionado na preferencia compartilhada
 */
fun Context.salvarStringNaPreferenciaCompartilhada(chave: String, valor: String) {
    val preferenciasSharedPreference = getSharedPreferences("MAXSOLUCOES_PREFERENCES", Context.MODE_PRIVATE)
    val editor = preferenciasSharedPreference.edit()
    editor.putString(chave, valor)
    editor.apply()
}

/**
 * Carregar uma string da preferencia compartilhada do app
 * @param chave chave para indentificação do objeto armazenado
 * @param valorDefault se não encontrar devolve esse valor como default
 *
 * @return string armazenado
 */
fun Context.carregarStringNaPreferenciaCompartilhada(chave: String, valorDefault: String = ""): String {
    val preferenciasSharedPreference = getSharedPreferences("MAXSOLUCOES_PREFERENCES", Context.MODE_PRIVATE)
    // For an absent key getString returns valorDefault, which is non-null.
    return preferenciasSharedPreference.getString(chave, valorDefault)!!
}

/**
 * Salvar qualquer objeto na preferencia compartilhada do app utilizando o GSON
 * @param chave chave para indentificação do objeto armazenado
 * @param objeto o objeto adicionado na preferencia compartilhada
 */
fun Context.salvarObjetoNaPreferenciaCompartilhada(chave: String, objeto: Any) {
    // The JSON shares the same file and key space as the plain strings saved above, so reusing a
    // key overwrites either.
    val json = Gson().toJson(objeto)
    val preferenciasSharedPreference = getSharedPreferences("MAXSOLUCOES_PREFERENCES", Context.MODE_PRIVATE)
    val editor: SharedPreferences.Editor = preferenciasSharedPreference.edit()
    editor.putString(chave, json)
    editor.apply()
}

/**
 * Obter o type do objeto
 */
inline fun <reified T> obterTipoDoObjeto(): Type = object : TypeToken<T>() {}.type

/**
 * Carregar qualquer objeto armazenado na preferencia compartilhada do app utilizando o GSON
 * @param chave chave do objeto armazenado
 * @param tipo type do objeto a ser carregado
 *
 * @return objeto desserializado
 */
fun <T> Context.carregarObjetoNaPreferenciaCompartilhada(chave: String, tipo: Type): T {
    val preferenciasSharedPreference = getSharedPreferences("MAXSOLUCOES_PREFERENCES", Context.MODE_PRIVATE)
    val objeto = preferenciasSharedPreference.getString(chave, null)
    // An absent key gives a null string, which Gson turns into a null result whatever T is. Pass a
    // Type from obterTipoDoObjeto to keep generic arguments such as List<String>.
    return Gson().fromJson(objeto, tipo)
}

/**
 * Formatar uma data de acordo com inteiros
 * @param dia dia da data
 * @param mes mes (1-12) da data
 * @param ano ano da data
 *
 * @return data formatada com barras
 */
fun formatarData(dia: Int, mes: Int, ano: Int): String = "$dia/$mes/$ano"

/**
 * Função para converter uma data para exibição
 * @return data formatada para exibição
 */
fun Date.paraExibicao(): String = SimpleDateFormat(
    "dd/MM/yyy HH:mm:ss",
    Locale("pt", "BR")
).format(this)

/**
 * Abrir uma tela, passando os extras como texto, e finalizar a atual se pedido
 */
fun Activity.irParaTela(tela: Class<*>, finalizar: Boolean, extras: HashMap<String, String>? = null) {
    val intent = Intent(this, tela)
    extras?.forEach { (chave, valor) -> intent.putExtra(chave, valor) }
    startActivity(intent)
    if (finalizar) finish()
}

/**
 * Abrir o instalador para o apk baixado
 */
fun Context.installApk(arquivo: File) {
    val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", arquivo)
    val intent = Intent(Intent.ACTION_VIEW)
    intent.setDataAndType(uri, "application/vnd.android.package-archive")
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
    startActivity(intent)
}
