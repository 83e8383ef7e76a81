// Stand-in for the Anko library (not served): doAsync / uiThread, only the forms this app calls.
package org.jetbrains.anko

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

private val executor: ExecutorService = Executors.newCachedThreadPool { tarefa ->
    Thread(tarefa, "anko-async").apply { isDaemon = true }
}

/** Runs [task] on a background thread; an exception is only logged. */
fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
    val contexto = AnkoAsyncContext(WeakReference(this))
    return executor.submit<Unit> {
        try {
            contexto.task()
        } catch (t: Throwable) {
            Log.e("Anko", "doAsync falhou", t)
        }
    }
}

/** Runs [f] on the main thread with the owner, unless the owner is gone. */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val dono = weakRef.get() ?: return false
    if (Looper.myLooper() == Looper.getMainLooper()) f(dono) else Handler(Looper.getMainLooper()).post { f(dono) }
    return true
}
