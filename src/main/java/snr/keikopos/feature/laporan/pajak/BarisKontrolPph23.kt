/*
 * Holds one journal entry row (date, journal number, account, description, counter account,
 * amount) for a PPh 23 control listing.
 */
package snr.keikopos.feature.laporan.pajak

data class BarisKontrolPph23(
    val tanggal: String, val noJurnal: String, val namaAkun: String,
    val keterangan: String, val lawan: String, val jumlah: Double
)
