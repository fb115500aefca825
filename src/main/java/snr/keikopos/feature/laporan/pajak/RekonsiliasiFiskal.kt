package snr.keikopos.feature.laporan.pajak

data class RekonsiliasiFiskal(
    /** Laba komersial berjalan s.d. masa ini. */
    val labaKomersial: Double,
    val koreksiPositif: List<KoreksiFiskal> = emptyList(),
    val koreksiNegatif: List<KoreksiFiskal> = emptyList(),
    /** Kompensasi kerugian fiskal. */
    val kompensasiKerugian: Double = 0.0
) {
    /**
     * Each total is rounded to two decimals before labaFiskal, so PKP is based on the rounded
     * sums.
     */
    val totalPositif get() = putaran2(koreksiPositif.sumOf { it.nominal })
    val totalNegatif get() = putaran2(koreksiNegatif.sumOf { it.nominal })
    val labaFiskal get() = putaran2(labaKomersial + totalPositif - totalNegatif)

    /** PKP = laba fiskal − kompensasi kerugian (minimal 0), dibulatkan ke ribuan ke bawah. */
    val penghasilanKenaPajak: Double
        get() {
            val raw = (labaFiskal - kompensasiKerugian).coerceAtLeast(0.0)
            // Floors to whole thousands after clamping, e.g. 1,234,567.89 becomes 1,234,000; a
            // loss beyond compensation yields 0, never negative.
            return kotlin.math.floor(raw / 1000.0) * 1000.0
        }
}
