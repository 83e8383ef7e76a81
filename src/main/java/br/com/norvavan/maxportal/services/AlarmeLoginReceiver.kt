package br.com.norvavan.maxportal.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Recebe o alarme do login supervisionado e o boot do aparelho.
 */
class AlarmeLoginReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (Intent.ACTION_BOOT_COMPLETED == intent.action) {
            AlarmeBootLoginService.enqueueWork(context, intent)
        } else {
            AlarmeLoginService.enqueueWork(context, intent)
        }
    }
}
