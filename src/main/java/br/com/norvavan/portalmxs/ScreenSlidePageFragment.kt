/*
 * Shows one slide page. newInstance puts a title and a message into the fragment's arguments
 * Bundle, and onCreateView inflates the page layout. onViewCreated then reads both strings from
 * the arguments and writes them into the two TextViews.
 */
package br.com.norvavan.portalmxs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import br.com.norvavan.mxsolucoes.R

class ScreenSlidePageFragment : Fragment() {
    companion object {
        fun newInstance(titulo: String, msg: String): ScreenSlidePageFragment {
            return ScreenSlidePageFragment().apply {
                arguments = Bundle().apply {
                    putString("titulo", titulo)
                    putString("msg", msg)
                }
            }
        }
    }

    /**
     * Both values are read on first access. The arguments must already be set, as newInstance
     * does, or the !! throws. A missing key falls back to the key name itself.
     */
    val titulo by lazy { arguments!!.getString("titulo", "titulo") }
    val msg by lazy { arguments!!.getString("msg", "msg") }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout resource that'll be returned
        return inflater.inflate(R.layout.pager_adapter, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.tv_title).let { vTitulo ->
            vTitulo.text = titulo
        }

        requireView().findViewById<TextView>(R.id.tv_msg).let { vMsg ->
            vMsg.text = msg
        }
    }
}
