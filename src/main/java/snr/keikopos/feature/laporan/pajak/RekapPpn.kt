package snr.keikopos.feature.laporan.pajak

/**
 * Figures are plain Doubles and derived values are not rounded here, so sums of many lines can
 * carry tiny binary fractions.
 */
data class RekapPpn(
    /** Total PPN keluaran atas penjualan (penyerahan ke pelanggan). */
    val keluaran: Double,
    /** Total PPN keluaran dari retur jual — MENGURANGI keluaran. */
    val returKeluaran: Double,
    /** Total PPN masukan atas pembelian (perolehan dari pemasok). */
    val masukan: Double,
    /** Total PPN masukan dari retur beli — MENGURANGI masukan. */
    val returMasukan: Double,
    /** Saldo hutang PPN kumulatif s.d. akhir masa. */
    val saldoHutangPpn: Double,
) {
    /**
     * Net values are recomputed on each read and may go negative when returns exceed the period's
     * sales or purchases.
     */
    val keluaranNeto get() = keluaran - returKeluaran
    val masukanNeto get() = masukan - returMasukan
    /** Kurang(+)/lebih(−) bayar = keluaran neto − masukan neto. */
    val kurangBayar get() = keluaranNeto - masukanNeto
}
