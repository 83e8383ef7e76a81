// Stand-in for Firebase's FirebaseApp (the cloud can't be had): holds the application context for the other stand-ins.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val applicationContext: Context) {
    /** Per-app instances of the other stand-ins (remote config, installations, messaging). */
    internal val componentes = HashMap<Class<*>, Any>()

    internal fun <T : Any> componente(tipo: Class<T>, criar: (Context) -> T): T =
        synchronized(componentes) { tipo.cast(componentes.getOrPut(tipo) { criar(applicationContext) }) }

    companion object {
        @Volatile
        private var padrao: FirebaseApp? = null

        /** Makes the default app for this context's application, or returns it when already made. */
        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp? = synchronized(this) {
            val aplicacao = context.applicationContext ?: context
            padrao?.takeIf { it.applicationContext === aplicacao } ?: FirebaseApp(aplicacao).also { padrao = it }
        }

        @JvmStatic
        fun getInstance(): FirebaseApp =
            padrao ?: throw IllegalStateException("Default FirebaseApp is not initialized in this process. Call FirebaseApp.initializeApp(Context) first.")
    }
}
