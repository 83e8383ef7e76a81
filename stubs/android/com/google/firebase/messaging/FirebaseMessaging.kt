// Stand-in for Firebase Cloud Messaging (the cloud can't be had): a token made once and kept on the device.
package com.google.firebase.messaging

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.installations.FirebaseInstallations

class FirebaseMessaging private constructor(private val contexto: Context) {

    val token: Task<String>
        get() = Tasks.forResult(FirebaseInstallations.valorGuardado(contexto, "fcm_token", 105))

    companion object {
        @JvmStatic
        fun getInstance(): FirebaseMessaging =
            FirebaseApp.getInstance().componente(FirebaseMessaging::class.java) { FirebaseMessaging(it) }
    }
}
