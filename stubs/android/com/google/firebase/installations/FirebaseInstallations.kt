// Stand-in for Firebase Installations (the cloud can't be had): an id made once and kept in the app's preferences.
package com.google.firebase.installations

import android.content.Context
import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.security.SecureRandom

class FirebaseInstallations private constructor(private val contexto: Context) {

    val id: Task<String>
        get() = Tasks.forResult(valorGuardado(contexto, "fid", 16))

    companion object {
        @JvmStatic
        fun getInstance(): FirebaseInstallations =
            FirebaseApp.getInstance().componente(FirebaseInstallations::class.java) { FirebaseInstallations(it) }

        /** The value kept under [chave], made of [bytes] random bytes on first use. */
        @Synchronized
        internal fun valorGuardado(contexto: Context, chave: String, bytes: Int): String {
            val prefs = contexto.getSharedPreferences("firebase_stand_in", Context.MODE_PRIVATE)
            prefs.getString(chave, null)?.let { return it }
            val aleatorio = ByteArray(bytes).also { SecureRandom().nextBytes(it) }
            val valor = Base64.encodeToString(aleatorio, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
            prefs.edit().putString(chave, valor).commit()
            return valor
        }
    }
}
