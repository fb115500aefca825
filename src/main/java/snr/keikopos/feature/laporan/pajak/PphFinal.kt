package snr.keikopos.feature.laporan.pajak

/**
 * Rekap PPh Final per bulan.
 */
data class PphFinal(
    val perBulan: List<Pair<OmzetBulan, Double>>,
    val total: Double,
    val lewatBatas: Boolean,
    val masaTahunan: Boolean = true,
    /** Tarif final yang berlaku (%). */
    val tarifPersen: Double = 0.5,
    /** Omzet di luar POS yang ikut diuji batas. */
    val omzetAgregat: Double = 0.0,
    val pembebasanOp: Boolean = false,
) {
    /**
     * The three totals are recomputed from perBulan on every read; they are never stored, so they
     * stay consistent with the list after copy().
     */
    val totalBruto: Double get() = perBulan.sumOf { it.first.nilai }
    val totalRetur: Double get() = perBulan.sumOf { it.first.retur }
    /**
     * Gross minus returns is carried per month in neto, so totalNeto summing it month by month
     * keeps the same net basis that totalDiuji adds omzetAgregat onto.
     */
    val totalNeto: Double get() = perBulan.sumOf { it.first.neto }
    /** Total omzet yang diuji batas — POS + agregat di luar POS. */
    val totalDiuji: Double get() = totalNeto + omzetAgregat
}
