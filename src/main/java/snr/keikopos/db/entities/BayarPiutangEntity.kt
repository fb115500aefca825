package snr.keikopos.db.entities

/** A customer's payment of receivables (t_bayar_piutang). */
data class BayarPiutangEntity(
    val noTrx: String,
    val tanggal: String? = null,
    val customer: String? = null,
    val namaCustomer: String? = null,
    val keterangan: String? = null,
    val bayar: Double? = null,
    val isDeleted: Int = 0,
)
