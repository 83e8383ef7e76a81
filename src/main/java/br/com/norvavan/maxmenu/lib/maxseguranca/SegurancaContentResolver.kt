package br.com.norvavan.maxmenu.lib.maxseguranca

import android.content.ContentResolver
import android.net.Uri

import androidx.core.content.ContentResolverCompat

class SegurancaContentResolver {

    fun inicializarSeguranca(contentResolver: ContentResolver) {
        // Nothing is read unless the cursor has a first row; with no provider or no rows the
        // Seguranca fields keep their previous values.
        val cursor = ContentResolverCompat.query(
            contentResolver,
            Uri.parse("content://br.com.velvador.criptografiacontentprovider/seguranca"),
            null,
            null,
            null,
            null,
            null
        )

        if (cursor?.moveToFirst() == true) {
            Seguranca.CHAVE = cursor.getString(cursor.getColumnIndex("chave"))
            Seguranca.vetorInicializacao = cursor.getString(cursor.getColumnIndex("vetor"))
            // A failure reading "content" is swallowed, so CHAVE and vetorInicializacao stay set
            // even if content and CONTENT_FILE do not.
            try {
                Seguranca.content = cursor.getString(cursor.getColumnIndex("content"))
                // Both fields receive the same "content" column.
                Seguranca.CONTENT_FILE = cursor.getString(cursor.getColumnIndex("content"))
            } catch (e: Exception) {
            }
        }
        cursor?.close()
    }
}
