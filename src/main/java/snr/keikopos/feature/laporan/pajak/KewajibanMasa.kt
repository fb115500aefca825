package snr.keikopos.feature.laporan.pajak

/**
 * Kewajiban pajak sebulan. PPN hanya dihitung untuk PKP; PPh Final UMKM hanya
 * bila [finalUmkm]; PPh 23 dan PPh 21 selalu masuk total setor.
 */
data class KewajibanMasa(
    val pkp: Boolean,
    val finalUmkm: Boolean,
    val ppnKeluaran: Double = 0.0,
    val ppnMasukan: Double = 0.0,
    val pph23Rekanan: Double = 0.0,
    val pph23Ekspedisi: Double = 0.0,
    val pphFinal: Double = 0.0,
    /** Setoran pajak yang sudah tercatat. */
    val setoran: List<SetoranPajak> = emptyList(),
    /** True bila data setoran gagal dimuat. */
    val setoranGagalDimuat: Boolean = false,
    val pph21: Double = 0.0,
    val catatanPph21: String = ""
) {
    /**
     * Negative when input VAT exceeds output VAT, e.g. 1.000 − 1.500 gives −500; totalSetor clamps
     * this to zero rather than offsetting other taxes.
     */
    val ppnKurangBayar: Double get() = putaran2(ppnKeluaran - ppnMasukan)
    val pph23Total: Double get() = putaran2(pph23Rekanan + pph23Ekspedisi)
    /**
     * PPN counts only for PKP and only when positive; final UMKM tax only when finalUmkm. Example:
     * PKP, ppnKurangBayar −500, PPh 23 200, PPh 21 100 gives 300.
     */
    val totalSetor: Double
        get() = putaran2(
            (if (pkp) ppnKurangBayar.coerceAtLeast(0.0) else 0.0) +
                pph23Total +
                (if (finalUmkm) pphFinal else 0.0) +
                pph21
        )

    fun setoranJenis(
        jenis: JenisPajak,
        kewajiban: Double,
        masa: PeriodeSetor
    ): KewajibanPajak = AturanSetorPajak.ringkas(jenis, kewajiban, setoran, masa)
}
