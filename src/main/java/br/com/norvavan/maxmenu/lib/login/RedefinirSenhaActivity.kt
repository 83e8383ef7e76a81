/*
 * Lets a user change their password against the server and keeps the locally stored login result
 * in step. onCreate loads the saved login result through UtilLib and finishes early if that result
 * reports no success or the intent lacks the package extra; when the intent marks the user as
 * logged in, it fills a locked login field. The button and the keyboard action both go through
 * verificarPermissaoAlterar, which checks storage permission before redefinirSenha validates the
 * three fields, encrypts them with Seguranca and sends them asynchronously through the Retrofit
 * service. On a successful reply the new encrypted password is written into the held login result,
 * which is serialized with Gson and saved back to the login file. A progress dialog and the
 * animated button show the request running, and snackbars report how it ended.
 */
package br.com.norvavan.maxmenu.lib.login

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import br.com.norvavan.maxmenu.lib.api.ApiServiceLib
import br.com.norvavan.maxmenu.lib.login.modelo.ResultadoComunicacaoVO
import br.com.norvavan.maxmenu.lib.login.modelo.UsuarioLoginVO
import br.com.norvavan.maxmenu.lib.maxseguranca.Seguranca
import br.com.norvavan.maxmenu.lib.util.ConstantesLib
import br.com.norvavan.maxmenu.lib.util.MaxMenuLib
import br.com.norvavan.maxmenu.lib.util.UtilLib
import br.com.norvavan.maxmenu.lib.util.permissaoArmazenamentoConcebida
import br.com.norvavan.mxsolucoes.R

import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson

import kotlinx.android.synthetic.main.redefinir_senha_activity_padrao.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RedefinirSenhaActivity : AppCompatActivity() {
    private val seguranca = Seguranca()
    private var isLogado = false
    /**
     * Read once while the activity object is being built, before onCreate runs, so it goes through
     * MaxMenuLib.contexto rather than this activity; onCreate then uses its success flag to decide
     * whether to continue.
     */
    private var resultadoComunicacaoLogin: ResultadoComunicacaoVO = getResultadoLoginMaxPortal()
    /**
     * Holds the dialog from the latest exibirProgressDialog call so removerProgressDialog can
     * dismiss it; each call replaces the reference.
     */
    private var progressBar: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.redefinir_senha_activity_padrao)
        setSupportActionBar(this.redefinir_senha_activity_toolbar)
        supportActionBar?.title = ""

        //Verifica Permissão para acesso ao armazenamento externo (Salvar arquivo .mxs)
        permissaoArmazenamentoConcebida()

        //Botão Redefinir Senha
        this.redefinir_senha_activity_btn_alterar_senha.setOnClickListener {
            verificarPermissaoAlterar()
        }

        //Botão Voltar
        this.redefinir_senha_activity_btn_voltar.setOnClickListener {
            onBackPressed()
        }

        //EditText Senha Nova focus
        redefinir_senha_activity_edt_senha_nova.setOnEditorActionListener(TextView.OnEditorActionListener { _, id, _ ->
            if (id == EditorInfo.IME_ACTION_SEND ||
                id == EditorInfo.IME_ACTION_DONE ||
                id == EditorInfo.IME_ACTION_UNSPECIFIED ||
                id == EditorInfo.IME_NULL
            ) {
                verificarPermissaoAlterar()
                return@OnEditorActionListener true
            }
            return@OnEditorActionListener false
        })

        //Verifica se o arquivo de configuração existe, se não finaliza a activity.
        if (!resultadoComunicacaoLogin.success) {
            Toast.makeText(this, getString(R.string.text_sem_arquivo_login), ConstantesLib.TIME_LENGTH_LONG).show()
            finish()
            return
        }

        //Verifica se tem o package name no extra
        if (!intent.hasExtra("br.com.norvavan.maxportal")) {
            Toast.makeText(this, getString(R.string.text_sem_package_name), Toast.LENGTH_LONG).show()
            finish()
            return
        }

        // Only a LOGADO extra equal to true locks the login field to the decrypted stored login
        // and shows the client and user names; a false value and a missing extra both hide the two
        // name views.
        if (intent.hasExtra("LOGADO")) {
            if (intent.getBooleanExtra("LOGADO", false)) {
                isLogado = true
                this.redefinir_senha_activity_edt_login.isEnabled = false
                this.redefinir_senha_activity_edt_login.setText(seguranca.descriptografar(resultadoComunicacaoLogin.data.usuario.login))
                redefinir_senha_activity_nome_cliente.text = resultadoComunicacaoLogin.data.cliente.nome
                redefinir_senha_activity_nome_usuario.text = resultadoComunicacaoLogin.data.usuario.nome
            } else {
                redefinir_senha_activity_nome_cliente.visibility = View.GONE
                redefinir_senha_activity_nome_usuario.visibility = View.GONE
            }
        } else {
            redefinir_senha_activity_nome_cliente.visibility = View.GONE
            redefinir_senha_activity_nome_usuario.visibility = View.GONE
        }
    }


    /**
     * A submission is dropped without a message when permission is not granted; a successful
     * change rewrites the login file, so storage access comes first.
     */
    fun verificarPermissaoAlterar() {
        if (permissaoArmazenamentoConcebida()) {
            redefinirSenha()
        }
    }

    /**
     * Stops at the first failing rule. All three field errors are set together only when all three
     * fields are empty; with the login filled and both passwords empty, only the current-password
     * error shows. Equal passwords are compared untrimmed and reported by snackbar rather than as
     * a field error.
     */
    fun validarSenhas(): Boolean {
        if (redefinir_senha_activity_edt_login.text!!.isEmpty() && redefinir_senha_activity_edt_senha_atual.text!!.isEmpty() && redefinir_senha_activity_edt_senha_nova.text!!.isEmpty()) {
            redefinir_senha_activity_edt_login.setError(getString(R.string.error_preencha_login))
            redefinir_senha_activity_edt_senha_atual.setError(getString(R.string.error_preencha_senha))
            redefinir_senha_activity_edt_senha_nova.setError(getString(R.string.error_preencha_nova_senha))
            return false
        } else if (redefinir_senha_activity_edt_login.text!!.isEmpty()) {
            this.redefinir_senha_activity_edt_login.setError(getString(R.string.error_preencha_login))
            return false
        } else if (redefinir_senha_activity_edt_senha_atual.text!!.isEmpty()) {
            this.redefinir_senha_activity_edt_senha_atual.setError(getString(R.string.error_preencha_senha))
            return false
        } else if (redefinir_senha_activity_edt_senha_nova.text!!.isEmpty()) {
            this.redefinir_senha_activity_edt_senha_nova.setError(getString(R.string.error_preencha_nova_senha))
            return false
        } else if (redefinir_senha_activity_edt_senha_atual.text.toString() == redefinir_senha_activity_edt_senha_nova.text.toString()) {
            exibirSnackBar(getString(R.string.error_senhas_iguais))
            return false
        } else {
            return true
        }
    }

    /**
     * A null result from UtilLib becomes an empty ResultadoComunicacaoVO, so the field is never
     * null.
     */
    fun getResultadoLoginMaxPortal(): ResultadoComunicacaoVO {
        val resultadoLogin = UtilLib.getResultadoArquivoLogin(MaxMenuLib.contexto)

        return resultadoLogin ?: ResultadoComunicacaoVO()
    }

    fun redefinirSenha() {
        if (!validarSenhas()){
            return
        }

        // Started before the request is built; the outcomes handled in onResponse end it through
        // finalizarAnimacaoBotao.
        this.redefinir_senha_activity_btn_alterar_senha.startAnimation()

        // The trimmed login picks the value passed to ApiServiceLib: a login containing
        // "rvermelho." gives true, any other gives false.
        val temHomologacao = this.redefinir_senha_activity_edt_login.text.toString().trim().contains("rvermelho.")
        var apiServiceLib = ApiServiceLib(temHomologacao).service

        // The login and the new password are trimmed before and after encryption and the current
        // password only before.
        val login = seguranca.criptografar(this.redefinir_senha_activity_edt_login.text.toString().trim()).trim()
        val senha = seguranca.criptografar(this.redefinir_senha_activity_edt_senha_atual.text.toString().trim())
        val newSenha = seguranca.criptografar(this.redefinir_senha_activity_edt_senha_nova.text.toString().trim()).trim()

        // newPassword in this object is also the value saved to the login file after the server
        // accepts it.
        val usuarioLoginVO = UsuarioLoginVO(login, senha, newSenha)

        val call: Call<ResultadoComunicacaoVO> = apiServiceLib.redefinirSenha(usuarioLoginVO)

        // Shown right before enqueue; the finally block in onResponse and the body of onFailure
        // dismiss it.
        exibirProgressDialog(this, getString(R.string.text_redefinindo_senha))

        // On Android, Retrofit's enqueue delivers these callbacks on the main thread, which lets
        // them update views directly.
        call.enqueue(object : Callback<ResultadoComunicacaoVO> {
            override fun onResponse(call: Call<ResultadoComunicacaoVO>?, response: Response<ResultadoComunicacaoVO>?) {
                try {
                    if (response!!.isSuccessful) {
                        val resultado = response.body()!!
                        if (resultado.success) {
                            //Salva a nova senha no arquivo de login.
                            resultadoComunicacaoLogin.data.usuario.senha = usuarioLoginVO.newPassword

                            // The whole held login result, now carrying the new encrypted
                            // password, is serialized back to JSON.
                            val stringResultado = Gson().toJson(resultadoComunicacaoLogin)
                            // The stored file name has its .mxs extension removed before the save,
                            // e.g. "conta.mxs" becomes "conta"; a null name stays null.
                            val nomeArquivo = UtilLib.getNomeArquivoLogin(this@RedefinirSenhaActivity)?.replace(".mxs", "")

                            if (UtilLib.salvarResultadoLoginVO(this@RedefinirSenhaActivity, nomeArquivo, stringResultado)) {
                                //Atualiza Botão para Confirmar (Redefinido).
                                exibirSnackBar(getString(R.string.success_senha_alterada_sucesso))
                                finalizarAnimacaoBotao("#00D556", R.drawable.ic_confirma_progress_button)

                                onBackPressed()
                            } else {
                                // A failed save ends the activity with RESULT_CANCELED and a
                                // message string as RESULTADO, although the server has already
                                // accepted the new password.
                                enviarResultado(Activity.RESULT_CANCELED, "Não foi possível gravar o arquivo de login")
                            }
                        } else {
                            // Only the first error the server sent is shown.
                            exibirSnackBar(resultado.errors[0])
                            finalizarAnimacaoBotao("#FF008D", R.drawable.ic_erro_progress_button)
                        }
                    } else {
                        try {
                            // On a non-2xx status the error body is parsed as a
                            // ResultadoComunicacaoVO; an absent body, non-JSON text or an empty
                            // error list throws and lands in the catch below.
                            val result = Gson().fromJson(response.errorBody()?.string(), ResultadoComunicacaoVO::class.java)
                            exibirSnackBar(result.errors[0])
                            finalizarAnimacaoBotao("#FF008D", R.drawable.ic_erro_progress_button)
                        } catch (e: Exception) {
                            Log.e("altSenha", getString(R.string.error_autenticar) + e.message)
                            exibirSnackBar(getString(R.string.error_autenticar) + getString(R.string.error_verifique_conexao))
                            finalizarAnimacaoBotao("#FF008D", R.drawable.ic_erro_progress_button)
                        }
                    }
                } catch (ex: Exception) {
                    // This catch also covers a null response, a null body or a result without
                    // errors reaching the non-null assertions and the index above.
                    Log.e("altSenha", ex.toString())
                    exibirSnackBar(getString(R.string.error_autenticar) + getString(R.string.error_verifique_conexao))
                    finalizarAnimacaoBotao("#FF008D", R.drawable.ic_erro_progress_button)
                } finally {
                    // Runs on every path, so the response is closed and the wait dismissed even
                    // when parsing or saving throws.
                    UtilLib.fecharChamada(response)
                    removerProgressDialog()
                }
            }

            // Called when the request could not be made or no response was read; the dialog is
            // dismissed and a connection error shown.
            override fun onFailure(call: Call<ResultadoComunicacaoVO>?, t: Throwable?) {
                removerProgressDialog()
                exibirSnackBar(getString(R.string.error_conexao))
            }
        })
    }

    fun exibirSnackBar(msg: String) {
        // The snackbar is anchored to the activity's coordinator layout; the empty action listener
        // leaves "FECHAR" only dismissing it.
        val snackbar = Snackbar.make(
            findViewById(R.id.coordinator_layout_redefinir_senha),
            msg,
            Snackbar.LENGTH_LONG
        ).setAction("FECHAR", View.OnClickListener {})
        snackbar.setActionTextColor(Color.parseColor("#e57bb5"))
        snackbar.show()
    }

    /**
     * Ends the button's loading state with the given color and icon, e.g. "#00D556" with the
     * confirmation icon on success or "#FF008D" with the error icon on failure, then reverts it
     * after 1500 ms so it can be pressed again.
     */
    private fun finalizarAnimacaoBotao(cor: String, imagem: Int) {
        //Atualiza Botão para Confirmar.
        this.redefinir_senha_activity_btn_alterar_senha.doneLoadingAnimation(
            Color.parseColor(cor),
            BitmapFactory.decodeResource(
                this.resources,
                imagem
            )
        )

        //Depois de alguns segundos reverte o botão ao normal.
        Handler().postDelayed({
            redefinir_senha_activity_btn_alterar_senha.revertAnimation()
        }, 1500)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return super.onOptionsItemSelected(item)
    }

    //FUNCOES ESPECIFICAS
    /*Exibe um ProgressDialog com uma mensagem*/
    fun exibirProgressDialog(context: Context, msg: String) {
        // Not cancelable, so the dialog stays up until removerProgressDialog is called.
        progressBar = ProgressDialog(context)
        progressBar?.setMessage(msg)
        progressBar?.setCancelable(false)
        progressBar?.setIndeterminate(true)
        progressBar?.show()
    }

    /* Fecha o ProgressDialog */
    fun removerProgressDialog() {
        // Does nothing when no dialog has been shown yet.
        progressBar?.dismiss()
    }

    /*Exibe uma messagem em um Alert*/
    fun exibirMensagem(context: Context, msg: String) {
        // A modal alert titled with titulo_aviso; the OK button has no listener, so pressing it
        // just closes the dialog.
        val builder = AlertDialog.Builder(context)
        builder.setMessage(msg)
        builder.setTitle(getString(R.string.titulo_aviso))
        builder.setCancelable(false)
        builder.setPositiveButton(getString(R.string.label_OK), null)
        builder.show()
    }

    //FUNCOES COMUNS
    /*Devolve o resultado para a Activity que chamou*/
    fun enviarResultado(operacao: Int, resultado: Any) {
        // The launching intent is reused as the result, so the caller gets its own extras back
        // plus RESULTADO.
        val data: Intent = this.intent
        // A ResultadoComunicacaoVO has every routine's imagemBase64 cleared in place before it is
        // attached; any other value must be a String, or the cast throws.
        if (resultado is ResultadoComunicacaoVO) {
            //Remove a imagemBase64 do resultado.
            for (rotina in resultado.data.rotinaVersao) {
                rotina.imagemBase64 = null
            }
            data.putExtra("RESULTADO", resultado)
        } else {
            data.putExtra("RESULTADO", resultado as String)
        }
        // The result is set before finish so the caller receives this code and data.
        this.setResult(operacao, data)
        this.finish()
    }
}
