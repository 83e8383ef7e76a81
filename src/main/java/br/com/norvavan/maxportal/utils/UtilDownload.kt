/*
 * Asks the system DownloadManager whether it still keeps a record for a download id.
 */
package br.com.norvavan.maxportal.utils

import android.app.DownloadManager
import android.content.Context

class UtilDownload {
    companion object {

        /**
         * O DownloadManager ainda tem o download; TaskDownload confere depois se terminou.
         */
        fun verificaDownloadAndamento(context: Context, downloadId: Long): Boolean {
            val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // Returns true whenever a row for the id exists, whatever its status. A null cursor
            // counts as false, and use closes the cursor.
            val cursor = manager.query(DownloadManager.Query().setFilterById(downloadId)) ?: return false
            return cursor.use { it.moveToFirst() }
        }
    }
}
