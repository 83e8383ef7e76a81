// Stand-in for the Anko library (not served): alert and longToast, only the forms this app calls.
package org.jetbrains.anko

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.widget.Toast

class AlertBuilder(val ctx: Context) {
    val builder = AlertDialog.Builder(ctx)

    fun positiveButton(textoId: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setPositiveButton(textoId) { dialog, _ -> onClicked(dialog) }
    }

    fun show(): AlertDialog = builder.show()
}

fun Context.alert(message: CharSequence, title: CharSequence? = null, init: (AlertBuilder.() -> Unit)? = null): AlertBuilder =
    AlertBuilder(this).apply {
        builder.setMessage(message)
        if (title != null) builder.setTitle(title)
        init?.invoke(this)
    }

fun Context.longToast(message: CharSequence): Toast =
    Toast.makeText(this, message, Toast.LENGTH_LONG).apply { show() }
