package snr.keikopos.feature.laporan.custom

/** Hasil validasi spesifikasi; sah bila tidak ada galat. */
data class HasilValidasiSpec(val galat: List<GalatSpec> = emptyList(), val peringatan: List<String> = emptyList()) {
    /**
     * Warnings never affect validity; only entries in galat make it invalid.
     */
    val sah: Boolean get() = galat.isEmpty()
}
