package snr.keikopos.shared.laporan

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.BarangVarianEntity

/** Stock-side data for the reports, read from the local database. */
class SumberDataStok {
    private val db get() = KeikoDatabase.getInstance()

    suspend fun varianSemua(): List<BarangVarianEntity> =
        db.daftar<BarangVarianEntity>("SELECT * FROM t_barang_varian ORDER BY kode_barang, rowid")
}
