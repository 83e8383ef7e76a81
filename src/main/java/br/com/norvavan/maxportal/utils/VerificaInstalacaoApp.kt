package br.com.norvavan.maxportal.utils

import android.content.Context
import android.content.pm.PackageManager
import android.widget.Toast
import timber.log.Timber

/**
 * Classe auxiliar para verificar a instalação e versão de apps
 */
class VerificaInstalacaoApp {

    /**
     * Verifica se o produto está instalado.
     *
     * @param context Context - Contexto
     * @param packageName String - Nome do pacote
     * @return Boolean - Se está instalado ou não
     */
    fun isAppInstalado(context: Context, packageName: String): Boolean {
        return try {
            // Only the exception matters; the returned info is discarded.
            context.packageManager.getApplicationInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Verifica se o produto está atualizado pela versão.
     * Se não for passada versão atual é considerado atualizado.
     *
     * @param context Context - Contexto
     * @param packageName String - Nome do pacote
     * @param versaoAtual String? - Versão atual
     * @return Boolean - Se está atualizado ou não
     */
    fun isAppAtualizado(context: Context, packageName: String, versaoAtual: String?): Boolean {
        // A null released version counts as up to date without looking at the package.
        if (versaoAtual == null)
            return true
        try {
            // A package that isn't installed throws NameNotFoundException, caught below, so the
            // method returns false.
            context.packageManager.getPackageInfo(packageName, 0)?.let { pInfo ->
                val versionNameInstalada = pInfo.versionName
                // Only versions made of digits and dots are compared by number, e.g. "2.10.1"
                // checks as "2101". Anything else, like "1.2-beta", must equal versaoAtual
                // exactly.
                if (!isOnlyNumeric(versionNameInstalada.replace(".", "")))
                    return versionNameInstalada == versaoAtual
                else {
                    if (validarVersaoAtualizada(pInfo.versionName, versaoAtual)) {
                        return true
                    } else {
                        // The toast is shown only on the numeric path.
                        Toast.makeText(context, "Existem aplicações desatualizadas", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
        return false
    }

    private fun isBeta(versionName: String): Boolean {
        versionName.split("-beta").forEach {
            if ("-beta" == it) return true
        }
        return false
    }

    /**
     * matches needs the whole string to be digits, at least one, so "" counts as non-numeric.
     */
    private fun isOnlyNumeric(versao: String) = Regex("[0-9]+").matches(versao)

    /**
     * Obtém a versão atual instalada.
     * Caso não encontre já retorna esta informação.
     *
     * @param context Context - Contexto
     * @param packageName String - Nome do pacote
     * @return String - Versão atual instalada
     */
    fun obterVersaoAtualInstalada(context: Context, packageName: String): String {
        try {
            context.packageManager.getPackageInfo(packageName, 0)?.let { pInfo ->
                return pInfo.versionName
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
        // Returned both when the package is missing and on any other error.
        return "Não instalado"
    }

    /**
     * Faz a validação entre as versões atual instalada e disponível para download
     *
     * @param versaoInstalada String - Versão Atual Instalada
     * @param versaoLiberada String - Versão disponível para download
     * @return Boolean (True: Versão Atual / False: Possui versão para Download)
     */
    fun validarVersaoAtualizada(versaoInstalada: String, versaoLiberada: String): Boolean {
        // Only a result of 1 counts as current; the error result 0 counts as needing an update.
        return compararVersoes(versaoInstalada, versaoLiberada) == 1
    }

    /**
     * Compara versões apenas numéricas no padrão.
     *
     * @param versaoInstalada String - Versão atual instalada
     * @param versaoLiberada String - Versão liberada do versionName do app
     * @return Int (-1: Versão Instalada desatualizada / 0: Erro ao Comparar / 1: Versão Atual)
     */
    fun compararVersoes(versaoInstalada: String, versaoLiberada: String): Int {
        try {
            // The returns inside forEachIndexed leave compararVersoes itself. A segment missing on
            // either side counts as 0: "1.2" vs "1.2.5" gives -1 and "1.2.3" vs "1.2" gives 1.
            versaoInstalada.split(".").forEachIndexed { index, segmento ->
                val segmentoInstalado = segmento.toInt()
                val segmentoLiberado = versaoLiberada.split(".").getOrElse(index) { "0" }.toInt()

                if (segmentoInstalado > segmentoLiberado)
                    return 1
                if (segmentoLiberado > segmentoInstalado)
                    return -1
            }
            if (versaoLiberada.split(".").drop(versaoInstalada.split(".").size).any { it.toInt() > 0 }) return -1
        } catch (_: Exception) {
            // Also reached for non-numeric segments, such as "1.a".
            return 0
        }
        return 1
    }
}
