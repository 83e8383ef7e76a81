// Stand-in for the FileDownloader library's DownloadFileInfo (org.wlf, not served): a snapshot of one download.
package org.wlf.filedownloader

class DownloadFileInfo(
    val fileName: String,
    val filePath: String,
    val downloadedSizeLong: Long,
    val fileSizeLong: Long
)
