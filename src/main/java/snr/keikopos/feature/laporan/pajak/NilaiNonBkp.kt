package snr.keikopos.feature.laporan.pajak

/* ──────────────────────────────────────────────────────────────
   NILAI NON-BKP
   ────────────────────────────────────────────────────────────── */

/** Hasil agregasi nilai Non-BKP sebuah masa: nilai per nota serta
 *  penanda nota mana yang punya rincian — nota tanpa rincian
 *  TIDAK ikut diagregasi sebagai 0, tampil "-" dan dikecualikan dari total. */
internal data class NilaiNonBkp(
    val nilai: Map<String, Double>,
    /** Bagian BKP-nya saja per nota ber-rincian — dasar rekonsiliasi. */
    val bkpNet: Map<String, Double>,
    val adaDetail: Set<String>,
    val tanpaDetail: Set<String>,
    /** Barang ber-flag Non-BKP yang muncul di nota periode (untuk pengingat). */
    val barang: List<String>,
) {
    /**
     * Sums only notes with line details, so notes without them count neither as 0 nor as any
     * value.
     */
    val total: Double
        get() = adaDetail.sumOf { nilai[it] ?: 0.0 }

    /** Nilai per nota untuk kolom "Nilai Non-BKP": "-" bila tak ada rinciannya. */
    fun tampil(nota: String, fmt: (Double) -> String) =
        if (nota in tanpaDetail) "-" else fmt(nilai[nota] ?: 0.0)

    /** Catatan untuk sheet PPN: rekonsiliasi nota ber-rincian + nota tanpa rincian. */
    fun catatan(
        fmt: (Double) -> String,
        dppNota: (String) -> Double,
        discAkhirNota: (String) -> Double,
    ): List<String> = buildList {
        // DPP is taken from the same detailed notes as the Non-BKP total, so both sides of the
        // reconciliation cover one set.
        val dppBkp = adaDetail.sumOf { dppNota(it) }
        val non = total
        // Nilai nota ber-rincian: bagian BKP + Non-BKP, dikurangi potongan akhir
        val nilaiNota = adaDetail.sumOf { (bkpNet[it] ?: 0.0) + (nilai[it] ?: 0.0) - discAkhirNota(it) }
        // When the result does not match, the message names the end-discount share on non-BKP
        // lines, which does not reduce DPP.
        val r = RekonsiliasiNilaiNota(dppBkp, non, nilaiNota)
        add(
            if (r.cocok)
                "Rekonsiliasi nilai nota: DPP BKP ${fmt(dppBkp)} + Nilai Non-BKP ${fmt(non)} = ${fmt(r.nilaiNota)} (baris Non-BKP: nilai setelah diskon baris, tanpa PPN)."
            else
                "Rekonsiliasi nilai nota: DPP BKP ${fmt(dppBkp)} + Nilai Non-BKP ${fmt(non)} − porsi potongan akhir pada baris non-BKP ${fmt(r.porsiPotonganNonBkp)} = ${fmt(r.nilaiNota)}. " +
                    "Potongan akhir dibagi proporsional ke porsi BKP saja, jadi bagiannya yang jatuh di baris non-BKP tidak mengurangi DPP.",
        )
        // The warning appears only when some notes lack details, because the figures above exclude
        // those notes.
        if (tanpaDetail.isNotEmpty()) add(
            "${tanpaDetail.size} nota pada sheet ini tidak punya rincian (data lama/impor) — kolom Nilai Non-BKP diisi \"-\" dan TIDAK dihitung 0; angka di atas hanya mencakup nota yang rinciannya ada.",
        )
    }

    /** Pengingat barang ber-flag non-BKP yang muncul di periode. */
    fun catatanBarang(): List<String> = if (barang.isEmpty()) emptyList() else listOf(
        "${barang.size} barang ber-flag Non-BKP dipakai pada masa ini: ${
            barang.take(5).joinToString(", ")
        }${if (barang.size > 5) " …" else ""} — periksa kalau sebenarnya BKP (master barang default BKP = 1).",
    )
}
