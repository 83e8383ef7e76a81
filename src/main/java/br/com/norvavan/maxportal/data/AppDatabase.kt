/*
 * Room database for the atualizacao table, with Conversores storing its Date column as a
 * timestamp. getInstance lazily builds one shared instance named maxportal.db from the application
 * context. @Synchronized keeps two threads from both building it on first use.
 */
package br.com.norvavan.maxportal.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import br.com.norvavan.maxportal.data.dao.AtualizacaoDao
import br.com.norvavan.maxportal.data.entity.AtualizacaoEntity

@Database(entities = [AtualizacaoEntity::class], version = 1, exportSchema = false)
@TypeConverters(Conversores::class)
abstract class AppDatabase : RoomDatabase() {

    abstract fun AtualizacaoDao(): AtualizacaoDao

    companion object {
        private var instancia: AppDatabase? = null

        @Synchronized
        fun getInstance(context: Context): AppDatabase? {
            if (instancia == null) {
                instancia = Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "maxportal.db").build()
            }
            return instancia
        }
    }
}
