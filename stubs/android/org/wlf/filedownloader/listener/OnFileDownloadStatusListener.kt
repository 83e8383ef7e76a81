// Stand-in for the FileDownloader library's status listener (org.wlf, not served): the callbacks this app implements.
package org.wlf.filedownloader.listener

import org.wlf.filedownloader.DownloadFileInfo

interface OnFileDownloadStatusListener {
    fun onFileDownloadStatusWaiting(downloadFileInfo: DownloadFileInfo?)
    fun onFileDownloadStatusPreparing(downloadFileInfo: DownloadFileInfo?)
    fun onFileDownloadStatusPrepared(downloadFileInfo: DownloadFileInfo?)
    fun onFileDownloadStatusDownloading(downloadFileInfo: DownloadFileInfo?, downloadSpeed: Float, remainingTime: Long)
    fun onFileDownloadStatusPaused(downloadFileInfo: DownloadFileInfo?)
    fun onFileDownloadStatusCompleted(downloadFileInfo: DownloadFileInfo?)
    fun onFileDownloadStatusFailed(url: String?, downloadFileInfo: DownloadFileInfo?, failReason: FileDownloadStatusFailReason?)

    /** Why a download failed: the HTTP status or the I/O error. */
    class FileDownloadStatusFailReason(message: String?, cause: Throwable? = null) : Exception(message, cause)
}
