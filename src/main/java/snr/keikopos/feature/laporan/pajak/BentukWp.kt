/*
 * Defines two fixed taxpayer forms, each carrying a display label.
 */
package snr.keikopos.feature.laporan.pajak

/** Bentuk Wajib Pajak. */
enum class BentukWp(val label: String) {
    ORANG_PRIBADI("Orang Pribadi"),
    BADAN("Badan")
}
