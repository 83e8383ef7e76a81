/*
 * Wraps the MaxMenu login library behind one static entry point: it starts the login and
 * password-reset screens, logs in without a screen, reads and deletes the stored login result,
 * fetches product images, and exchanges tasks and FCM tokens with the server. Every member lives
 * in the companion object and shares the lateinit contexto, so inicializar must run before any
 * member that reads it. Server calls build an ApiServiceLib whose boolean flag comes from
 * verificarHabilitarSaoPaulo on the user's login, or on the configured endereco when the login is
 * null. Results reach the caller through Retrofit callbacks, Kotlin lambdas, or, for images, a
 * blocking call.
 */
package br.com.norvavan.maxmenu.lib.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log

import br.com.norvavan.maxmenu.lib.api.ApiServiceLib
import br.com.norvavan.maxmenu.lib.login.LoginActivity
import br.com.norvavan.maxmenu.lib.login.RedefinirSenhaActivity
import br.com.norvavan.maxmenu.lib.login.modelo.ApiResponse
import br.com.norvavan.maxmenu.lib.login.modelo.ContinuarComoVO
import br.com.norvavan.maxmenu.lib.login.modelo.LoginService
import br.com.norvavan.maxmenu.lib.login.modelo.ResultadoComunicacaoSimplesVO
import br.com.norvavan.maxmenu.lib.login.modelo.ResultadoComunicacaoTarefasVO
import br.com.norvavan.maxmenu.lib.login.modelo.ResultadoComunicacaoTokenFcmVO
import br.com.norvavan.maxmenu.lib.login.modelo.ResultadoComunicacaoVO
import br.com.norvavan.maxmenu.lib.login.modelo.ResultadoTarefaVO
import br.com.norvavan.maxmenu.lib.login.modelo.RotinaVersaoVO
import br.com.norvavan.maxmenu.lib.login.modelo.TarefaVO
import br.com.norvavan.maxmenu.lib.login.modelo.TokenFcmVO
import br.com.norvavan.maxmenu.lib.login.modelo.UsuarioLoginVO
import br.com.norvavan.maxmenu.lib.login.modelo.UsuarioVO
import br.com.norvavan.maxmenu.lib.maxseguranca.Seguranca
import br.com.norvavan.maxmenu.lib.maxseguranca.SegurancaContentResolver

import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.LinkedHashMap

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MaxMenuLib {
    /**
     * contexto is the only shared field, and members read it without passing it along. Reading it
     * before inicializar throws UninitializedPropertyAccessException.
     */
    companion object {

        //Usada internamente
        lateinit var contexto: Context

        /**
         * Call this once, early, with a Context that outlives the library's use, because it is
         * kept in a static field and reused by later calls.
         */
        @JvmStatic
        fun inicializar(contexto: Context) {
            // contexto is assigned before the security setup, so it is available even when that
            // setup throws. Exceptions from inicializarSeguranca are logged and not rethrown.
            this.contexto = contexto
            try {
                val segurancaContentResolver = SegurancaContentResolver()
                segurancaContentResolver.inicializarSeguranca(contexto.contentResolver)
            } catch (ex: Exception) {
                Log.e("MaxMenuLib", "Erro ao inicializar a segurança: ${ex.message}")
            }
        }

        /**
         * Logs out by deleting the default package's login file through UtilLib; the
         * package-specific files are removed only by excluirArquivoComPackageName.
         */
        @JvmStatic
        fun sair() {
            UtilLib.excluirArquivoLogin(contexto)
        }

        /////////////////////////////////////////////////////////
        ////LOGAR VIA ACTIVITY
        /////////////////////////////////////////////////////////

        /**
         * Exibe um tela de login onde o resultado será retornado para o caller
         *
         * @param activity
         */
        @JvmStatic
        fun exibirTelaLogin(activity: Activity) =
            logarComTela(activity, false, UsuarioLoginVO())


        /**
         * The result comes back to the caller's onActivityResult under
         * ConstantesLib.INTENT_REDEFINIR_SENHA. The package extra uses the default package name as
         * both key and value.
         */
        @JvmStatic
        fun exibirTelaRedefinirSenha(
            activity: Activity,
            jaLogado: Boolean
        ) {

            //Activity de redefinição de senha
            val intentRedefinirSenhaActivity =
                Intent(activity, RedefinirSenhaActivity::class.java)

            //Usuário logado per packagename
            intentRedefinirSenhaActivity.putExtra(
                "br.com.norvavan.maxportal",
                "br.com.norvavan.maxportal"
            )
            // LOGADO tells RedefinirSenhaActivity whether the user is already logged in.
            intentRedefinirSenhaActivity.putExtra("LOGADO", jaLogado)

            // Tela de redefinição de senha
            activity.startActivityForResult(
                intentRedefinirSenhaActivity,
                ConstantesLib.INTENT_REDEFINIR_SENHA
            )
        }

        /**
         * Same as exibirTelaRedefinirSenha, except that the package extra carries the caller's
         * packageName under the same fixed key, so the reset applies to that package's login.
         */
        @JvmStatic
        fun exibirTelaRedefinirSenhaComPackageName(
            activity: Activity,
            jaLogado: Boolean,
            packageName: String
        ) {

            //Activity de redefinição de senha
            val intentRedefinirSenhaActivity =
                Intent(activity, RedefinirSenhaActivity::class.java)

            //Usuário logado per packagename
            intentRedefinirSenhaActivity.putExtra(
                "br.com.norvavan.maxportal",
                packageName
            )
            // The flag travels under the same LOGADO key as in the default variant.
            intentRedefinirSenhaActivity.putExtra("LOGADO", jaLogado)

            // Tela de redefinição de senha
            activity.startActivityForResult(
                intentRedefinirSenhaActivity,
                ConstantesLib.INTENT_REDEFINIR_SENHA
            )
        }

        /**
         * Package-specific counterpart of sair; it only touches the file that belongs to
         * packageName.
         */
        @JvmStatic
        fun excluirArquivoComPackageName(packageName: String) {
            UtilLib.excluirArquivoLoginComPackageName(contexto, packageName)
        }

        /////////////////////////////////////////////////////////
        ////LOGAR SEM ACTIVITY (RETORNA UM CONTINUACAO_VO)
        /////////////////////////////////////////////////////////

        /**
         * Efetua o login de usuário, sem utilizar a tela de login. Retorna de forma assíncrona um
         * usuário logado com o token, em caso bem-sucedido
         * @param usuarioLoginVO
         * @param retornarBodySemConverter
         * @param retorno
         */
        @JvmStatic
        fun logarSemTela(
            usuarioLoginVO: UsuarioLoginVO,
            retornarBodySemConverter: Boolean = false,
            retorno: (apiResponse: ApiResponse) -> Unit
        ) {
            // Builds a new LoginService on the shared contexto and forwards every ApiResponse to
            // retorno unchanged. retornarBodySemConverter passes through as given, and this method
            // adds no threading of its own.
            LoginService(contexto).logarSync(usuarioLoginVO, retornarBodySemConverter)
            { apiResponse ->
                retorno.invoke(apiResponse)
            }
        }

        /**
         * Efetua o login do usuário, usando a tela de login. O login efetuado no usuário padrão,
         * o app que utilizar outro usuário específico deverá utilizar logarComTela
         *
         * @param activity Activity
         * @param modoDebug
         * @param usuarioLoginVO
         */
        @JvmStatic
        fun logarComTela(
            activity: Activity,
            modoDebug: Boolean,
            usuarioLoginVO: UsuarioLoginVO
        ) {
            //Activity de resultado da tela de login
            val intentLoginActivity =
                Intent(activity, LoginActivity::class.java)

            //Usuário logado per packagename
            intentLoginActivity.putExtra(
                "br.com.norvavan.maxportal",
                "br.com.norvavan.maxportal"
            )
            // The debug flag travels under the BUILDCONFIG-BUILD key. exibirTelaLogin always
            // passes false here together with an empty UsuarioLoginVO.
            intentLoginActivity.putExtra("BUILDCONFIG-BUILD", modoDebug)
            // The UsuarioLoginVO travels as an extra, so LoginActivity receives any credentials
            // the caller filled in. The result arrives under ConstantesLib.INTENT_LOGIN.
            intentLoginActivity.putExtra("USUARIO_LOGIN", usuarioLoginVO)

            // Tela de login
            activity.startActivityForResult(
                intentLoginActivity,
                ConstantesLib.INTENT_LOGIN
            )
        }

        /**
         * Reads the default package's stored login result and returns null when UtilLib finds
         * none.
         */
        @JvmStatic
        fun getResultadoLoginMaxPortal(): ResultadoComunicacaoVO? {
            return UtilLib.getResultadoArquivoLogin(contexto)
        }

        @JvmStatic
        fun getResultadoLoginComPackageName(packageName: String): ResultadoComunicacaoVO? {
            // The package-specific file is tried first.
            val resultado = UtilLib.getResultadoArquivoLoginComPackageName(contexto, packageName)
            // If that file has no result, the default file is read instead, so null is returned
            // only when both are absent. A present package result is never merged with the default
            // one.
            return if (resultado == null)
                getResultadoLoginMaxPortal()
            else
                resultado
        }

        /////////////////////////////////////////////////////////
        ////MÉDODOS - BUSCAR RESULTADO
        /////////////////////////////////////////////////////////


        private fun verificarHabilitarSaoPaulo(usuarioCriptografado: String): Boolean {

            // The value is decrypted with Seguranca, trimmed, and tested for the substring
            // "rvermelho.". If decryption throws, the same test runs on the trimmed raw value, so
            // an unencrypted login or address still selects the flag. Any other input yields
            // false.
            try {
                //Verifica o servidor que está sendo logado
                val seguranca = Seguranca()
                val usuarioDescriptografado =
                    seguranca.descriptografar(usuarioCriptografado.trim())

                if (usuarioDescriptografado.contains("rvermelho."))
                    return true
            } catch (error: Exception) {
                if (usuarioCriptografado.trim().contains("rvermelho."))
                    return true
            }
            return false
        }

        /////////////////////////////////////////////////////////
        ////NOTIFICAÇÕES
        /////////////////////////////////////////////////////////

        /**
         * Atualiza o token FCM (Firebase) armazenado, caso exista um novo valor
         * @param novoToken
         * @param continuarComoVO
         */
        @Deprecated("Aparentemente não utiliza mais")
        @JvmStatic
        fun atualizarTokenFCM(
            contexto: Context,
            novoToken: String,
            continuarComoVO: ContinuarComoVO
        ) {
            // The user comes from the stored communication result inside continuarComoVO.
            val usuario = continuarComoVO.resultadoComunicacaoVO.data.usuario
            // Reads the token through the shared contexto, not the contexto parameter, and gets
            // null when reading fails.
            val token = obterTokenFCMSalvo()
            // Nothing is sent when no token is stored; otherwise only the token text is replaced,
            // and the rest of the stored TokenFcmVO is reused.
            if (token != null) {
                token.token = novoToken
                // The server choice falls back to the configured endereco when the user's login is
                // null. ConfiguracaoLib gets the shared MaxMenuLib.contexto because the parameter
                // shadows the companion field.
                val servidor = usuario.login ?: ConfiguracaoLib(MaxMenuLib.contexto).endereco
                salvarToken(
                    contexto,
                    token,
                    usuario,
                    verificarHabilitarSaoPaulo(servidor!! /*TODO: CORRIGIR*/)
                )
            }
        }

        /**
         * @param continuarComoVO
         */
        @Deprecated("Aparentemente não utiliza mais")
        @JvmStatic
        fun salvarTokenFCM(
            contexto: Context,
            tokenFcmVO: TokenFcmVO,
            continuarComoVO: ContinuarComoVO
        ) {
            // Unlike atualizarTokenFCM, this sends the given TokenFcmVO whether or not one is
            // already stored.
            val usuario = continuarComoVO.resultadoComunicacaoVO.data.usuario
            val servidor = usuario.login ?: ConfiguracaoLib(MaxMenuLib.contexto).endereco
            salvarToken(
                contexto,
                tokenFcmVO,
                usuario,
                verificarHabilitarSaoPaulo(servidor!! /*TODO: CORRIGIR*/)
            )
        }

        @Deprecated("Aparentemente não utiliza mais")
        private fun salvarToken(
            contexto: Context,
            tokenData: TokenFcmVO,
            usuario: UsuarioVO,
            usarSaoPaulo: Boolean
        ) {

            // Each call builds a new ApiServiceLib for this user and flag, so no service instance
            // is shared between calls.
            val apiService = ApiServiceLib(usarSaoPaulo, usuario).service

            val loginUsuario =
                UsuarioLoginVO(usuario.login!!/*TODO: CORRIGIR*/, usuario.senha!! /*TODO: CORRIGIR*/)

            //Envia o token atual para o servidor

            apiService.salvarTokenDoFCM(tokenData)
                .enqueue(object : Callback<ResultadoComunicacaoTokenFcmVO?> {
                    // The runs in this callback happen asynchronously, after the enqueue call has
                    // returned.
                    override fun onResponse(
                        call: Call<ResultadoComunicacaoTokenFcmVO?>,
                        response: Response<ResultadoComunicacaoTokenFcmVO?>
                    ) {
                        try {
                            // The token is stored locally only after the server accepts it, so a
                            // rejected send leaves the previous stored token in place.
                            if (response.isSuccessful) {
                                try {
                                    // Uses the contexto parameter captured by the callback. A
                                    // failure to persist is logged, and the response is still
                                    // closed in finally.
                                    ConfiguracaoLib(contexto).tokenFCM = tokenData
                                } catch (ex: Exception) {
                                    Log.e("SALVARTOKEN", ex.toString())
                                }
                            } else {
                                Log.e(
                                    "FCMTOKEN", "Erro ao enviar token fcm \nId: " +
                                            tokenData.id
                                )
                            }
                        } catch (ex: Exception) {
                            Log.e("SalvaToken", ex.toString())
                        } finally {
                            // The response is closed on every path, including when persisting
                            // throws.
                            UtilLib.fecharChamada(response)
                        }
                    }

                    // Transport failures are only logged; the caller gets no signal and nothing
                    // retries.
                    override fun onFailure(call: Call<ResultadoComunicacaoTokenFcmVO?>, t: Throwable) {
                        Log.e(
                            "FCMTOKEN", "Erro ao enviar token fcm \nId: " +
                                    tokenData.id
                        )
                    }
                })
        }

        /////////////////////////////////////////////////////////
        ////BUSCAR IMAGENS
        /////////////////////////////////////////////////////////


        /**
         * Carrega uma lista com caminho e nome das rotinas salvas no aparelho
         * @param contexto do app
         * @param loginCriptografado
         * @param senhaCriptografada
         * @param diretorio
         * @param extensao
         * @return HashMap<String, String>
         */
        @JvmStatic
        fun carregarImagensProdutos(
            contexto: Context,
            loginCriptografado: String?,
            senhaCriptografada: String?,
            diretorio: String,
            extensao: String
        ): HashMap<String, String> {

            // Blocks on a synchronous Retrofit call, so it must run off the main thread, where
            // Android would throw NetworkOnMainThreadException. IOException from the call reaches
            // the caller.
            val listaRotinaVersaoVO = obterListaImagensProdutosBase64(loginCriptografado, senhaCriptografada)

            // A LinkedHashMap keeps the server's order. Two entries with the same codigoRotina end
            // in one key, and the later one wins.
            val mapa: HashMap<String, String> = LinkedHashMap()

            listaRotinaVersaoVO.forEach {
                // Each value is whatever UtilLib.salvarImagensNoDisco returns for that entry,
                // keyed by the codigoRotina as text.
                mapa[it.codigoRotina.toString()] = UtilLib.salvarImagensNoDisco(contexto, it, diretorio, extensao)
            }

            Log.e("mapa: ", mapa.toString())

            return mapa
        }

        /**
         * Obtém do servidor a lista de imagens de produtos em Base64
         *
         * @param loginCriptografado
         * @param senhaCriptografada
         * @return List<RotinaVersaoVO>
         */
        private fun obterListaImagensProdutosBase64(
            loginCriptografado: String?,
            senhaCriptografada: String?
        ): List<RotinaVersaoVO> {

            // Both credentials are required; if either one is null, no request is made and an
            // empty list is returned.
            if (loginCriptografado != null && senhaCriptografada != null) {

                //Verifica o servidor que está sendo logado
                val usarSaoPaulo =
                    Seguranca().descriptografar(loginCriptografado).trim().contains("rvermelho.")

                // Unlike the task calls, this ApiServiceLib gets no UsuarioVO, only the flag.
                val apiService = ApiServiceLib(usarSaoPaulo).service
                val requestLoginVO = UsuarioLoginVO(loginCriptografado, senhaCriptografada)

                //Busca a lista de imagens do servidor
                val respostaImagens = apiService.obterImagens(requestLoginVO).execute()

                //Lista retornada pelo servidor ou uma lista vazia
                val listaRotinaVersaoVO =
                    if (respostaImagens.body()?.data != null) respostaImagens.body()!!.data!!
                    else
                        mutableListOf<RotinaVersaoVO>()

                //Retorna a lista de imagens que foi selecionada
                return listaRotinaVersaoVO
            }
            //Sem credenciais, retorna uma lista vazia
            return mutableListOf<RotinaVersaoVO>()
        }

        /////////////////////////////////////////////////////////
        ////TAREFAS
        /////////////////////////////////////////////////////////

        /**
         * Faz a busca no server, valida as tarefas retornadas e executa se houver necessidade
         *
         * @param contexto
         * @param continuarComoVO
         * @param tratarTarefas
         * @param tratarErro
         */
        @JvmStatic
        fun efetuarBuscaTarefasDoServer(
            contexto: Context,
            continuarComoVO: ContinuarComoVO,
            tratarTarefas: (ArrayList<TarefaVO>?) -> Unit,
            tratarErro: () -> Unit
        ) {
            // Reads the token and the user from the stored login result in continuarComoVO.
            val resultadoComunicacao = continuarComoVO.resultadoComunicacaoVO

            val token = resultadoComunicacao.data.access_token
            val usuario = resultadoComunicacao.data.usuario

            // With a null access_token no request is made and tratarErro is called.
            token?.let {
                // Falls back to the configured endereco when the user's login is null, the same
                // way the token methods do.
                val servidor = usuario.login ?: ConfiguracaoLib(MaxMenuLib.contexto).endereco

                //ObterTarefas
                obterTarefasDoServer(
                    it,
                    usuario,
                    verificarHabilitarSaoPaulo(servidor!! /*TODO: CORRIGIR*/), //endereço é o servidor
                    { tratarTarefas(it) },
                    { tratarErro() }
                )
            } ?: tratarErro()
        }

        /**
         * Sends the result of one task. resposta may be null, and dataExpiracao is sent as the
         * execution date. The lambdas run asynchronously.
         */
        @JvmStatic
        fun notificarResolucaoDaTarefaParaOServer(
            token: String,
            tarefa: Int,
            resposta: String?,
            dataExpiracao: Date,
            usuario: UsuarioVO,
            sucesso: () -> Unit,
            tratarErro: () -> Unit
        ) {

            // This server choice uses the shared contexto for the fallback address.
            val servidor = usuario.login ?: ConfiguracaoLib(contexto).endereco

            // Named arguments map dataExpiracao onto dataExecutada and tarefa onto codTarefa.
            notificarRespostaDaTarefaParaOServer(
                token = token,
                usuario = usuario,
                usarSaoPaulo = verificarHabilitarSaoPaulo(servidor!! /*TODO: CORRIGIR*/),
                codTarefa = tarefa,
                conteudo = resposta,
                dataExecutada = dataExpiracao,
                sucesso = { sucesso() },
                erro = { tratarErro() }
            )
        }

        @JvmStatic
        private fun obterTarefasDoServer(
            token: String,
            usuario: UsuarioVO,
            usarSaoPaulo: Boolean,
            validarTarefas: (ArrayList<TarefaVO>?) -> Unit = {},
            erro: () -> Unit = {}
        ) {
            // The service is built for this user, and the token is sent as a Bearer Authorization
            // header.
            val apiService = ApiServiceLib(usarSaoPaulo, usuario).service

            // The user's codigo is passed to the endpoint as text, for example 42 becomes "42".
            apiService.obterTarefasDoServer(
                "Bearer $token",
                usuario.codigo!! /*TODO: CORRIGIR*/.toString()
            )
                .enqueue(object : Callback<ResultadoComunicacaoTarefasVO?> {
                    override fun onResponse(
                        call: Call<ResultadoComunicacaoTarefasVO?>,
                        response: Response<ResultadoComunicacaoTarefasVO?>
                    ) {
                        try {
                            // A successful response can still hand a null list to validarTarefas
                            // when the body or its tarefas is null.
                            if (response.isSuccessful) {
                                // This call sits inside the try, so if the caller's tratarTarefas
                                // throws, the exception is logged and erro runs after tarefas were
                                // already delivered.
                                validarTarefas(response.body()?.tarefas)
                            } else {
                                Log.e("TARSERV", "Erro ao receber tarefas do server")
                                // An HTTP error calls erro with no details; the status code is not
                                // passed on.
                                erro()
                            }
                        } catch (ex: Exception) {
                            Log.e("TARSERV", ex.toString())
                            erro()
                        } finally {
                            // The response is closed on every path, whatever the callbacks do.
                            UtilLib.fecharChamada(response)
                        }
                    }

                    // A network failure reaches the caller only through erro; the Throwable itself
                    // is not passed on.
                    override fun onFailure(call: Call<ResultadoComunicacaoTarefasVO?>, t: Throwable) {
                        Log.e("TARSERV", "Erro ao receber tarefas do server")
                        erro()
                    }
                })
        }

        @JvmStatic
        private fun notificarRespostaDaTarefaParaOServer(
            token: String,
            usuario: UsuarioVO,
            usarSaoPaulo: Boolean,
            codTarefa: Int,
            conteudo: String?,
            dataExecutada: Date,
            sucesso: () -> Unit = {},
            erro: () -> Unit = {}
        ) {

            val apiService = ApiServiceLib(usarSaoPaulo, usuario).service

            // A null conteudo is sent as an empty string, so the server never receives a null
            // result.
            apiService.notificarTarefaConcluidaParaOServer(
                "Bearer $token",
                ResultadoTarefaVO(codTarefa, conteudo ?: "", dataExecutada)
            )
                .enqueue(object : Callback<ResultadoComunicacaoSimplesVO?> {
                    override fun onResponse(
                        call: Call<ResultadoComunicacaoSimplesVO?>,
                        response: Response<ResultadoComunicacaoSimplesVO?>
                    ) {
                        try {
                            // Success means only that the HTTP status was successful; the body is
                            // not inspected.
                            if (response.isSuccessful) {
                                Log.e("TARCONC", "Envio de notificacao da tarefa concluido")
                                // As in obterTarefasDoServer, if sucesso throws, the catch below
                                // also calls erro.
                                sucesso()
                            } else {
                                Log.e("TARSERV", "Erro ao receber tarefas do server")
                                erro()
                            }
                        } catch (ex: Exception) {
                            Log.e("TARSERV", ex.toString())
                            erro()
                        } finally {
                            // The response is closed on every path, including when sucesso or erro
                            // throws.
                            UtilLib.fecharChamada(response)
                        }
                    }

                    override fun onFailure(
                        call: Call<ResultadoComunicacaoSimplesVO?>,
                        t: Throwable
                    ) {
                        // A transport failure is logged and then reported to the caller through
                        // erro, with no retry.
                        Log.e("TARSERV", "Erro ao receber tarefas do server")
                        erro()
                    }
                })
        }

        /////////////////////////////////////////////////////////
        ////PRIVADOS
        /////////////////////////////////////////////////////////


        @Deprecated("Aparentemente não utiliza mais")
        private fun obterTokenFCMSalvo(): TokenFcmVO? {
            // Stays null when ConfiguracaoLib throws, which callers treat as no stored token.
            var tokenFcm: TokenFcmVO? = null

            try {
                // Reads through the shared contexto, so inicializar must have run first.
                tokenFcm = ConfiguracaoLib(contexto).tokenFCM
            } catch (ex: Exception) {
                Log.e("GETTOKEN", ex.toString())
            }

            return tokenFcm
        }

        @Deprecated("Aparentemente não utiliza mais")
        fun verificarSeExisteTokenFCMSalvo(contexto: Context): Boolean {
            try {
                val tokenFcm = ConfiguracaoLib(contexto).tokenFCM
                // All three parts must hold: a non-empty token, a non-empty id and a codigoUsuario
                // other than 0. For example, codigoUsuario 0 returns false even when both strings
                // are present.
                return (tokenFcm.token.isNotEmpty() &&
                        tokenFcm.id.isNotEmpty() &&
                        tokenFcm.codigoUsuario != 0)
            } catch (ex: Exception) {
                // Any exception while reading the stored token is logged and reported as false, so
                // a read error cannot be told apart from a missing token.
                Log.e("GETTOKEN", ex.toString())
            }

            return false
        }


    }

}
