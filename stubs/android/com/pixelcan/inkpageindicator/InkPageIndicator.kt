// Stand-in for the InkPageIndicator library (not served): only the members this app calls.
package com.pixelcan.inkpageindicator

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.viewpager.widget.ViewPager

/** One dot per page of the pager; the current page's dot is filled, the others are outlined. */
class InkPageIndicator : View, ViewPager.OnPageChangeListener {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    private var viewPager: ViewPager? = null
    private val diametro = 8 * resources.displayMetrics.density
    private val espaco = diametro
    private val pincel = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; strokeWidth = diametro / 6 }

    private val paginas get() = viewPager?.adapter?.count ?: 0

    fun setViewPager(viewPager: ViewPager) {
        this.viewPager?.removeOnPageChangeListener(this)
        this.viewPager = viewPager
        viewPager.addOnPageChangeListener(this)
        requestLayout()
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val largura = (paginas * diametro + maxOf(paginas - 1, 0) * espaco).toInt() + paddingLeft + paddingRight
        val altura = diametro.toInt() + paddingTop + paddingBottom
        setMeasuredDimension(resolveSize(largura, widthMeasureSpec), resolveSize(altura, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val atual = viewPager?.currentItem ?: 0
        val raio = diametro / 2
        val cy = paddingTop + raio
        for (i in 0 until paginas) {
            pincel.style = if (i == atual) Paint.Style.FILL else Paint.Style.STROKE
            val cx = paddingLeft + raio + i * (diametro + espaco)
            canvas.drawCircle(cx, cy, if (i == atual) raio else raio - pincel.strokeWidth / 2, pincel)
        }
    }

    override fun onPageSelected(position: Int) = invalidate()
    /**
     * Scrolling redraws nothing here, unlike the library, which animates the ink between dots as
     * the pager moves; the dots change only when a page is selected.
     */
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) = Unit
    override fun onPageScrollStateChanged(state: Int) = Unit
}
