// Stand-in for the company's sign-in / API server (logar, imagens, senha, token FCM, tarefas, APKs) on 127.0.0.1.
package stubs.server

import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO
import kotlin.random.Random

class Cliente(var codigo: Int? = null, var codigoMaxima: Int? = null, var nome: String? = null)

data class Rotina(
    var nomeRotina: String? = null, var codigoRotina: Int? = null, var codigoVersao: Int? = null,
    var versao: String? = null, var packageName: String? = null, var linkDownload: String? = null,
    var linkAcesso: String? = null, var linkAcessoPDV: String? = null, var ativo: Boolean? = true,
    var codigoAmbiente: Int? = null, var descricaoAmbiente: String? = null, var dataLimiteAtualizacao: String? = null
)

class Tarefa(var codigo: Int = 0, var tipoDeOperacao: Int = 0, var dataDeCadastro: String? = null,
             var packageName: String? = null, var parametro: String? = null) {
    @Transient var processada = false
}

class Usuario(
    var login: String = "", var senha: String = "", var codigo: Int = 0, var nome: String? = null,
    var email: String? = null, var cliente: Cliente = Cliente(), var rotinas: MutableList<Rotina> = mutableListOf(),
    var idAparelho: String? = null, var bloqueado: Boolean = false,
    var hashes: MutableMap<String, Int> = mutableMapOf(), var tarefas: MutableList<Tarefa> = mutableListOf()
) {
    @Transient var accessToken: String? = null
    @Transient var tokenFCM: String? = null
    @Transient var idFCM: String? = null
}

private class Dados(var apks: MutableList<String> = mutableListOf(), var usuarios: MutableList<Usuario> = mutableListOf())

// União dos corpos que o app envia (UsuarioLoginVO, TokenFCM, ResultadoTarefaVO).
private class Pedido(
    var login: String? = null, var password: String? = null, var newPassword: String? = null,
    var identificadorUnicoAparelho: String? = null, var hashLiberacao: String? = null,
    var permiteAtualizarVinculo: Boolean = false, var codigoUsuario: Int? = null, var token: String? = null,
    var id: String? = null, var codigo: Int? = null
)

private fun configuracao(propriedade: String, ambiente: String): String? = System.getProperty(propriedade) ?: System.getenv(ambiente)

class ServidorStub(
    private val porta: Int = configuracao("maxportal.server.port", "MAXPORTAL_SERVER_PORT")?.toInt() ?: 0,
    private val chave: String = configuracao("maxportal.crypto.key", "MAXPORTAL_CRYPTO_KEY")!!,
    private val iv: String = configuracao("maxportal.crypto.iv", "MAXPORTAL_CRYPTO_IV")!!,
    dados: File = File("stubs/server/usuarios.json")
) {
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    /**
     * The users are read from the JSON file once and never written back. A new password, a changed
     * device binding, tokens and processed tasks therefore last only as long as this object,
     * whereas the sign-in server it imitates keeps a changed password.
     */
    private val base = gson.fromJson(dados.readText(), Dados::class.java)
    private var servidor: HttpServer? = null
    private var portaAtual = 0
    private var ultimaTarefa = 1000

    fun start(): Int {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), porta), 0)
        s.createContext("/") { atender(it) }
        s.start()
        servidor = s
        portaAtual = s.address.port
        return portaAtual
    }

    fun stop() {
        servidor?.stop(0)
        servidor = null
    }

    @Synchronized
    fun usuario(login: String): Usuario = base.usuarios.first { it.login == login }

    @Synchronized
    fun adicionarTarefa(login: String, tipoDeOperacao: Int, packageName: String? = null, parametro: String? = null): Tarefa =
        Tarefa(++ultimaTarefa, tipoDeOperacao, SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(Date()), packageName, parametro)
            .also { usuario(login).tarefas.add(it) }

    fun criptografar(texto: String): String = Base64.getEncoder().encodeToString(cifra(Cipher.ENCRYPT_MODE).doFinal(texto.toByteArray()))

    private fun descriptografar(texto: String?): String? =
        runCatching { String(cifra(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(texto!!.trim())), Charsets.UTF_8) }.getOrNull()

    private fun cifra(modo: Int) = Cipher.getInstance("AES/CBC/PKCS5Padding")
        .also { it.init(modo, SecretKeySpec(chave.toByteArray(), "AES"), IvParameterSpec(iv.toByteArray())) }

    @Synchronized
    private fun atender(t: HttpExchange) {
        val caminho = t.requestURI.path.trimEnd('/')
        val pedido = gson.fromJson(t.requestBody.readBytes().toString(Charsets.UTF_8), Pedido::class.java) ?: Pedido()
        when {
            caminho.endsWith(".apk") -> apk(t, caminho.substringAfterLast('/'))
            caminho.endsWith("/logar") -> logar(t, pedido)
            caminho.endsWith("/imagens-produtos") -> imagens(t, pedido)
            caminho.endsWith("/change-password") -> redefinirSenha(t, pedido)
            caminho.endsWith("/salvarDadosFCM") -> salvarToken(t, pedido)
            caminho.contains("/api/Comunicacao/ObterMinhasComunicacoes/") -> tarefas(t, caminho.substringAfterLast('/'))
            caminho.endsWith("/api/Comunicacao/MarcarComunicacaoComoProcessada") -> marcarProcessada(t, pedido)
            else -> responder(t, 404, erro("Recurso não encontrado"))
        }
    }

    private fun autenticar(p: Pedido): Usuario? {
        val login = descriptografar(p.login)
        val senha = descriptografar(p.password)
        return base.usuarios.firstOrNull { it.login == login && it.senha == senha }
    }

    private fun logar(t: HttpExchange, p: Pedido) {
        val u = autenticar(p) ?: return responder(t, 400, erro("Usuário ou senha inválidos"))
        if (u.bloqueado) return responder(t, 403, erro("Usuário bloqueado"))
        val hash = p.hashLiberacao.orEmpty()
        if (hash.isNotEmpty()) {
            val minutos = u.hashes[hash] ?: 0
            return if (minutos > 0) responder(t, 200, resultado(u, p, p.password, minutos, false))
            else responder(t, 403, erro("Hash de liberação expirado ou inválido"))
        }
        if (!u.idAparelho.isNullOrEmpty() && u.idAparelho != p.identificadorUnicoAparelho) {
            if (!p.permiteAtualizarVinculo) return responder(t, 200, resultado(u, p, p.password, 0, true))
            u.idAparelho = p.identificadorUnicoAparelho
        }
        responder(t, 200, resultado(u, p, p.password, 0, false))
    }

    private fun resultado(u: Usuario, p: Pedido, senha: String?, minutos: Int, solicitaIteracao: Boolean) = mapOf(
        "data" to mapOf(
            "access_token" to (u.accessToken ?: UUID.randomUUID().toString().also { u.accessToken = it }),
            "usuario" to mapOf("codigo" to u.codigo, "nome" to u.nome, "email" to u.email, "login" to p.login, "senha" to senha),
            "cliente" to u.cliente,
            "rotinaVersao" to u.rotinas.map { it.copy(linkDownload = it.linkDownload?.replace("{porta}", "$portaAtual")) },
            "identificadorUnico" to mapOf("tempoExpiracaoEmMinutos" to minutos, "solicitaIteracaoUsuario" to solicitaIteracao)
        ),
        "success" to true, "errors" to emptyList<String>()
    )

    private fun imagens(t: HttpExchange, p: Pedido) {
        val u = autenticar(p) ?: return responder(t, 400, erro("Usuário ou senha inválidos"))
        responder(t, 200, mapOf("data" to u.rotinas.map { mapOf("codigoRotina" to it.codigoRotina, "imagemBase64" to imagem(it.codigoRotina ?: 0)) },
            "success" to true, "errors" to emptyList<String>()))
    }

    private fun redefinirSenha(t: HttpExchange, p: Pedido) {
        val u = autenticar(p) ?: return responder(t, 400, erro("Login ou senha atual incorretos"))
        u.senha = descriptografar(p.newPassword) ?: return responder(t, 400, erro("Nova senha inválida"))
        responder(t, 200, resultado(u, p, p.newPassword, 0, false))
    }

    private fun salvarToken(t: HttpExchange, p: Pedido) {
        val u = base.usuarios.firstOrNull { it.codigo == p.codigoUsuario } ?: return responder(t, 400, erro("Usuário não encontrado"))
        u.tokenFCM = p.token
        u.idFCM = p.id
        responder(t, 200, mapOf("success" to true, "errors" to emptyList<String>()))
    }

    private fun portador(t: HttpExchange) = t.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")

    private fun tarefas(t: HttpExchange, codigo: String) {
        val u = base.usuarios.firstOrNull { "${it.codigo}" == codigo && it.accessToken != null && it.accessToken == portador(t) }
            ?: return responder(t, 401, erro("Não autorizado"))
        responder(t, 200, mapOf("data" to u.tarefas.filter { !it.processada }, "success" to true, "errors" to emptyList<String>()))
    }

    private fun marcarProcessada(t: HttpExchange, p: Pedido) {
        val u = base.usuarios.firstOrNull { it.accessToken != null && it.accessToken == portador(t) }
            ?: return responder(t, 401, erro("Não autorizado"))
        val tarefa = u.tarefas.firstOrNull { it.codigo == p.codigo } ?: return responder(t, 400, erro("Comunicação não encontrada"))
        tarefa.processada = true
        responder(t, 200, mapOf("success" to true, "errors" to emptyList<String>()))
    }

    private fun apk(t: HttpExchange, nome: String) {
        val conhecidos = base.apks + base.usuarios.flatMap { it.rotinas }.mapNotNull { it.linkDownload?.substringAfterLast('/') }
        if (nome !in conhecidos) return responder(t, 404, erro("Arquivo não encontrado"))
        // The body is 64 KiB of pseudo-random bytes seeded by the file name, so it is the same on
        // every request. Unlike a served package archive it cannot be installed; it only gives the
        // download a known size.
        val bytes = Random(nome.hashCode()).nextBytes(64 * 1024)
        t.responseHeaders.add("Content-Type", "application/vnd.android.package-archive")
        t.sendResponseHeaders(200, bytes.size.toLong())
        t.responseBody.use { it.write(bytes) }
    }

    // PNG de uma cor só, gerado na hora.
    private fun imagem(codigoRotina: Int): String {
        val figura = BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 8) for (y in 0 until 8) figura.setRGB(x, y, (codigoRotina * 0x3C6EF3) and 0xFFFFFF)
        val saida = ByteArrayOutputStream()
        ImageIO.write(figura, "png", saida)
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(saida.toByteArray())
    }

    private fun erro(mensagem: String) = mapOf("success" to false, "errors" to listOf(mensagem))

    private fun responder(t: HttpExchange, status: Int, corpo: Any) {
        val bytes = gson.toJson(corpo).toByteArray()
        t.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        t.sendResponseHeaders(status, bytes.size.toLong())
        t.responseBody.use { it.write(bytes) }
    }
}

fun main(args: Array<String>) {
    val servidor = ServidorStub(dados = File(args.firstOrNull() ?: "stubs/server/usuarios.json"))
    println("ServidorStub em http://127.0.0.1:${servidor.start()}/v1/")
}
