package snr.keikopos.feature.laporan.pajak

/** Detail opname barang per lokasi; nilai = selisih dikali HPP. */
data class BarisOpname(
    val tanggal: String, val noTrx: String, val barang: String, val lokasi: String,
    val sebelum: Double, val sekarang: Double, val selisih: Double, val hpp: Double
) { val nilai: Double get() = putaran2(selisih * hpp) }
