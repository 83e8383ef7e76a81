/*
 * Runs an update download screen: it takes a download URL from the launching intent, downloads
 * that file with FileDownloader and passes the finished file to installApk. iniciarTela checks the
 * URL and resets any earlier downloader through cancelarDownload. iniciarInstalacaoAtualizacao
 * then configures the library, registers this activity as the status listener and restarts the
 * download. Progress, completion and failure come back through the OnFileDownloadStatusListener
 * callbacks, which keep the progress layout and the andamento flag in step. The failure dialog
 * loops back to iniciarTela for a retry, and the back button is ignored, so the user stays on this
 * screen.
 */
package br.com.norvavan.maxportal.ui.activities.atualizacao

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.Patterns
import android.view.View
import android.webkit.DownloadListener
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import br.com.norvavan.maxportal.R
import br.com.norvavan.maxportal.ui.activities.splash.SplashActivity
import br.com.norvavan.maxportal.utils.installApk
import br.com.norvavan.maxportal.utils.irParaTela

import com.afollestad.materialdialogs.MaterialDialog

import java.io.File

import org.wlf.filedownloader.DownloadFileInfo
import org.wlf.filedownloader.FileDownloadConfiguration
import org.wlf.filedownloader.FileDownloader
import org.wlf.filedownloader.listener.OnFileDownloadStatusListener

import timber.log.Timber

class AtualizacaoActivity : AppCompatActivity(), DownloadListener, OnFileDownloadStatusListener {

    /**
     * Rebuilt on every prepararDownload call; it is lateinit, so reading it before the first
     * download attempt throws.
     */
    lateinit var builder: FileDownloadConfiguration.Builder
    /**
     * Set to true by each progress callback and reset to false on completion or failure.
     */
    var andamento: Boolean = false

    /* Tela para baixar a atualização */

    /**
     * On create
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.atualizacao_activity)

        // Preparando a tela
        iniciarTela()
    }

    /**
     * Ajustar tela
     */
    private fun iniciarTela() {
        // Recebe a url de download
        val bundle = intent?.extras
        // The launching intent must put the URL under this key, or the screen returns to the
        // splash.
        val urlDownload = bundle?.getString("att_url_versao")

        // Null, empty or non-URL text (as judged by Patterns.WEB_URL) shows a toast and leaves for
        // SplashActivity; the return stops any download from starting.
        if (urlDownload.isNullOrEmpty() || !Patterns.WEB_URL.matcher(urlDownload).matches()) {
            Toast.makeText(this, "O link de download é inválido", Toast.LENGTH_LONG).show()
            irParaTela(SplashActivity::class.java, false)
            return
        }

        // Inicializar e configurar tela
        downloadAndamento(true)

        // Cancelar download anterior
        cancelarDownload()

        // Inicia download
        iniciarInstalacaoAtualizacao(urlDownload)
    }

    /**
     * Iniciar o download da atualização
     */
    private fun iniciarInstalacaoAtualizacao(urlDownload: String) {
        // Keeps the bar indeterminate and the texts blank until the first progress callback
        // supplies sizes.
        findViewById<ProgressBar>(R.id.progress_horizontal).isIndeterminate = true
        findViewById<TextView>(R.id.txt_progress_percent_divider).text = ""
        findViewById<TextView>(R.id.txt_progress_percent).text = ""
        findViewById<TextView>(R.id.txt_progress_size).text = ""

        downloadAndamento(true)
        // prepararDownload must run before reStart because it initialises the library and
        // registers the listener. An exception from either one goes to onFileDownloadStatusFailed
        // with null info, so the user sees the same retry dialog.
        try {
            prepararDownload()
            FileDownloader.reStart(urlDownload)
        } catch (e: Exception) {
            downloadAndamento(false)
            Timber.e(e)
            onFileDownloadStatusFailed(urlDownload, null, null)
        }
    }

    /**
     * Preparar a configuração do download
     */
    private fun prepararDownload() {
        // Preparando a configuração do download
        builder = FileDownloadConfiguration.Builder(this.applicationContext)
            .configRetryDownloadTimes(2)
            .configConnectTimeout(40 * 1000)
        // Init is followed by registration; cancelarDownload released the previous instance
        // beforehand, so each attempt starts on a fresh configuration.
        FileDownloader.init(builder.build())
        FileDownloader.registerDownloadStatusListener(this)
    }

    /**
     * Cancelar download
     */
    private fun cancelarDownload() {
        // Unregistering before release keeps callbacks from an old download away from this
        // activity. Any exception is only logged, so iniciarTela goes on to start the new download
        // either way.
        try {
            FileDownloader.unregisterDownloadStatusListener(this)
            FileDownloader.release()
            downloadAndamento(false)
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * Ativar o progress bar para baixar a atualização ou ocultar caso não esteja baixando nenhuma atualização
     * @param andamento boolean: true para ativado e false para ocultar
     */
    private fun downloadAndamento(andamento: Boolean) {
        // Shows or hides the whole progress block; it does not touch the bar's values.
        if (andamento) {
            findViewById<LinearLayout>(R.id.layout_progress_bar).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.layout_progress_bar).visibility = View.GONE
        }
    }

    /**
     * Completar atualização
     */
    override fun onFileDownloadStatusCompleted(downloadFileInfo: DownloadFileInfo?) {
        // CONCLUINDO A ATUALIZAÇÃO
        andamento = false
        // The install is triggered before the progress block is hidden.
        installApk(File(downloadFileInfo?.filePath))
        downloadAndamento(false)
    }

    override fun onDownloadStart(
        url: String?,
        userAgent: String?,
        contentDisposition: String?,
        mimetype: String?,
        contentLength: Long
    ) {
    }

    override fun onFileDownloadStatusWaiting(downloadFileInfo: DownloadFileInfo?) {
        Timber.d("onFileDownloadStatusWaiting")
    }

    override fun onFileDownloadStatusPreparing(downloadFileInfo: DownloadFileInfo?) {
        Timber.d("onFileDownloadStatusPreparing")
    }

    /**
     * Verificar o andamento da atualização
     */
    override fun onFileDownloadStatusDownloading(
        downloadFileInfo: DownloadFileInfo?,
        downloadSpeed: Float,
        remainingTime: Long
    ) {
        // The layout is shown again on every tick because a failed attempt followed by a retry may
        // have hidden it.
        downloadAndamento(true)
        andamento = true
        findViewById<TextView>(R.id.txt_progress_percent_divider).text = " - "

        // Converts bytes to MB. For example, 5,242,880 bytes downloaded of 20,971,520 gives 5.0 of
        // 20.0 MB and a progress of 25.0.
        val downloadedMb = downloadFileInfo!!.downloadedSizeLong / 1024f / 1024
        val totalMb = downloadFileInfo.fileSizeLong / 1024f / 1024
        // A total of zero, such as an unknown size, yields 0% instead of dividing by zero.
        val progress = if (totalMb > 0) downloadedMb / totalMb * 100f else 0f

        // Atualizando tela
        findViewById<TextView>(R.id.txt_progress_percent).text =
            "${Math.round(progress * 100f) / 100f}%"

        // Switches the bar to a determinate range of 0–100 once real sizes are known.
        findViewById<ProgressBar>(R.id.progress_horizontal).max = 100
        findViewById<ProgressBar>(R.id.progress_horizontal).isIndeterminate = false
        findViewById<ProgressBar>(R.id.progress_horizontal).progress = progress.toInt()
        // The text shown ends up as the integer part of the percentage, so 25.67 displays as 25%.
        findViewById<TextView>(R.id.txt_progress_percent).text = "${progress.toInt()}%"
        // Sizes are rounded to two decimals, giving 5.0M/20.0M in the example above.
        findViewById<TextView>(R.id.txt_progress_size).text =
            "${Math.round(downloadedMb * 100f) / 100f}M/${Math.round(totalMb * 100f) / 100f}M"
    }

    /**
     * Erro ao baixar a atualização
     */
    override fun onFileDownloadStatusFailed(
        url: String?,
        downloadFileInfo: DownloadFileInfo?,
        failReason: OnFileDownloadStatusListener.FileDownloadStatusFailReason?
    ) {
        downloadAndamento(false)
        andamento = false
        Timber.e("Não foi possível fazer o download: ${failReason?.message}")

        // The dialog cannot be dismissed. Its only button reruns iniciarTela, which validates the
        // URL again and restarts the download.
        val dialog = MaterialDialog(this)
        dialog.title(R.string.titulo_erro_download)
        dialog.message(R.string.msg_erro_download)
        dialog.icon(R.mipmap.ic_launcher)
        dialog.cancelable(false)
        dialog.cancelOnTouchOutside(false)
        dialog.positiveButton(R.string.baixar_atualizar) {
            iniciarTela()
        }
        dialog.show()
    }

    override fun onFileDownloadStatusPrepared(downloadFileInfo: DownloadFileInfo?) {
        Timber.d("onFileDownloadStatusPrepared")
    }

    override fun onFileDownloadStatusPaused(downloadFileInfo: DownloadFileInfo?) {
        Timber.d("onFileDownloadStatusPaused")
    }

    override fun onDestroy() {
        // Only unregisters the listener, so the library no longer calls into a destroyed activity;
        // it does not release the downloader.
        FileDownloader.unregisterDownloadStatusListener(this)
        super.onDestroy()
    }

    /**
     * Ao pressionar "Voltar", não sair da tela
     */
    @SuppressLint("MissingSuperCall")
    override fun onBackPressed() {
        // Do nothing
    }

}
