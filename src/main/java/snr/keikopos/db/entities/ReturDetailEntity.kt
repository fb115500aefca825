package snr.keikopos.db.entities

/** A return line as the stock reports read it (t_retur_jual_detail / t_retur_beli_detail); tanggal falls back to the note's. */
data class ReturDetailEntity(
    val noTrx: String,
    val tanggal: String? = null,
    val kodeBarang: String? = null,
    val unitId: String? = null,
    val varianId: String? = null,
    val qty: Double? = null,
    val isDeleted: Int = 0,
)
