package snr.keikopos.feature.laporan.produksi

/**
 * Satu hasil terima SPK titip. Pemanggil mengisi [nilaiSerah] dengan harga kesepakatan dan
 * [nilaiTerima] dengan nilai serah bahan, jadi [selisih] (biaya jasa rekanan) = nilaiSerah - nilaiTerima.
 */
data class BarisSelisihSerahTerima(
    val tanggal: String,
    val noSpk: String,
    val noNota: String,
    val rekanan: String,
    val produk: String,
    val qty: Double,
    val nilaiSerah: Double,
    val nilaiTerima: Double,
) {
    /**
     * Example: nilaiSerah 500 and nilaiTerima 350 give selisih 150. It is negative when
     * nilaiTerima is larger.
     */
    val selisih: Double get() = nilaiSerah - nilaiTerima
}
