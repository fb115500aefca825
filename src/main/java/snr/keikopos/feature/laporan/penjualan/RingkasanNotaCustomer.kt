package snr.keikopos.feature.laporan.penjualan

/** Totals of one customer's notes in the period (header of its group). */
data class RingkasanNotaCustomer(
    val jumlahNota: Int,
    val totalNetto: Double,
    val discAkhir: Double,
    val charge: Double,
    val bayar: Double,
    val sisa: Double,
    val labaKotor: Double,
)
