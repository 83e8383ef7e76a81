/*
 * Keeps two small text files in the app's private internal storage: one holds a key and an
 * initialization vector written as "key:iv", the other holds any authentication text. Each write
 * replaces the whole file, since MODE_PRIVATE does not append. Reads of the key pair go through
 * cachedContent, a process-wide cache that salvarChaves does not refresh, so limparCache must be
 * called after saving before later reads will see the new values.
 */
package br.com.norvavan.maxportal.utils

import android.content.Context
import java.io.BufferedReader
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.InputStreamReader

class CryptoFileUtils {
    companion object {
        private const val FILEAuth = "FileMXS.pdf"
        private const val FILENAME = "BoringOldRecipes.pdf"
        var cachedContent: Pair<String, String>? = null

        fun salvarChaves(ctx: Context, key: String, vetorInicializacao: String){
            val stream = ctx.openFileOutput(FILENAME, Context.MODE_PRIVATE)
            stream.write("$key:$vetorInicializacao".toByteArray())
            stream.close()
        }

        fun salvarArquivoAuth(ctx: Context, conteudo: String){
            val stream = ctx.openFileOutput(FILEAuth, Context.MODE_PRIVATE)
            stream.write(conteudo.toByteArray())
            stream.close()
        }

        fun deletarArquivoAuth(ctx: Context){
            val deleted = ctx.deleteFile(FILEAuth)
            if(deleted) {
                println("Arquivo deletado com sucesso.")
            } else {
                println("Falha ao deletar o arquivo.")
            }
        }

        @Throws(FileNotFoundException::class)
        fun lerArquivoAuth(ctx: Context): String {
            val stream: FileInputStream = ctx.openFileInput(FILEAuth)
            return BufferedReader(InputStreamReader(stream)).use { it.readText() }
        }

        fun limparCache(){
            cachedContent = null
        }

        /**
         * Returns the cached pair when one is set. Otherwise it reads the whole file, splits it on
         * ':' and caches the first two parts, e.g. "abc:def" gives ("abc", "def"), and any parts
         * after a second ':' are dropped. Text with no ':' throws IndexOutOfBoundsException, and a
         * missing file throws FileNotFoundException.
         */
        fun lerChaveEmCache(ctx: Context): Pair<String, String> {
            if(cachedContent != null) {
                return cachedContent!!
            }

            val stream: FileInputStream = ctx.openFileInput(FILENAME)
            return BufferedReader(InputStreamReader(stream)).use { it.readText() }.split(':').run {
                cachedContent = Pair(this[0],this[1])
                return Pair(this[0],this[1])
            }
        }

        /**
         * Turns any read or parse failure into false, and also returns false when either part is
         * blank.
         */
        fun existeEmCache(ctx: Context): Boolean {
            return try {
                val result = lerChaveEmCache(ctx)
                result.first.isNotBlank() && result.second.isNotBlank()
            }catch (e: Exception) {
                false
            }
        }
    }
}
