/*
 * One flat row joining transaction header fields with a single indexed account line and its debet
 * and kredit amounts.
 */
package snr.keikopos.feature.laporan.html_builder

data class JurnalUmumBaris(
    val noTrx: String,
    val tanggal: String,
    val jenis: String,
    val keteranganHead: String,
    val idx: Int,
    val kodeAkun: String,
    val namaAkun: String,
    val keterangan: String,
    val debet: Double,
    val kredit: Double
)
