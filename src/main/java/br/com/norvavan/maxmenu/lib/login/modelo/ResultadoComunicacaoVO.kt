package br.com.norvavan.maxmenu.lib.login.modelo

import android.os.Parcelable

import androidx.annotation.NonNull

import kotlinx.android.parcel.Parcelize

/*
 * Classe que simula a comunicação com o Web services.
 */
@Parcelize
class ResultadoComunicacaoVO (
    var data: DadosComunicacaoVO = DadosComunicacaoVO(),
    var success: Boolean = false,
    var errors: Array<String> = arrayOf()
    
) : Parcelable {

    // Verifica se a rotina (representada pelo packageName) está disponível
    fun rotinaDisponivel(@NonNull packageName: String): RotinaVersaoVO? {
        var rotinaVersaoRetorno: RotinaVersaoVO? = null

        // single() throws NoSuchElementException when no rotina matches and
        // IllegalArgumentException when several do. Both are caught, so null means zero or
        // duplicate matches for the package.
        try {
            // Filtra a lista das rotinas que combinam com o Package
            var listaRotinasFiltrada = ArrayList<RotinaVersaoVO>()
            data.rotinaVersao.forEach {
                // The packageName comparison is exact and case-sensitive.
                if (it.packageName == packageName) {
                    listaRotinasFiltrada.add(it)
                }
            }

            // Retorna apenas se houver exatamente uma rotina para o package.
            rotinaVersaoRetorno = listaRotinasFiltrada.single()

        } catch (e: NoSuchElementException) {

        } catch (e: IllegalArgumentException) {

        }

        return rotinaVersaoRetorno
    }
}
