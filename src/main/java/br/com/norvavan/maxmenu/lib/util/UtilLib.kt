/*
 * Keeps an app's signed-in state on device storage and offers a few small helpers for defaults,
 * images and network responses. Folder paths are built under external storage from a fixed folder
 * chain plus an optional package name; the methods without a package name use a fixed default
 * package. A login result is saved as an encrypted ".mxs" file in that folder and also written to
 * the "Old" folder. It is read back by finding the first ".mxs" file, decrypting it and parsing it
 * with Gson. Deleting the files clears a boolean flag kept in SharedPreferences.
 */
package br.com.norvavan.maxmenu.lib.util

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.widget.Toast
import androidx.annotation.RequiresApi
import br.com.norvavan.maxmenu.lib.login.modelo.NovidadeVO
import br.com.norvavan.maxmenu.lib.login.modelo.ResultadoComunicacaoVO
import br.com.norvavan.maxmenu.lib.login.modelo.RotinaVersaoVO
import br.com.norvavan.maxmenu.lib.maxseguranca.Seguranca
import br.com.norvavan.mxsolucoes.R
import com.google.gson.Gson
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.FileReader
import java.io.IOException
import retrofit2.Response

class UtilLib {

    companion object {
        /**
         * Builds a new list on each call, holding five fixed title and text pairs in display
         * order.
         */
        fun getNovidadesPadrao(): ArrayList<NovidadeVO> {
            val novidades = ArrayList<NovidadeVO>()
            novidades.add(NovidadeVO(
                "Bem-vindo",
                "Líder em soluções de mobilidade para força de vendas, gestão comercial, logística e trade marketing, a Empresa Exemplo contribui para a gestão do negócio de atacadistas distribuidores desde 2009."
            ))

            novidades.add(NovidadeVO(
                "Vendas",
                "Soluções para o vendedor do atacado distribuidor."
            ))

            novidades.add(NovidadeVO(
                "Gestão Comercial",
                "Soluções para o diretor, gerente e supervisor comercial."
            ))

            novidades.add(NovidadeVO(
                "Logística",
                "Soluções para o motorista e gestor de logística."
            ))

            novidades.add(NovidadeVO(
                "Trade Marketing",
                "Soluções para o promotor de venda."
            ))

            return novidades
        }

        /**
         * Same as getPastaAppComPackageName with the default package name filled in.
         */
        fun getPastaApp(contexto: Context, pastaDowloads: Boolean, criarPasta: Boolean): String {
            return getPastaAppComPackageName(contexto,pastaDowloads,criarPasta,"br.com.norvavan.maxportal")
        }

        /**
         * When pastaDowloads is false, returns the internal files directory, with no trailing
         * separator and no folder creation. Otherwise it returns the external path, which ends
         * with a separator. The result is "" only when criarPasta is true, the folder is missing
         * and mkdirs fails.
         */
        fun getPastaAppComPackageName(contexto: Context, pastaDowloads: Boolean, criarPasta: Boolean, packageName: String): String {
            if (pastaDowloads) {
                val diretorioSelect = File(montarCaminhoPastaAppComPackageName(packageName,contexto))
                if (criarPasta && !diretorioSelect.exists()) {
                    return if (!diretorioSelect.mkdirs())
                        ""
                    else
                        montarCaminhoPastaAppComPackageName(packageName,contexto)
                } else {
                    return montarCaminhoPastaAppComPackageName(packageName,contexto)
                }
            } else {
                return contexto.filesDir.path
            }
        }

        /**
         * Same flow as getPastaAppComPackageName, but the path comes from the "Old" builder, which
         * depends on the API level.
         */
        fun getPastaAppComPackageNameOld(contexto: Context, pastaDowloads: Boolean, criarPasta: Boolean, packageName: String): String {
            if (pastaDowloads) {
                val diretorioSelect = File(montarCaminhoPastaAppComPackageNameOld(packageName,contexto))
                if (criarPasta && !diretorioSelect.exists()) {
                    return if (!diretorioSelect.mkdirs())
                        ""
                    else
                        montarCaminhoPastaAppComPackageNameOld(packageName,contexto)
                } else {
                    return montarCaminhoPastaAppComPackageNameOld(packageName,contexto)
                }
            } else {
                return contexto.filesDir.path
            }
        }

        /**
         * The contexto argument is not read. With packageName "a.b", the result ends in
         * ".../maxSolucoes/a.b/"; with "", it ends in ".../maxSolucoes/".
         */
        private fun montarCaminhoPastaAppComPackageName(packageName: String, contexto: Context):String {
            var caminho = Environment.getExternalStorageDirectory().path + File.separator + "Maxima Sistemas" + File.separator + "maxSolucoes" + File.separator

            if (packageName.isNotEmpty()) {
                caminho += packageName + File.separator
            }
            return caminho
        }

        /**
         * Below KITKAT the prefix stays empty, so packageName "a.b" yields the relative path
         * "a.b/", and an empty name yields "".
         */
        private fun montarCaminhoPastaAppComPackageNameOld(packageName: String, contexto: Context):String {
            var caminho = ""
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                caminho = Environment.getExternalStorageDirectory().path + File.separator + "Maxima Sistemas" + File.separator + "maxSolucoes" + File.separator
            }
            if (packageName.isNotEmpty()) {
                caminho += packageName + File.separator
            }
            return caminho
        }

        /**
         * Uses the public Downloads directory as the root instead of the external storage root.
         * The suffix is added the same way as in the other two builders.
         */
        private fun montarCaminhoPastaAppComPackageNameNew(packageName: String):String {
            var caminho = "${Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)!!.path}${File.separator}Maxima Sistemas${File.separator}maxSolucoes${File.separator}"
            if (packageName.isNotEmpty()) {
                caminho += packageName + File.separator
            }
            return caminho
        }

        @JvmStatic
        fun getDiretorioPadrao(contexto: Context, criarPasta: Boolean):String{
            return getDiretorio(contexto,criarPasta,"br.com.norvavan.maxportal")
        }

        @JvmStatic
        fun getDiretorio(contexto: Context, criarPasta: Boolean, packageName: String): String{
            return if (packageName.isEmpty()) {
                getPastaApp(contexto, true, criarPasta)
            } else {
                getPastaAppComPackageName(contexto, true, criarPasta, packageName)
            }
        }

        /**
         * Mirrors getDiretorio but uses the "Old" path builder when a package name is given.
         */
        fun getDiretorioOld(contexto: Context, criarPasta: Boolean, packageName: String): String{
            return if (packageName.isEmpty()) {
                getPastaApp(contexto, true, criarPasta)
            } else {
                getPastaAppComPackageNameOld(contexto, true, criarPasta, packageName)
            }
        }

        @JvmStatic
        fun getArquivoLogin(contexto: Context): File? {
            return getArquivoLoginComPackageName(contexto,"br.com.norvavan.maxportal")
        }

        @JvmStatic
        fun getArquivoLoginComPackageName(contexto: Context, packageName: String = ""): File? {
            val arquivos: Array<File?> = if (packageName.isEmpty()) {
                getDiretorioPadrao(contexto, false).run {
                    File(this).listFiles() ?: return null
                }
            } else {
                File(getDiretorio(contexto, false, packageName)).listFiles() ?: return null
            }

            // first file with the .mxs extension
            var fileCompleto: File? = null
            // listFiles gives no ordering guarantee, so when several ".mxs" files exist, which one
            // is returned depends on the file system.
            for (arquivo in arquivos) {
                if (arquivo!!.name.endsWith(".mxs")) {
                    fileCompleto = arquivo
                    break
                }
            }

            // Null when the folder holds no ".mxs" file.
            return fileCompleto
        }

        @JvmStatic
        fun getNomeArquivoLogin(contexto: Context): String? {
            return getNomeArquivoLoginComPackageName(contexto,"br.com.norvavan.maxportal")
        }

        @JvmStatic
        fun getNomeArquivoLoginComPackageName(contexto: Context, packageName: String = ""): String? {
            return getArquivoLoginComPackageName(contexto,packageName)?.name
        }

        @JvmStatic
        fun getResultadoArquivoLogin(contexto: Context): ResultadoComunicacaoVO?{
            return getResultadoArquivoLoginComPackageName(contexto,"br.com.norvavan.maxportal")
        }

        @JvmStatic
        fun getResultadoArquivoLoginComPackageName(contexto: Context, packageName: String = ""): ResultadoComunicacaoVO? {
            val seguranca = Seguranca()
            val login: ResultadoComunicacaoVO?

            try {
                // A null file from the lookup makes lerArquivo throw, which also lands in the
                // catch below.
                val loginData = lerArquivo(if (packageName.isEmpty()) getArquivoLogin(contexto) else getArquivoLoginComPackageName(contexto,packageName))
                val jsonLogin = seguranca.descriptografar(loginData)
                login = Gson().fromJson<ResultadoComunicacaoVO>(jsonLogin, ResultadoComunicacaoVO::class.java)
            } catch (erroLoadArquivoLocal: Exception) {
                // falls back to the auth content kept by Seguranca
                try {
                    // The fallback decrypts the content held by Seguranca. If it parses, that
                    // result is returned and the original error is not logged.
                    val jsonLogin = seguranca.descriptografar(seguranca.arquivoAuth)
                    return Gson().fromJson<ResultadoComunicacaoVO>(jsonLogin, ResultadoComunicacaoVO::class.java)
                } catch (erroLoadArquivoFixoRaiz: Exception) {}

                // Reached only when both sources fail; the message logged is from the first
                // failure.
                Log.e(UtilLib::class.java.simpleName, "Erro ao carregar o arquivo. Detalhes: ${erroLoadArquivoLocal.message}")
                return null
            }

            return login
        }

        @Throws(IOException::class)
        private fun lerArquivo(arquivo: File?): String {
            // The non-null assertion turns a missing login file into an exception for the caller
            // to catch.
            val caminho = arquivo!!.absoluteFile
            val br = BufferedReader(FileReader(caminho))
            val texto = StringBuilder()
            // Lines are appended without separators, so a file split over several lines is read as
            // one string before decryption.
            br.forEachLine { texto.append(it) }
            br.close()
            return texto.toString()
        }

        @JvmStatic
        fun excluirArquivoLogin(contexto: Context) {
            excluirArquivoLoginComPackageName(contexto,"br.com.norvavan.maxportal")
        }

        @JvmStatic
        fun setPrefLogado(contexto: Context, logado: Boolean) {
            // Uses the private "MAX_MENU_LIB" preferences file, and the key comes from a string
            // resource. setPrefLogado and getPrefLogado must keep using the same file name and
            // key.
            val pref = contexto.getSharedPreferences("MAX_MENU_LIB", Context.MODE_PRIVATE)
            pref.edit().putBoolean(contexto.getString(R.string.prefs_login_logado), logado).apply()
        }

        @JvmStatic
        fun getPrefLogado(contexto: Context): Boolean {
            val pref = contexto.getSharedPreferences("MAX_MENU_LIB", Context.MODE_PRIVATE)
            // Defaults to false when the flag was never written.
            return pref.getBoolean(contexto.getString(R.string.prefs_login_logado), false)
        }

        /**
         * Deletes every ".mxs" file in the package folder and does not create the folder. The flag
         * is set to false even when the folder cannot be listed or a delete fails.
         */
        fun excluirArquivoLoginComPackageName(contexto: Context, packageName: String) {
            File(getDiretorio(contexto, false, packageName)).listFiles()?.let {
                it.forEach {
                    if (it.name.endsWith(".mxs")) {
                        it.delete()
                    }
                }
            }
            setPrefLogado(contexto, false)
        }

        /**
         * Deletes only an exact name match, so a null name matches nothing. Unlike the method
         * above, it leaves the signed-in flag unchanged.
         */
        fun excluirArquivoLoginEspecifico(contexto: Context, packageName: String, nomeArquivo: String?) {
            File(getDiretorio(contexto, false, packageName)).listFiles()?.let {
                it.forEach {
                    if (nomeArquivo == it.name) {
                        it.delete()
                    }
                }
            }
        }

        @JvmStatic
        fun salvarResultadoLoginVO(contexto: Context, nomeArquivo: String?, conteudo: String): Boolean{
            return salvarResultadoLoginVOComPackageName(contexto,"br.com.norvavan.maxportal",nomeArquivo,conteudo)
        }

        @JvmStatic
        fun salvarResultadoLoginVOComPackageName(contexto: Context, packageName: String, nomeArquivo: String?, conteudo: String): Boolean {
            try {
                // When getDiretorio returns "" because mkdirs failed, File("") does not exist and
                // cannot be created, so the check below returns false.
                val caminho = getDiretorio(contexto,true, packageName)
                val diretorio = File(caminho)
                if (!diretorio.exists() && !diretorio.mkdirs()){
                    return false
                }
                // Whitespace is removed from the name, so "ab c" becomes "abc.mxs". A null name
                // becomes "null.mxs" through string templating. The name is appended straight to
                // the path, which relies on the separator at the end of the directory path.
                val loginFile = File("${caminho}${nomeArquivo?.replace("\\s".toRegex(), "")}.mxs")
                Seguranca().apply {
                    val textoCriptografado = criptografar(conteudo)
                    loginFile.writeText(textoCriptografado)
                    // Also stores a separately encrypted copy of the same content in the static
                    // Seguranca.CONTENT_FILE.
                    Seguranca.CONTENT_FILE = Seguranca().criptografar(conteudo)
                }
                try {
                    // The copy in the "Old" location is a best-effort write: its errors are only
                    // logged and do not change the result.
                    salvarArquivoDiretorioAntigo(contexto, packageName, nomeArquivo, conteudo)
                } catch (e: Exception) {
                    Log.i("ERROARQUIVOANTIGO",e.message.toString())
                }
            } catch (e: Exception) {
                // Any failure in creating the folder, encrypting or writing is shown to the user
                // as a short toast, and the method returns false.
                Toast.makeText(contexto, e.toString(), Toast.LENGTH_SHORT).show()
                return false
            }
            return true
        }

        private fun salvarArquivoDiretorioAntigo(
            contexto: Context,
            packageName: String,
            nomeArquivo: String?,
            conteudo: String
        ) {
            // Passes criarPasta as true but does not check for an empty path. If the folder cannot
            // be made, the write throws and the caller only logs it.
            val caminho = getDiretorioOld(contexto, true, packageName)
            val loginFile = File("${caminho}${nomeArquivo?.replace("\\s".toRegex(), "")}.mxs")
            Seguranca().apply {
                val textoCriptografado = criptografar(conteudo)
                loginFile.writeText(textoCriptografado)
                Seguranca.CONTENT_FILE = Seguranca().criptografar(conteudo)
            }
        }

        @RequiresApi(Build.VERSION_CODES.Q)
        fun writeToDownloads(contexto: Context, fileName: String, content: String): Boolean {
            val resolver = contexto.contentResolver
            val downloadsPath = "${Environment.DIRECTORY_DOWNLOADS}${File.separator}Maxima Sistemas${File.separator}maxSolucoes${File.separator}br.com.norvavan.maxportal${File.separator}"
            val targetFile = File(Environment.getExternalStoragePublicDirectory(downloadsPath), fileName)

            // Removes any file already at the target path before a new MediaStore entry with the
            // same display name is inserted.
            if (targetFile.exists()) {
                targetFile.delete()
            }

            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(MediaStore.MediaColumns.MIME_TYPE, "application/octet-stream")
                put(MediaStore.MediaColumns.RELATIVE_PATH, downloadsPath)
            }

            val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            if (uri != null) {
                try {
                    // content.toByteArray uses UTF-8, and use closes the stream even if write
                    // throws.
                    resolver.openOutputStream(uri)?.use { outputStream ->
                        outputStream.write(content.toByteArray())
                    }
                    return true
                } catch (e: Exception) {
                    Log.e("WriteToDownloads", "Erro ao escrever arquivo: ${e.message}")
                }
            }
            return false
        }

        @JvmStatic
        @Throws(IOException::class)
        fun salvarImagensNoDisco(
            contexto: Context,
            rotinaVersao: RotinaVersaoVO,
            diretorio: String,
            extensao: String
        ): String {
            val base64Image = rotinaVersao.imagemBase64
            if (base64Image != null) {
                // Drops a data-URI prefix up to the first comma, so "data:image/png;base64,AAAA"
                // becomes "AAAA". With no comma, indexOf gives -1 and the whole string is kept.
                val base64Data = base64Image.substring(base64Image.indexOf(',') + 1)
                val imageBytes = Base64.decode(base64Data.toByteArray(), Base64.DEFAULT)
                val dir = File(contexto.filesDir, diretorio)
                if (!dir.exists()) {
                    // mkdir creates only the last level, so diretorio must be a single folder name
                    // directly under filesDir.
                    dir.mkdir()
                }
                // extensao must include its dot: code 12 with ".png" gives "ROTINA_12.png".
                // Writing again to the same name overwrites the file.
                val imageFile = File(dir, "ROTINA_${rotinaVersao.codigoRotina}${extensao}")
                FileOutputStream(imageFile).use { fos ->
                    fos.write(imageBytes)
                    fos.flush()
                }
                return imageFile.absolutePath
            }
            return ""
        }

        @JvmStatic
        fun <T> fecharChamada(call: Response<T>?) {
            try {
                call?.raw()?.body()?.close()
            } catch (ignored: RuntimeException) {
            }
            try {
                call?.errorBody()?.close()
            } catch (ignored: RuntimeException) {
            }
            try {
                call?.raw()?.close()
            } catch (ignored: RuntimeException) {
            }
        }
    }
}
