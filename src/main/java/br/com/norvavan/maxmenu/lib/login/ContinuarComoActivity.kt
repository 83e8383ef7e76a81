/*
 * Shows a continue-as screen for a login result passed in the CONTINUAR_COMO extra, with the
 * client and user names and a swipeable pager of news items. Pressing continue serializes the
 * login result to JSON and stores it through UtilLib under the target package name and the user's
 * email. It then returns the result to the caller in the RESULTADO extra and marks the user as
 * logged in. If storing fails, an alert is shown and the activity stays open. A RESULTADO coming
 * back from an INTENT_LOGIN request is forwarded to the caller.
 */
package br.com.norvavan.maxmenu.lib.login

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import br.com.norvavan.maxmenu.lib.login.modelo.ContinuarComoVO
import br.com.norvavan.maxmenu.lib.login.modelo.NovidadeVO
import br.com.norvavan.maxmenu.lib.login.modelo.ResultadoComunicacaoVO
import br.com.norvavan.maxmenu.lib.util.ConstantesLib
import br.com.norvavan.maxmenu.lib.util.UtilLib
import br.com.norvavan.maxmenu.lib.util.permissaoArmazenamentoConcebida
import br.com.norvavan.mxsolucoes.R
import br.com.norvavan.portalmxs.ScreenSlidePageFragment
import com.google.gson.Gson
import com.pixelcan.inkpageindicator.InkPageIndicator

@Deprecated("Utilize a classe LoginActivity")
class ContinuarComoActivity : AppCompatActivity() {
    lateinit var pageAdapter: PagerAdapter
    lateinit var continuarComoVO: ContinuarComoVO
    /**
     * The login file is saved under this package name, and the caller can replace this default
     * through the extra read in onCreate.
     */
    private var packageNameItent = "br.com.norvavan.maxportal"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_continuar_como)

        permissaoArmazenamentoConcebida()

        if (intent == null) {
            continuar(Activity.RESULT_CANCELED, ResultadoComunicacaoVO())
        } else {
            // From Android 13 (TIRAMISU) on, the typed getParcelableExtra overload is used, since
            // the untyped one is deprecated there. In both branches a missing extra throws at the
            // !!.
            continuarComoVO = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra("CONTINUAR_COMO", ContinuarComoVO::class.java)!!
            } else {
                intent.getParcelableExtra<ContinuarComoVO>("CONTINUAR_COMO")!!
            }

            packageNameItent = intent.getStringExtra("br.com.norvavan.maxportal") ?: packageNameItent

            findViewById<TextView>(R.id.activity_continuar_como_txv_texto).text = "Continuar como ${continuarComoVO.resultadoComunicacaoVO.data.usuario.nome}"


            // If the caller sends an empty list, UtilLib's default items are shown instead.
            val listaNovidades = if (continuarComoVO.novidades.isNotEmpty())
                continuarComoVO.novidades
            else
                UtilLib.getNovidadesPadrao()

            pageAdapter = ScreenSlidePagerAdapter(supportFragmentManager, listaNovidades)
            findViewById<ViewPager>(R.id.pager).adapter = pageAdapter

            val indicator = findViewById<InkPageIndicator>(R.id.indicator)
            indicator.setViewPager(findViewById<ViewPager>(R.id.pager))
            findViewById<LinearLayout>(R.id.activity_continuar_como_btn_continuar).setOnClickListener {
                continuar(Activity.RESULT_OK, continuarComoVO.resultadoComunicacaoVO)
            }

            findViewById<TextView>(R.id.activity_continuar_como_nome_cliente).text = continuarComoVO.resultadoComunicacaoVO.data.cliente.nome
            findViewById<TextView>(R.id.activity_continuar_como_nome_usuario).text = continuarComoVO.resultadoComunicacaoVO.data.usuario.nome
        }
    }

    private fun continuar(operacao : Int, resultado : ResultadoComunicacaoVO){
        val email = continuarComoVO.resultadoComunicacaoVO.data.usuario.email
        val resultadoJson = Gson().toJson(resultado)
        // The result is sent only after the file write succeeds. The logged-in preference is still
        // set after finish, because finish only schedules the close and does not stop this method.
        if (UtilLib.salvarResultadoLoginVOComPackageName(this, packageNameItent, email, resultadoJson)){
            enviarResultado(operacao, resultado)
            UtilLib.setPrefLogado(this, true)
        }else{
            exibirMensagem(this, "Não foi possível salvar o arquivo de login. Tente novamente.")
        }

    }

    private fun enviarResultado(operacao : Int, resultado : ResultadoComunicacaoVO){
        // The launching intent is reused as the result intent, so the caller gets back its own
        // extras plus RESULTADO.
        intent.putExtra("RESULTADO", resultado)
        setResult(operacao, intent)
        finish()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, dados: Intent?) {
        super.onActivityResult(requestCode, resultCode, dados)

        // Only a successful result for the INTENT_LOGIN request is forwarded, and dados is taken
        // as non-null there. This path skips the file save that continuar performs.
        if (ConstantesLib.INTENT_LOGIN == requestCode && Activity.RESULT_OK == resultCode) {
            if (dados!!.hasExtra("RESULTADO")) {
                Log.e("ResultMenuLib", "valor: ${dados.getParcelableExtra<ResultadoComunicacaoVO>("RESULTADO")}")
                val resultado = dados.getParcelableExtra<ResultadoComunicacaoVO>("RESULTADO")!!
                enviarResultado(Activity.RESULT_OK, resultado)
            }
        }
    }

    /**
     * The dialog cannot be cancelled by back or outside taps, and its OK button just dismisses it.
     */
    fun exibirMensagem(context : Context,  msg: String) {
        val alertDialog = AlertDialog.Builder(context)
        alertDialog.setMessage(msg)
        alertDialog.setTitle(getString(R.string.titulo_aviso))
        alertDialog.setCancelable(false)
        alertDialog.setPositiveButton(getString(R.string.label_OK), null)
        alertDialog.show()
    }



    /**
     * Creates one ScreenSlidePageFragment per NovidadeVO, built from its title and message, when
     * the ViewPager asks for that position. getCount limits the positions to the size of the list.
     */
    private inner class ScreenSlidePagerAdapter(fm: FragmentManager, var list : List<NovidadeVO>) :
        FragmentStatePagerAdapter(fm) {
        override fun getItem(position: Int): Fragment {
            return ScreenSlidePageFragment.newInstance(list.get(position).titulo, list.get(position).mensagem)
        }

        override fun getCount(): Int {
            return list.size
        }
    }
}
