// Stand-in for loading-button-android's CircularProgressButton (not served): only the members this app calls.
package br.com.simplepass.loadingbutton.customViews

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

class CircularProgressButton : AppCompatButton {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    private enum class Estado { PARADO, CARREGANDO, CONCLUIDO }

    private var estado = Estado.PARADO
    private var textoOriginal: CharSequence? = null
    private var corConcluido = 0
    private var imagemConcluido: Bitmap? = null
    private val pincel = Paint(Paint.ANTI_ALIAS_FLAG)

    /** Hides the text, disables the button and spins until done or reverted. */
    fun startAnimation() {
        // Unlike the library's button, which animates into a circle, this one keeps its size and
        // only clears its text and disables itself, while onDraw spins an arc.
        if (estado == Estado.PARADO) textoOriginal = text
        estado = Estado.CARREGANDO
        isEnabled = false
        text = ""
        invalidate()
    }

    /** Stops the spinner and shows [bitmap] over a circle of [fillColor]. */
    fun doneLoadingAnimation(fillColor: Int, bitmap: Bitmap?) {
        if (estado == Estado.PARADO) textoOriginal = text
        estado = Estado.CONCLUIDO
        corConcluido = fillColor
        imagemConcluido = bitmap
        isEnabled = false
        text = ""
        invalidate()
    }

    /** Back to the plain, enabled button with its text. */
    fun revertAnimation() {
        if (estado == Estado.PARADO) return
        estado = Estado.PARADO
        imagemConcluido = null
        text = textoOriginal
        isEnabled = true
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val raio = minOf(width, height) / 2f * 0.8f
        val cx = width / 2f
        val cy = height / 2f
        when (estado) {
            Estado.CARREGANDO -> {
                pincel.style = Paint.Style.STROKE
                pincel.strokeWidth = raio / 5
                pincel.color = currentTextColor
                val inicio = (SystemClock.uptimeMillis() % 1000) * 360f / 1000
                canvas.drawArc(RectF(cx - raio, cy - raio, cx + raio, cy + raio), inicio, 270f, false, pincel)
                postInvalidateOnAnimation()
            }
            Estado.CONCLUIDO -> {
                pincel.style = Paint.Style.FILL
                pincel.color = corConcluido
                canvas.drawCircle(cx, cy, raio, pincel)
                imagemConcluido?.let { canvas.drawBitmap(it, cx - it.width / 2f, cy - it.height / 2f, null) }
            }
            Estado.PARADO -> Unit
        }
    }
}
