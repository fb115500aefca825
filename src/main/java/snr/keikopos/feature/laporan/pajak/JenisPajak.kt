/*
 * Maps each tax type to a code and a display label, and looks a type back up from either text,
 * giving null when nothing matches.
 */
package snr.keikopos.feature.laporan.pajak

/**
 * Jenis pajak beserta kode dan label tampilannya.
 */
enum class JenisPajak(val kode: String, val label: String) {
    PPN("PPN", "PPN kurang bayar"),
    PPH21("PPH21", "PPh 21 (potongan gaji)"),
    PPH23_REKANAN("PPH23_REKANAN", "PPh 23 rekanan"),
    PPH23_EKSPEDISI("PPH23_EKSPEDISI", "PPh 23 ekspedisi"),
    PPH_FINAL("PPH_FINAL", "PPh Final UMKM 0,5%"),
    PPH25("PPH25", "PPh 25 (angsuran)");

    companion object {
        /**
         * The input is trimmed and uppercased before it is compared, so " pph21 " finds PPH21,
         * because every code is stored in uppercase.
         */
        fun dariKode(kode: String): JenisPajak? =
            entries.firstOrNull { it.kode == kode.trim().uppercase() }

        fun dariLabel(label: String): JenisPajak? =
            entries.firstOrNull { normalkanLabel(it.label) == normalkanLabel(label) }
    }
}
