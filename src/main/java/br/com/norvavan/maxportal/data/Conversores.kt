/*
 * Room converters that map a Date to epoch milliseconds and back, with null staying null.
 */
package br.com.norvavan.maxportal.data

import androidx.room.TypeConverter
import java.util.Date

class Conversores {

    @TypeConverter
    fun deTimestamp(valor: Long?): Date? = valor?.let { Date(it) }

    @TypeConverter
    fun paraTimestamp(data: Date?): Long? = data?.time
}
