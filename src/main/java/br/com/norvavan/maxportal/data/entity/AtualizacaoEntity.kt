package br.com.norvavan.maxportal.data.entity

import androidx.room.Entity
import java.util.Date

/**
 * Versão e data limite de atualização de uma rotina, uma linha por login e rotina.
 */
@Entity(tableName = "atualizacao", primaryKeys = ["login", "codigoRotina"])
data class AtualizacaoEntity(
    val login: String,
    val versao: String,
    val dataLimite: Date,
    val codigoRotina: Int
)
