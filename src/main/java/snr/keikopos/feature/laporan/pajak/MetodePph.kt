/*
 * Lists two PPh methods, each carrying a fixed text label.
 */
package snr.keikopos.feature.laporan.pajak

enum class MetodePph(val label: String) {
    FINAL_UMKM("Final UMKM (PP)"),

    PEMBUKUAN("Pembukuan (tarif umum)"),
}
