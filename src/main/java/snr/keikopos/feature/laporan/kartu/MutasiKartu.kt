/*
 * Holds one row of date, transaction number, description, debit and credit amounts.
 */
package snr.keikopos.feature.laporan.kartu

data class MutasiKartu(
    val tanggal: String,
    val noTrx: String,
    val keterangan: String,
    val debit: Double,
    val kredit: Double,
)
