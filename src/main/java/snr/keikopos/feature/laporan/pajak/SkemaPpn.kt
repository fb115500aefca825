package snr.keikopos.feature.laporan.pajak

/** Skema tarif PPN penjualan. */
enum class SkemaPpn(val label: String) {
    /** Nilai lain 11/12 × harga, PPN 12%. Non-mewah. */
    NILAI_LAIN_11_12("PPN 12% x DPP nilai lain 11/12 (non-mewah)"),

    /** Barang mewah (PPnBM): PPN 12% × harga jual penuh. */
    TARIF_PENUH_12("PPN 12% x harga jual (barang mewah/PPnBM)")
}
