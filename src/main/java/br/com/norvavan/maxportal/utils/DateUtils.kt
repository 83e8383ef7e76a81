/*
 * Parses a date string into a Date. When the input is null, it returns a date ten years in the
 * future instead.
 */
package br.com.norvavan.maxportal.utils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object DateUtils {
    fun parseDate(dateString: String?): Date {
        if (dateString == null) {
            val calendar = Calendar.getInstance()
            // A null input yields the current moment plus ten years.
            calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + 10)
            return calendar.time
        }

        // Only the date, 'T', hours and minutes are read. parse throws ParseException when the
        // text doesn't start with this pattern.
        val inputFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.ENGLISH)
        return inputFormat.parse(dateString)
    }
}
