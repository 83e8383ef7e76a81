/*
 * Timer job that polls DownloadManager for one download id and swaps a progress view against an
 * install button. Each run records in downloadAndamento whether the download is still going, then
 * updates visibility through runOnUiThread, because a TimerTask runs off the main thread. Once the
 * download stops running, it notifies the listener with true.
 */
package br.com.norvavan.maxportal.utils

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.database.Cursor
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import java.util.TimerTask

class TaskDownload internal constructor(
  internal var progressBar: LinearLayout, internal var buttonIntalacao: RelativeLayout,
  internal var downloadId: Long, internal var context: Context,
  internal var activity: Activity?, internal var downloadListener: DownloadListener) : TimerTask() {
  internal var downloadAndamento: Boolean = false

  override fun run() {
    val manager = context.getSystemService(Context.DOWNLOAD_SERVICE)
        as DownloadManager
    val query = DownloadManager.Query()
    query.setFilterById(downloadId)
    val cursor = manager.query(query)
    if (UtilDownload.verificaDownloadAndamento(context, downloadId) && cursor.moveToFirst()) {
      // The download counts as running only while UtilDownload reports it active and its status is
      // not STATUS_SUCCESSFUL.
      downloadAndamento = !checkStatus(cursor)
    } else
      downloadAndamento = false
    cursor?.close()

    // With a null activity, no view changes and the listener is never called.
    activity?.runOnUiThread {
      if (downloadAndamento) {
        progressBar.visibility = View.VISIBLE
        buttonIntalacao.visibility = View.GONE
      } else {
        progressBar.visibility = View.GONE
        buttonIntalacao.visibility = View.VISIBLE
        downloadListener.DownloadListener(true)
      }
    }
  }

  private fun checkStatus(cursor: Cursor): Boolean {
    return cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) ==
        DownloadManager.STATUS_SUCCESSFUL
  }
}
