// Stand-in for the FileDownloader library's configuration (org.wlf, not served): only the members this app calls.
package org.wlf.filedownloader

import android.content.Context
import android.os.Environment
import java.io.File

class FileDownloadConfiguration private constructor(
    val diretorio: String,
    val tarefasSimultaneas: Int,
    val tentativas: Int,
    val tempoConexao: Int
) {
    /**
     * This stub ignores the context it is given; the real library's builder keeps the application
     * context for the downloader it configures.
     */
    class Builder(context: Context) {
        private var diretorio = File(Environment.getExternalStorageDirectory(), "FileDownloader").path
        private var tarefasSimultaneas = 2
        private var tentativas = 0
        private var tempoConexao = 15000

        fun configFileDownloadDir(downloadDir: String) = apply { diretorio = downloadDir }
        fun configDownloadTaskSize(taskSize: Int) = apply { tarefasSimultaneas = taskSize }
        fun configRetryDownloadTimes(retryTimes: Int) = apply { tentativas = retryTimes }
        fun configConnectTimeout(connectTimeout: Int) = apply { tempoConexao = connectTimeout }
        fun build() = FileDownloadConfiguration(diretorio, tarefasSimultaneas, tentativas, tempoConexao)
    }
}
