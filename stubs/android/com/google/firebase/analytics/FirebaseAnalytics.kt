// Stand-in for Firebase Analytics (the cloud can't be had): events are kept in memory (per app) and logged.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.google.firebase.FirebaseApp

class FirebaseAnalytics private constructor() {
    /** Events logged in this process, oldest first. */
    val eventos: MutableList<Pair<String, Bundle?>> = java.util.Collections.synchronizedList(ArrayList())

    fun logEvent(name: String, params: Bundle?) {
        eventos.add(name to params?.let { Bundle(it) })
        Log.i("FirebaseAnalytics", "evento $name: $params")
    }

    companion object {
        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics =
            FirebaseApp.initializeApp(context)!!.componente(FirebaseAnalytics::class.java) { FirebaseAnalytics() }
    }
}
