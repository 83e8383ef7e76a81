// Stand-in for the FileDownloader library (org.wlf, not served): HTTP GET into the configured folder, status on the main thread.
package org.wlf.filedownloader

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import org.wlf.filedownloader.listener.OnFileDownloadStatusListener
import org.wlf.filedownloader.listener.OnFileDownloadStatusListener.FileDownloadStatusFailReason
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

object FileDownloader {
    private var configuracao: FileDownloadConfiguration? = null
    private var executor: ExecutorService? = null
    private val ouvintes = CopyOnWriteArrayList<OnFileDownloadStatusListener>()
    private val tarefas = ConcurrentHashMap<String, Future<*>>()

    fun init(configuration: FileDownloadConfiguration) {
        executor?.shutdown()
        configuracao = configuration
        executor = Executors.newFixedThreadPool(maxOf(configuration.tarefasSimultaneas, 1)) { r ->
            Thread(r, "file-downloader").apply { isDaemon = true }
        }
    }

    /** Stops every download; init is needed again before the next one. */
    fun release() {
        tarefas.values.forEach { it.cancel(true) }
        tarefas.clear()
        executor?.shutdownNow()
        executor = null
        configuracao = null
    }

    fun registerDownloadStatusListener(listener: OnFileDownloadStatusListener) {
        ouvintes.addIfAbsent(listener)
    }

    fun unregisterDownloadStatusListener(listener: OnFileDownloadStatusListener) {
        ouvintes.remove(listener)
    }

    /** Drops any earlier download of [url] (and its file) and downloads it again. */
    fun reStart(url: String?) {
        val config = configuracao!!
        val endereco = URL(url)
        val arquivo = File(config.diretorio, endereco.path.substringAfterLast('/'))
        tarefas.remove(url)?.cancel(true)
        arquivo.delete()
        notificar { it.onFileDownloadStatusWaiting(info(arquivo, 0, -1)) }
        tarefas[url!!] = executor!!.submit { baixar(config, url, endereco, arquivo) }
    }

    private fun baixar(config: FileDownloadConfiguration, url: String, endereco: URL, arquivo: File) {
        notificar { it.onFileDownloadStatusPreparing(info(arquivo, 0, -1)) }
        var tentativa = 0
        while (true) {
            try {
                transferir(config, endereco, arquivo)
                break
            } catch (e: InterruptedException) {
                notificar { it.onFileDownloadStatusPaused(info(arquivo, arquivo.length(), -1)) }
                break
            } catch (e: Exception) {
                arquivo.delete()
                if (e is FileDownloadStatusFailReason || tentativa++ >= config.tentativas) {
                    val motivo = e as? FileDownloadStatusFailReason ?: FileDownloadStatusFailReason(e.toString(), e)
                    notificar { it.onFileDownloadStatusFailed(url, info(arquivo, 0, -1), motivo) }
                    break
                }
            }
        }
        tarefas.remove(url)
    }

    /**
     * Each attempt asks for the whole file with no Range header and writes it from byte zero. The
     * FileDownloader library instead records its downloads in a database and resumes from the
     * bytes already saved, while here nothing carries over between attempts or runs.
     */
    private fun transferir(config: FileDownloadConfiguration, endereco: URL, arquivo: File) {
        val conexao = endereco.openConnection() as HttpURLConnection
        conexao.connectTimeout = config.tempoConexao
        conexao.readTimeout = config.tempoConexao
        try {
            val codigo = conexao.responseCode
            if (codigo !in 200..299) throw FileDownloadStatusFailReason("HTTP $codigo ${conexao.responseMessage ?: ""}".trim())
            val total = conexao.contentLengthLong
            notificar { it.onFileDownloadStatusPrepared(info(arquivo, 0, total)) }
            arquivo.parentFile?.mkdirs()
            val inicio = SystemClock.elapsedRealtime()
            var ultimoAviso = 0L
            var baixado = 0L
            conexao.inputStream.use { entrada ->
                arquivo.outputStream().use { saida ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        if (Thread.interrupted()) throw InterruptedException()
                        val lidos = entrada.read(buffer)
                        if (lidos < 0) break
                        saida.write(buffer, 0, lidos)
                        baixado += lidos
                        val agora = SystemClock.elapsedRealtime()
                        if (agora - ultimoAviso >= 200) {
                            ultimoAviso = agora
                            avisarAndamento(arquivo, baixado, total, agora - inicio)
                        }
                    }
                }
            }
            avisarAndamento(arquivo, baixado, if (total < 0) baixado else total, SystemClock.elapsedRealtime() - inicio)
            notificar { it.onFileDownloadStatusCompleted(info(arquivo, baixado, baixado)) }
        } finally {
            conexao.disconnect()
        }
    }

    private fun avisarAndamento(arquivo: File, baixado: Long, total: Long, decorridoMs: Long) {
        val kbPorSegundo = baixado / 1024f / maxOf(decorridoMs, 1) * 1000
        val restante = if (total > 0 && kbPorSegundo > 0) ((total - baixado) / 1024 / kbPorSegundo).toLong() else -1
        val dados = info(arquivo, baixado, total)
        notificar { it.onFileDownloadStatusDownloading(dados, kbPorSegundo, restante) }
    }

    private fun info(arquivo: File, baixado: Long, total: Long) = DownloadFileInfo(arquivo.name, arquivo.path, baixado, total)

    private fun notificar(acao: (OnFileDownloadStatusListener) -> Unit) {
        Handler(Looper.getMainLooper()).post { ouvintes.forEach(acao) }
    }
}
