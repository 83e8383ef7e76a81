/*
 * Application class that holds process-wide session state and starts shared libraries at launch.
 * onCreate records the instance and then initializes, in order, Stetho, the menu library, Timber
 * with a tree that drops output, the crash screen settings and the file downloader. onTerminate
 * releases the downloader. The companion stores the current communication result, from which the
 * logged-in login is read, and builds a blocking dialog that sends the user to the all-files
 * access settings screen.
 */
package br.com.norvavan.maxportal.arquitetura

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.core.text.HtmlCompat
import androidx.multidex.MultiDexApplication

import br.com.norvavan.maxmenu.lib.login.modelo.ResultadoComunicacaoVO
import br.com.norvavan.maxmenu.lib.util.MaxMenuLib
import br.com.norvavan.maxportal.R
import br.com.norvavan.maxportal.utils.Constantes

import cat.ereza.customactivityoncrash.config.CaocConfig

import com.facebook.stetho.Stetho

import org.wlf.filedownloader.FileDownloadConfiguration
import org.wlf.filedownloader.FileDownloader

import timber.log.Timber

class App : MultiDexApplication() {

    companion object {
        /**
         * Set in onCreate; reading it before the Application is created throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: App
            private set

        var resultadoComunicacaoAtual: ResultadoComunicacaoVO? = null

        /**
         * Replaces the stored result only when the given email equals the current user's. When
         * nothing is stored, emailAtual is null, so only a null email matches, and a result with
         * an email is not stored.
         */
        fun atualizarResultadoComunicaoAtual(resultado: ResultadoComunicacaoVO?, email: String?) {
            val emailAtual = resultadoComunicacaoAtual?.data?.usuario?.email
            if (emailAtual == email) {
                resultadoComunicacaoAtual = resultado
            }
        }

        /**
         * Returns null when no result is stored or when any link in the chain is null.
         */
        fun getUsuarioLogado(): String? {
            return resultadoComunicacaoAtual?.data?.usuario?.login
        }

        fun exibirMensagemPermissaoManageExternalStorage(context: Context) {
            val builder = AlertDialog.Builder(context)
            builder.setCustomTitle(View.inflate(context, R.layout.title_alerta, null))
            builder.setMessage(
                HtmlCompat.fromHtml(
                    "Para que o <b>MaxSoluções</b> possa fornecer a melhor experiência possível " +
                            "e garantir o funcionamento adequado, solicitamos sua colaboração " +
                            "concedendo a permissão para <b>'acessar todos os arquivos'</b>. " +
                            "Essa permissão refere-se aos arquivos necessários para que possamos oferecer " +
                            "recursos como sincronização de dados entre nossos aplicativos, " +
                            "além de viabilizar atualizações de versão e facilitar a integração " +
                            "e comunicação entre eles.",
                    HtmlCompat.FROM_HTML_MODE_LEGACY
                )
            )
            // Because the dialog cannot be cancelled, it closes only through its two buttons, and
            // both of them finish the host when it is an Activity.
            builder.setCancelable(false)
            builder.setPositiveButton("Ajustar") { di: DialogInterface, i: Int ->
                di.dismiss()
                val intent =
                    Intent(
                        Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        Uri.parse("package:${context.packageName}")
                    )
                intent.addCategory(Intent.CATEGORY_DEFAULT)
                // NEW_TASK lets the settings screen start even when context is not an Activity;
                // assigning flags replaces any flags already set.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intent)
                (context as? Activity)?.finish()
            }
            builder.setNegativeButton("Sair") { di: DialogInterface, i: Int ->
                di.dismiss()
                (context as? Activity)?.finish()
            }
            builder.show()
        }
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        Stetho.initializeWithDefaults(this)
        MaxMenuLib.inicializar(this)

        // Every Timber call is silently dropped, because CrashReportingTree discards all messages.
        Timber.plant(CrashReportingTree())

        // In silent background mode, a crash while the app is in the background does not show the
        // error screen, and showErrorDetails(false) hides the error details from the user.
        CaocConfig.Builder.create()
            .backgroundMode(CaocConfig.BACKGROUND_MODE_SILENT)
            .errorDrawable(R.drawable.img_crash)
            .showErrorDetails(false)
            .apply()

        initFileDownloader(applicationContext)
    }

    /**
     * Android calls onTerminate only in emulated processes, so on real devices this release does
     * not run.
     */
    override fun onTerminate() {
        super.onTerminate()
        releaseFileDownloader()
    }

    /**
     * Sets the download folder from Constantes.getDirectory, a task size of 3, 5 retries and a
     * connect timeout of 25000, then initializes the shared FileDownloader before any download
     * uses it.
     */
    fun initFileDownloader(context: Context) {
        val configuration: FileDownloadConfiguration.Builder = FileDownloadConfiguration.Builder(this)
        configuration.configFileDownloadDir(Constantes.getDirectory(this))
        configuration.configDownloadTaskSize(3)
        configuration.configRetryDownloadTimes(5)
        configuration.configConnectTimeout(25000)
        FileDownloader.init(configuration.build())
    }

    fun releaseFileDownloader() {
        FileDownloader.release()
    }

    class CrashReportingTree : Timber.Tree() {
        override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
            // Log output is discarded.
        }
    }
}
