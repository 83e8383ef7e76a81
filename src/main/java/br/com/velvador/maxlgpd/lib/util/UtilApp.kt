/*
 * Static helpers for an Android library: a network check, switching the manifest-declared
 * EnvioDadosReceiver component on or off through PackageManager, and turning moments in time into
 * strings. The three receiver methods build the same ComponentName from the caller's context, so
 * isReceiverActive reports the state that registerReceiverLib and unregisterReceiverLib leave
 * behind. Each time helper tries an ISO-style pattern with a zone offset first, then two textual
 * patterns, and finally Date.toString().
 */
package br.com.velvador.maxlgpd.lib.util

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.util.Log
import br.com.velvador.maxlgpd.lib.receiver.EnvioDadosReceiver
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class UtilApp {
    companion object {

        /**
         * Reads the currently active network. When there is none, activeNetworkInfo is null and
         * the result is false. A network that is still connecting counts as connected.
         */
        fun isConectadoInternet(context: Context): Boolean {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo = connectivityManager.activeNetworkInfo
            return networkInfo != null && networkInfo.isConnectedOrConnecting
        }

        /**
         * Disables the receiver with DONT_KILL_APP, so the app process keeps running, then reads
         * the setting back. It returns true when the stored state is no longer the default,
         * meaning the disable took effect.
         */
        fun unregisterReceiverLib(context: Context): Boolean {
            val receiver = ComponentName(context, EnvioDadosReceiver::class.java)
            context.packageManager.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
            return context.packageManager.getComponentEnabledSetting(receiver) != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
        }

        /**
         * Resets the receiver to COMPONENT_ENABLED_STATE_DEFAULT, so its enabled state falls back
         * to what the manifest declares. It returns true when the read-back state is the default.
         */
        fun registerReceiverLib(context: Context): Boolean {
            val receiver = ComponentName(context, EnvioDadosReceiver::class.java)
            context.packageManager.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP)
            return context.packageManager.getComponentEnabledSetting(receiver) == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
        }

        /**
         * Only the default state counts as active. An explicitly disabled state returns false, and
         * so does an explicitly enabled one set elsewhere.
         */
        fun isReceiverActive(context: Context): Boolean {
            val receiver = ComponentName(context, EnvioDadosReceiver::class.java)
            return context.packageManager.getComponentEnabledSetting(receiver) == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
        }


        /**
         * Formats the current moment in the device's default time zone. The offset pattern comes
         * first, and the two textual patterns are tried in order only if an earlier step throws
         * ParseException. Any other exception from the third pattern falls back to
         * Date().toString().
         */
        fun getCurrentGMTTime(): String {
            return try {
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US).format(Date())
            } catch (e: ParseException) {
                Log.e("UtilApp - TimeGMT", e.message)
                try {
                    SimpleDateFormat("MMM dd, yyyy h:mm:ss a", Locale.US).format(Date())
                } catch (e: ParseException) {
                    Log.e("UtilApp - TimeGMT", e.message)
                    try {
                        SimpleDateFormat("MMM dd, yyyy hh:mm:ss", Locale.US).format(Date())
                    } catch (e: Exception) {
                        Log.e("UtilApp - TimeGMT", e.message)
                        Date().toString()
                    }
                }
            }
        }

        /**
         * Uses the same fallback chain as getCurrentGMTTime, but each formatter's zone is set to
         * UTC before formatting, so fields and offset reflect UTC. The final Date().toString()
         * fallback still uses the default zone.
         */
        fun getCurrentUtcTime(): String {
            return try {
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US).also { it.timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
            } catch (e: ParseException) {
                Log.e("UtilApp - TimeUTC", e.message)
                try {
                    SimpleDateFormat("MMM dd, yyyy h:mm:ss a", Locale.US).also { it.timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
                } catch (e: ParseException) {
                    Log.e("UtilApp - TimeUTC", e.message)
                    try {
                        SimpleDateFormat("MMM dd, yyyy hh:mm:ss", Locale.US).also { it.timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
                    } catch (e: Exception) {
                        Log.e("UtilApp - TimeUTC", e.message)
                        Date().toString()
                    }
                }
            }
        }


        /**
         * Formats a caller-supplied Date in UTC with the same fallback chain, so any moment can be
         * rendered, not only the current one. The last fallback, date.toString(), is rendered in
         * the default zone.
         */
        fun getUtcTime(date: Date): String {
            return try {
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US).also { it.timeZone = TimeZone.getTimeZone("UTC") }.format(date)
            } catch (e: ParseException) {
                Log.e("UtilApp - TimeUTC", e.message)
                try {
                    SimpleDateFormat("MMM dd, yyyy h:mm:ss a", Locale.US).also { it.timeZone = TimeZone.getTimeZone("UTC") }.format(date)
                } catch (e: ParseException) {
                    Log.e("UtilApp - TimeUTC", e.message)
                    try {
                        SimpleDateFormat("MMM dd, yyyy hh:mm:ss", Locale.US).also { it.timeZone = TimeZone.getTimeZone("UTC") }.format(date)
                    } catch (e: Exception) {
                        Log.e("UtilApp - TimeUTC", e.message)
                        date.toString()
                    }
                }
            }
        }
    }
}
