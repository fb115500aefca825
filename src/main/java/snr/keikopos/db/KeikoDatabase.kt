/*
 * Opens one SQLite file over JDBC and creates its schema on first use. It gives the DAOs three
 * entry points: query maps each row with a lambda, daftar maps rows onto a data-class constructor
 * by column name, and execute runs changes. Every statement runs on the IO dispatcher while
 * holding this instance's monitor, so statements on one instance never overlap on the single
 * connection. The companion keeps one instance and builds a new one when the configured path
 * changes.
 */
package snr.keikopos.db

import java.io.File
import java.sql.Connection
import java.sql.DriverManager
import java.sql.ResultSet
import kotlin.reflect.KClass
import kotlin.reflect.full.primaryConstructor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.db.dao.BarangDao
import snr.keikopos.db.dao.CustomReportDao
import snr.keikopos.db.dao.JenisProdukDao
import snr.keikopos.db.dao.JualOrderDetailDao
import snr.keikopos.db.dao.JualOrderHeadDao
import snr.keikopos.db.dao.PerusahaanDao
import snr.keikopos.db.dao.ReturDao
import snr.keikopos.db.dao.SettingTokoDao

/**
 * The program's one local SQLite database. The file is the setting `keikopos.db` (system property),
 * else env `KEIKOPOS_DB`, else `<user home>/.keikopos/keikopos.db`; schema.sql runs when it opens.
 */
class KeikoDatabase private constructor(val path: String) {

    /**
     * Opened on the first statement, not at construction. It creates the parent folder, connects,
     * then runs schema.sql one semicolon-separated statement at a time. If schema.sql is missing
     * from the classpath, the !! throws a NullPointerException.
     */
    private val koneksi: Connection by lazy {
        File(path).absoluteFile.parentFile?.mkdirs()
        DriverManager.getConnection("jdbc:sqlite:$path").also { c ->
            val skema = KeikoDatabase::class.java.getResource("/schema.sql")!!.readText()
            c.createStatement().use { st ->
                skema.split(";").map { it.trim() }.filter { it.isNotEmpty() }.forEach { st.execute(it) }
            }
        }
    }

    /**
     * Each call builds a new DAO bound to this instance.
     */
    fun perusahaanDao() = PerusahaanDao(this)
    fun jenisProdukDao() = JenisProdukDao(this)
    fun customReportDao() = CustomReportDao(this)
    /**
     * One DAO class serves both return tables; the argument selects the t_retur_jual_* or
     * t_retur_beli_* head and detail tables.
     */
    fun returJualDao() = ReturDao(this, "retur_jual")
    fun returBeliDao() = ReturDao(this, "retur_beli")
    fun jualOrderHeadDao() = JualOrderHeadDao(this)
    fun jualOrderDetailDao() = JualOrderDetailDao(this)
    fun settingTokoDao() = SettingTokoDao(this)
    fun barangDao() = BarangDao(this)

    /** Runs a parameterised query and maps each row with [baca]. */
    suspend fun <T> query(sql: String, vararg args: Any?, baca: (ResultSet) -> T): List<T> =
        withContext(Dispatchers.IO) {
            // The lock stops statements from different coroutines from interleaving on the one
            // shared Connection.
            synchronized(this@KeikoDatabase) {
                koneksi.prepareStatement(sql).use { ps ->
                    args.forEachIndexed { i, a -> ps.setObject(i + 1, a) }
                    // All rows are read into the list before the result set and statement are
                    // closed, so baca must not keep the ResultSet.
                    ps.executeQuery().use { rs -> buildList { while (rs.next()) add(baca(rs)) } }
                }
            }
        }

    /** Runs a parameterised query and maps each row onto [kelas]'s constructor (column a_b → parameter aB). */
    suspend fun <T : Any> daftar(kelas: KClass<T>, sql: String, vararg args: Any?): List<T> {
        // A class without a primary constructor fails here with a NullPointerException.
        val ctor = kelas.primaryConstructor!!
        return query(sql, *args) { rs ->
            val kolom = (1..rs.metaData.columnCount).associateBy { camelCase(rs.metaData.getColumnLabel(it)) }
            // A parameter with no matching column is passed only if it has no default, and then as
            // null. Optional parameters without a column keep their default values.
            ctor.callBy(ctor.parameters.filter { it.name in kolom || !it.isOptional }.associateWith { p ->
                val i = kolom[p.name] ?: return@associateWith null
                // SQL NULL is passed as null; the parameter's default does not replace it.
                val v = rs.getObject(i) ?: return@associateWith null
                // SQLite returns whole numbers as Integer or Long and reals as Double, so numbers
                // are converted to the parameter's type. Boolean is true for any non-zero value,
                // so is_deleted 1 gives true.
                when (p.type.classifier) {
                    String::class -> v.toString()
                    Int::class -> (v as Number).toInt()
                    Long::class -> (v as Number).toLong()
                    Double::class -> (v as Number).toDouble()
                    Boolean::class -> (v as Number).toInt() != 0
                    else -> v
                }
            })
        }
    }

    /**
     * Reified shorthand, so callers write daftar<T>(sql, ...) without passing T::class.
     */
    suspend inline fun <reified T : Any> daftar(sql: String, vararg args: Any?): List<T> = daftar(T::class, sql, *args)

    /** Runs a parameterised INSERT/UPDATE/DELETE and returns the rows it changed. */
    suspend fun execute(sql: String, vararg args: Any?): Int = withContext(Dispatchers.IO) {
        synchronized(this@KeikoDatabase) {
            koneksi.prepareStatement(sql).use { ps ->
                args.forEachIndexed { i, a -> ps.setObject(i + 1, a) }
                // Returns the count of rows changed, e.g. 0 when an UPDATE's WHERE matches
                // nothing.
                ps.executeUpdate()
            }
        }
    }

    companion object {
        /**
         * Only read and written inside the synchronized getInstance.
         */
        private var instance: KeikoDatabase? = null

        /**
         * Read on every getInstance call. The keikopos.db property wins over KEIKOPOS_DB, which
         * wins over the home-folder default.
         */
        val lokasiFile: String
            get() = System.getProperty("keikopos.db") ?: System.getenv("KEIKOPOS_DB")
                ?: "${System.getProperty("user.home")}/.keikopos/keikopos.db"

        /** The database of the current setting; a changed setting opens the new file. */
        @Synchronized
        fun getInstance(): KeikoDatabase {
            val p = lokasiFile
            // Returns the cached instance when its path equals the current setting; otherwise it
            // builds and caches one for the new path.
            return instance?.takeIf { it.path == p } ?: KeikoDatabase(p).also { instance = it }
        }

        /**
         * The first part keeps its case and later parts get a capital first letter, so na_per
         * becomes naPer.
         */
        private fun camelCase(kolom: String) =
            kolom.split('_').mapIndexed { i, s -> if (i == 0) s else s.replaceFirstChar { it.uppercase() } }.joinToString("")
    }
}
