package snr.keikopos.db

/** Access to the program's database for the report code. */
object DatabaseHelper {
    /**
     * A getter, so it follows getInstance when the database path setting changes.
     */
    val database: KeikoDatabase get() = KeikoDatabase.getInstance()
    val sumberDataProduksi get() = RepositoryHelper.sumberDataProduksi
}
