/*
 * Callback that receives a success flag; TaskDownload passes true once its download stops running.
 */
package br.com.norvavan.maxportal.utils

interface DownloadListener {
    fun DownloadListener(isSucess: Boolean)
}
