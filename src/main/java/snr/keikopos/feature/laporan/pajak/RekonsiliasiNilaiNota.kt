package snr.keikopos.feature.laporan.pajak

data class RekonsiliasiNilaiNota(
    /** Total DPP Nilai Lain × qty porsi DPP dari struk Penjualan BKP. */
    val dppBkp: Double,
    /** Total subtotal porsi non-BKP dari struk Penjualan Non-BKP. */
    val nonBkp: Double,
    /** Total nilai nota penjualan (grand total struk, bruto). */
    val nilaiNota: Double
) {
    /** Porsi diskon/potongan = gross porsi − nilai nota (0 bila tanpa potongan). */
    val porsiPotonganNonBkp get() = dppBkp + nonBkp - nilaiNota

    /** Cocok bila tidak ada porsi yang "hilang" (toleransi pembulatan 0,01). */
    val cocok get() = kotlin.math.abs(porsiPotonganNonBkp) <= AturanSetorPajak.EPS
}
