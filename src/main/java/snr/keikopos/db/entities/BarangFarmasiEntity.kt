package snr.keikopos.db.entities

/** Pharmacy data of an item; kategoriObat is OBAT_BEBAS, OBAT_TERBATAS, OBAT_KERAS, PSIKOTROPIKA, NARKOTIKA or OBAT_HERBAL. */
data class BarangFarmasiEntity(
    val kodeBarang: String,
    val kategoriObat: String? = null,
    val bentukSediaan: String? = null,
    val noRegBpom: String? = null,
    val het: Double? = null,
    val indikasi: String? = null,
    val komposisi: String? = null,
    val dosis: String? = null,
    val aturanPakai: String? = null,
    val kemasan: String? = null,
)
