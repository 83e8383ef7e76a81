/*
 * Feeds a RecyclerView with a mixed list of section headers (CabecalhoMenu) and routine entries
 * (RotinaVersaoVO), choosing the row type from each item's runtime class. getItemViewType maps
 * headers to the header layout and every other item to the detail layout. onCreateViewHolder
 * inflates the matching holder, and onBindViewHolder dispatches to criarLayoutHearder or
 * criarLayoutSmartphone, which cast the item back. Detail rows compare the routine's package and
 * version with what is installed to label an install or update button, and take their image path
 * from a map read from Configuracoes when the adapter is built. Row and button clicks go to the
 * OnClickItemListener.
 */
package br.com.norvavan.maxportal.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import br.com.norvavan.maxmenu.lib.login.modelo.RotinaVersaoVO
import br.com.norvavan.maxportal.R
import br.com.norvavan.maxportal.arquitetura.App
import br.com.norvavan.maxportal.modelos.CabecalhoMenu
import br.com.norvavan.maxportal.utils.Configuracoes
import br.com.norvavan.maxportal.utils.Util
import br.com.norvavan.maxportal.utils.VerificaInstalacaoApp

import com.bumptech.glide.Glide

import java.io.File

class AdapterMenu (
    private val menuObject: List<Any>,
    val context: Context,
    private var onClickItemListener: OnClickItemListener
) : RecyclerView.Adapter<AdapterMenu.SealedAdapterViewHolder>() {

    /**
     * Read once at construction and keyed by codigoRotina in string form; the value is used
     * directly as the Glide load path.
     */
    var imagensRotinas: HashMap<String, String>? = Configuracoes(context).imagensRotinas

    override fun onBindViewHolder(holder: SealedAdapterViewHolder, position: Int) {
        // The casts hold because getItemViewType picked the holder with the same type test; an
        // item of any other class gets a detail holder but is left unbound.
        when (menuObject[position]) {
            is CabecalhoMenu -> criarLayoutHearder(holder as SealedAdapterViewHolder.HeaderHolder, position)
            is RotinaVersaoVO -> criarLayoutSmartphone(holder as SealedAdapterViewHolder.DetailsSmartphoneHolder, position)
            else -> {}
        }
    }

    companion object {
        const val HEADER_LAYOUT = 0
        const val DETAIL_TABLET = 1
        const val DETAIL_SMARTPHONE = 2
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): SealedAdapterViewHolder {
        // Both detail constants, and any unknown type, inflate the same adapter_menu_1 layout into
        // a DetailsSmartphoneHolder.
        return when (viewType) {
            HEADER_LAYOUT -> SealedAdapterViewHolder.HeaderHolder(
                LayoutInflater.from(context).inflate(R.layout.adapter_menu_header, parent, false)
            )
            DETAIL_TABLET -> SealedAdapterViewHolder.DetailsSmartphoneHolder(
                LayoutInflater.from(context).inflate(R.layout.adapter_menu_1, parent, false)
            )
            else -> SealedAdapterViewHolder.DetailsSmartphoneHolder(
                LayoutInflater.from(context).inflate(R.layout.adapter_menu_1, parent, false)
            )
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Only the header test matters here; RotinaVersaoVO and any other item report
        // DETAIL_SMARTPHONE.
        return when (menuObject[position]) {
            is CabecalhoMenu -> HEADER_LAYOUT
            else -> DETAIL_SMARTPHONE
        }
    }

    override fun getItemCount(): Int = menuObject.size

    /**
     * Views are nullable because findViewById returns null when an id is absent from the inflated
     * layout.
     */
    sealed class SealedAdapterViewHolder(view: View) :
        RecyclerView.ViewHolder(view) {

        data class HeaderHolder(val view: View) : SealedAdapterViewHolder(view) {

            val txt_header: TextView? = view.findViewById(R.id.txt_header)

            fun displayHeader() {

            }
        }

        data class DetailsSmartphoneHolder(val view: View) :
            SealedAdapterViewHolder(view) {

            val textViewLabelCard: TextView? = view.findViewById(R.id.text_view_label_card)
            val cardView: CardView? = view.findViewById(R.id.adapter_menu_cardview)
            val imageView: ImageView? = view.findViewById(R.id.adapter_menu_img)
            val textViewVersaoRotina: TextView? = view.findViewById(R.id.txt_menu_principal_activity_versao_rotina)
            val textViewAmbienteRotina: TextView? = view.findViewById(R.id.txt_menu_principal_activity_ambiente_rotina)
            val textViewVersaoDisponivelRotina: TextView? = view.findViewById(R.id.txt_menu_principal_activity_versao_disponivel_rotina)
            val linearLayout: LinearLayout? = view.findViewById(R.id.adapter_menu_linear_badge)
            val txtBadge: TextView? = view.findViewById(R.id.adapter_menu_txt_badge)
            val rippleEffect: RelativeLayout? = view.findViewById(R.id.adapter_menu_ripple_effect)
            val textViewBotaoInstalar: TextView? = view.findViewById(R.id.txt_menu_principal_activity_botao_instalar)

            /**
             * Replaces the row listener on each bind, so a recycled view reports the routine it
             * currently shows.
             */
            fun bind(listener: OnClickItemListener, rotina: RotinaVersaoVO) = view.setOnClickListener {
                listener.OnClickItem(rotina)
            }
        }
    }

    fun criarLayoutHearder(holder: SealedAdapterViewHolder.HeaderHolder, position: Int) {

        val menu : CabecalhoMenu = menuObject[position] as CabecalhoMenu
        holder.txt_header?.text = menu.titulo
    }


    fun criarLayoutSmartphone(holder: SealedAdapterViewHolder.DetailsSmartphoneHolder, position: Int) {

        val rotina: RotinaVersaoVO = menuObject[position] as RotinaVersaoVO

        val resultado = App.resultadoComunicacaoAtual

        holder.bind(onClickItemListener,rotina)
        val caminhoImagem = imagensRotinas?.get(rotina.codigoRotina.toString())

        // These !! assertions throw if the layout lacks the image or ripple view, or if ativo is
        // null.
        habilitarCompononte(holder.imageView!!, holder.rippleEffect!!, this.context, rotina.ativo!!)

        //Desabilitar o Card se rotina não estiver disponível.
        holder.cardView!!.isEnabled = rotina.ativo!!

        val isInstalado = VerificaInstalacaoApp().isAppInstalado(this.context, rotina.packageName.toString())
        // A package that is not installed is never treated as up to date, so isAtualizado is false
        // without asking.
        val isAtualizado = if (isInstalado) VerificaInstalacaoApp().isAppAtualizado(this.context, rotina.packageName.toString(), rotina.versao) else false

        holder.textViewLabelCard?.text = rotina.nomeRotina
        holder.textViewVersaoRotina?.text = VerificaInstalacaoApp().obterVersaoAtualInstalada(this.context, rotina.packageName.toString())
        holder.textViewVersaoDisponivelRotina?.text = rotina.versao
        // For example, a null or 0 codigoAmbiente shows " - ", and code 5 with description "Loja"
        // shows "Loja (5)".
        val textoAmbiente = if (rotina.codigoAmbiente == 0)  " - " else "${rotina.descricaoAmbiente} (${rotina.codigoAmbiente})"
        holder.textViewAmbienteRotina?.text = (if(rotina.codigoAmbiente != null) textoAmbiente else " - ")

        // Visibility is reset first because a recycled row may have been hidden by a previous,
        // up-to-date item. Not installed shows INSTALAR, installed but outdated shows ATUALIZAR,
        // and installed and current hides the button.
        holder.textViewBotaoInstalar!!.visibility = View.VISIBLE
        if (!isInstalado && !isAtualizado) {
            holder.textViewBotaoInstalar.text = "INSTALAR"
        } else if (isInstalado && !isAtualizado) {
            holder.textViewBotaoInstalar.text = "ATUALIZAR"
        } else {
            holder.textViewBotaoInstalar.visibility = View.GONE
        }

        // The listener is attached even when the button is GONE; it then cannot receive clicks.
        holder.textViewBotaoInstalar.setOnClickListener {
            onClickItemListener.OnClickItemButton(rotina)
        }

        // A missing map entry or an empty path skips Glide and shows the placeholder, so a reused
        // row does not keep the previous rotina's image.
        if (caminhoImagem != null && caminhoImagem != "") {
            Glide.with(this.context)
                .load(caminhoImagem)
                .apply(Util.getRequestPadrao())
                .into(holder.imageView)
        } else {
            holder.imageView.setImageResource(R.drawable.default_placeholder)
        }

    }

    /**
     * OnClickItem receives row taps and OnClickItemButton receives install or update taps, both
     * with the RotinaVersaoVO as the item.
     */
    interface OnClickItemListener {
        fun OnClickItem(item: Any)
        fun OnClickItemButton(item: Any)
    }

    /**
     * Looks for <filesDir>/imagens/ROTINA_<codigo>.png, so codigo "12" checks ROTINA_12.png. It
     * returns the absolute path when the file exists and an empty string otherwise.
     */
    private fun montarCaminhoImagem(codigo: String): String {
        val root = File(this.context.filesDir, "imagens")
        val nomeArquivo = "ROTINA_${codigo}.png"
        val file = File(root, nomeArquivo)

        if (file.exists()) {
            return file.absolutePath
        } else
            return ""
    }

    /**
     * An active routine only has its gray tint cleared. An inactive one loses the ripple click
     * listener, gets a transparent background and is tinted with R.color.gray.
     */
    fun habilitarCompononte(imageView: ImageView, rippleEffect: RelativeLayout, contexto: Context, possuiRotina: Boolean) {
        if (possuiRotina) {
            imageView.colorFilter = null
        } else {
            rippleEffect.setOnClickListener(null)
            rippleEffect.setBackgroundColor(ContextCompat.getColor(contexto, android.R.color.transparent))
            imageView.setColorFilter(ContextCompat.getColor(contexto, R.color.gray))

        }
    }

}
