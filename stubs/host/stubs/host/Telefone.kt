// Stand-in for the phone that hosts the app: under Robolectric it plays the user's grants, the system's start-up and the activity stack.
package stubs.host

import android.app.Activity
import android.app.AppOpsManager
import android.app.Application
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import androidx.work.Configuration
import com.google.firebase.FirebaseApp
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.constraints.trackers.Trackers
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.time.Duration
import java.util.concurrent.Executors
import java.util.concurrent.ThreadPoolExecutor

class Telefone {
    companion object {
        const val CHAVE = "MaxChaveTeste123"
        const val IV = "VetorInicial1234"
    }

    val app: Application = RuntimeEnvironment.getApplication()
    val telas = mutableListOf<Activity>()
    val externas = mutableListOf<Intent>()
    private val chamadores = HashMap<Activity, Pair<Activity, Int>>()
    // The threads of this boot's background work (as many as WorkManager's own pool), so that turning the phone off can wait for them.
    private val trabalho = Executors.newFixedThreadPool(maxOf(2, minOf(Runtime.getRuntime().availableProcessors() - 1, 4))) as ThreadPoolExecutor

    /** The user's grants and the system's start-up, as a phone gives them before the launcher opens. */
    fun prepararAparelho(permissoes: Array<String>) {
        shadowOf(app).grantPermissions(*permissoes)
        // The phone's VM: Retrofit then delivers callbacks on the main thread, as on Android.
        System.setProperty("java.vm.name", "Dalvik")
        ShadowEnvironment.addExternalDir("sdcard")
        val uid = app.applicationInfo.uid
        shadowOf(app.packageManager).setPackagesForUid(uid, app.packageName)
        shadowOf(app.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager).setMode(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid, app.packageName, AppOpsManager.MODE_ALLOWED)
        // A new process has no snackbar queue (Material's static SnackbarManager would outlive a test).
        Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager")
            .run { isAccessible = true; set(null, null) }
        FirebaseApp.initializeApp(app)
        // The phone's network is up and validated (WorkManager's CONNECTED constraint asks for both), seen afresh by this boot's WorkManager.
        val rede = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(rede).setNetworkCapabilities(rede.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) })
        Trackers::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        // A fresh WorkManager for this "boot" (the phone's start-up provider would make it).
        val configuracao = Configuration.Builder().setExecutor(trabalho).build()
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, configuracao, WorkManagerTaskExecutor(configuracao.taskExecutor)))
    }

    /** The remote-config "server" values that a fetch will see. */
    fun configurarRemoto(porta: Int, extras: Map<String, String> = emptyMap()) {
        val valores = mapOf(
            "endereco_autenticador" to "http://127.0.0.1", "porta_autenticador" to "$porta",
            "base_rest_autenticador" to "", "versao_api_autenticador" to "v1",
            "crypto_key" to CHAVE, "crypto_init" to IV, "qtd_maxima_login_simultaneo" to "3") + extras
        val arquivo = File.createTempFile("remote-config", ".properties")
        arquivo.writeText(valores.entries.joinToString("\n") { "${it.key}=${it.value}" })
        System.setProperty("maxportal.remoteconfig", arquivo.path)
    }

    fun <T : Activity> abrir(classe: Class<T>, intent: Intent = Intent(app, classe)): T =
        Robolectric.buildActivity(classe, intent).setup().get().also { telas.add(it) }

    /** Lets the background work under way finish, as a user who waits a moment would. */
    fun aguardarTrabalho() = esperar { trabalhoParado() }

    private fun trabalhoParado() = trabalho.activeCount == 0 && trabalho.queue.isEmpty()

    /** Turning the phone off: the background work under way finishes first, so none of it runs into the next boot. */
    fun desligar() {
        aguardarTrabalho()
        trabalho.shutdown()
    }

    /** Runs the main looper and lets background threads work until [condicao] holds or time runs out. */
    fun esperar(limiteMs: Long = 15000, condicao: () -> Boolean): Boolean {
        val fim = System.currentTimeMillis() + limiteMs
        while (System.currentTimeMillis() < fim) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            entregarResultados()
            if (condicao()) return true
            Thread.sleep(20)
        }
        return false
    }

    /** Waits for the next activity that the app starts, opens it as the system would and returns it. */
    fun seguir(limiteMs: Long = 15000): Activity? {
        var nova: Activity? = null
        esperar(limiteMs) {
            // Robolectric keeps one list of started activities: credit the newest live screen.
            for (tela in telas.asReversed().sortedBy { it.isFinishing }) {
                val pedido = shadowOf(tela).nextStartedActivityForResult ?: continue
                val componente = pedido.intent.component
                if (componente == null || componente.packageName != app.packageName ||
                    runCatching { Class.forName(componente.className) }.isFailure) {
                    externas.add(pedido.intent)
                    continue
                }
                @Suppress("UNCHECKED_CAST")
                val classe = Class.forName(componente.className) as Class<Activity>
                if (pedido.intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) telas.forEach { it.finish() }
                // A screen takes longer to come up than a loopback request: the background work under way ends first.
                val fim = System.currentTimeMillis() + 5000
                while (!trabalhoParado() && System.currentTimeMillis() < fim) Thread.sleep(20)
                nova = abrir(classe, pedido.intent)
                if (pedido.requestCode >= 0) chamadores[nova!!] = Pair(tela, pedido.requestCode)
                break
            }
            nova != null
        }
        return nova
    }

    /** Hands the result of each finished activity back to the one that started it for a result. */
    fun entregarResultados() {
        for ((filha, chamador) in chamadores.toList()) {
            if (!filha.isFinishing) continue
            chamadores.remove(filha)
            shadowOf(chamador.first).receiveResult(filha.intent, shadowOf(filha).resultCode, shadowOf(filha).resultIntent)
        }
    }

    fun topo(): Activity? = telas.lastOrNull { !it.isFinishing }

    /** The texts a person sees on the screen: the top activity, and the dialog over it if one shows. */
    fun textos(tela: Activity? = topo()): List<String> {
        val textos = mutableListOf<String>()
        tela?.window?.decorView?.let { coletar(it, textos) }
        val dialogo: Dialog? = ShadowDialog.getLatestDialog()
        if (dialogo != null && dialogo.isShowing) dialogo.window?.decorView?.let { coletar(it, textos) }
        return textos
    }

    private fun coletar(view: View, textos: MutableList<String>) {
        if (!view.isShown) return
        if (view is TextView) {
            val texto = if (view.text.isNullOrEmpty()) view.hint else view.text
            if (!texto.isNullOrBlank()) textos.add(texto.toString())
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) coletar(view.getChildAt(i), textos)
    }
}
