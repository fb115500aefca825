/*
 * Holds a single tax deposit, linking the settled tax period to its payment and journal entry.
 */
package snr.keikopos.feature.laporan.pajak

data class SetoranPajak(
    val tanggal: String,          // dateFormat
    val jenis: JenisPajak,
    val masa: PeriodeSetor,       // masa pajak yang disetor/dilunasi
    val jumlah: Double,
    val ntpn: String,
    val noJurnal: String
)
