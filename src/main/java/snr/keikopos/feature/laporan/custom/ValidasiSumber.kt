package snr.keikopos.feature.laporan.custom

// Validasi blok `sumber` spec v2 (multi-sumber), plus pengaman datasetId untuk spec v1.

private val ALIAS_POLA = Regex("^[a-z][a-z0-9_]*\$")

/** Validasi blok `sumber`: tiap sumber memakai dataset yang dikenal, alias
 *  berformat benar dan unik, induk (kalau ada) HARUS merujuk alias sumber
 *  yang dideklarasikan sebelumnya dengan kunciInduk/kunci yang valid dan
 *  kunci unik di sisi anak, serta tepat satu sumber akar. */
fun validasiSumber(spec: CustomReportSpec, katalog: List<DatasetDef> = DAFTAR_DATASET): List<GalatSpec> {
    val galat = mutableListOf<GalatSpec>()
    val sumber = spec.sumber
    if (sumber.isEmpty()) {
        // v1: datasetId wajib ada di katalog.
        if (spec.datasetId.isBlank()) {
            galat += GalatSpec("SUMBER_KOSONG", "Tidak ada sumber: isi datasetId (v1) atau sumber[] (v2).")
        } else if (katalog.none { it.id == spec.datasetId }) {
            galat += GalatSpec("DATASET_UNKNOWN", "Dataset '${spec.datasetId}' tidak dikenal.")
        }
        // A v1 spec skips every v2 check below, so an empty list means it is valid.
        return galat
    }
    val peta = katalog.associateBy { it.id }
    val aliasTerlihat = mutableListOf<String>()
    var adaAkar = false
    sumber.forEachIndexed { i, s ->
        if (peta[s.datasetId] == null) {
            galat += GalatSpec("DATASET_UNKNOWN", "Sumber '${s.alias}' memakai dataset '${s.datasetId}' yang tidak dikenal.")
        }
        if (s.alias.isEmpty() || !s.alias.matches(ALIAS_POLA)) {
            galat += GalatSpec("SUMBER_ALIAS_FORMAT", "Alias sumber index $i ('${s.alias}') wajib cocok ^[a-z][a-z0-9_]*\$.")
        } else if (s.alias in aliasTerlihat) {
            galat += GalatSpec("SUMBER_ALIAS_GANDA", "Alias '${s.alias}' dipakai lebih dari satu sumber.")
        }
        if (s.induk == null) adaAkar = true
        // Induk WAJIB dideklarasikan sebelum anaknya (sekaligus menutup
        // siklus); kunciInduk harus kolom dataset induk, kunci kolom dataset
        // anak.
        val induk = s.induk
        // Because only earlier aliases count, a self-reference or a cycle such as a→b→a always
        // fails here.
        if (induk != null && induk !in aliasTerlihat) {
            galat += GalatSpec("SUMBER_INDUK_UNKNOWN", "Sumber '${s.alias}': induk '$induk' belum dideklarasikan sebelumnya (induk wajib di atas anak; ini sekaligus menutup siklus).")
        } else if (induk != null) {
            if (s.kunciInduk.isNullOrBlank() || s.kunci.isNullOrBlank()) {
                galat += GalatSpec("SUMBER_KEY_UNKNOWN", "Sumber '${s.alias}': kunciInduk dan kunci wajib diisi bila induk diisi.")
            } else {
                // aliasTerlihat holds every alias in declaration order, valid or not, so its index
                // matches the index in sumber and maps the parent alias back to its dataset.
                val kolomInduk = peta[sumber[aliasTerlihat.indexOf(induk)].datasetId]?.kolom?.map { it.key }?.toSet().orEmpty()
                if (s.kunciInduk !in kolomInduk) {
                    galat += GalatSpec("SUMBER_KEY_UNKNOWN", "Sumber '${s.alias}': kunciInduk '${s.kunciInduk}' bukan kolom dataset induk '$induk'.")
                }
                val kolomAnak = peta[s.datasetId]?.kolom?.map { it.key }?.toSet().orEmpty()
                if (s.kunci !in kolomAnak) {
                    galat += GalatSpec("SUMBER_KEY_UNKNOWN", "Sumber '${s.alias}': kunci '${s.kunci}' bukan kolom dataset '${s.datasetId}'.")
                } else {
                    // Kunci WAJIB unik di sisi anak; kalau tidak, satu baris
                    // induk melipatgandakan baris dan qty/uang terhitung dobel.
                    val kolomUnik = peta[s.datasetId]?.kunciUnik.orEmpty()
                    // Only kunci is checked against kunciUnik; kunciInduk on the parent side may
                    // repeat, since a repeated parent key does not multiply parent rows.
                    if (s.kunci !in kolomUnik) {
                        val daftarUnik = kolomUnik.sorted().joinToString(", ").ifEmpty { "tidak ada" }
                        galat += GalatSpec(
                            "SUMBER_KEY_TIDAK_UNIK",
                            "Sumber '${s.alias}': join ke kolom '${s.kunci}' yang tidak unik MELIPATGANDAKAN baris (fan-out: qty/uang bisa terhitung dobel). Kolom unik yang tersedia: $daftarUnik.",
                        )
                    }
                }
            }
        }
        // Added even when the alias is malformed or a duplicate, so the index stays in step with
        // sumber and later children resolve against the first matching entry.
        aliasTerlihat += s.alias
    }
    // Spec v2 multi-sumber wajib ber-alias di seluruh entri.
    if (sumber.size > 1) {
        // A blank alias already fails the format check per entry; this adds one summary error for
        // multi-source specs.
        if (sumber.any { it.alias.isEmpty() }) {
            galat += GalatSpec("SUMBER_ALIAS_FORMAT", "Spec v2 multi-sumber wajib alias: ada sumber ber-alias kosong.")
        }
    }
    if (!adaAkar) {
        galat += GalatSpec("SUMBER_INDUK_UNKNOWN", "Tidak ada sumber akar (induk kosong): satu sumber wajib menjadi akar join.")
    }
    // Hanya satu akar join yang didukung.
    val jumlahAkar = sumber.count { it.induk == null }
    if (jumlahAkar > 1) {
        galat += GalatSpec(
            "SUMBER_AKAR_GANDA",
            "Ada $jumlahAkar sumber tanpa induk: hanya SATU akar yang didukung — sumber kedua dan seterusnya akan tampil dengan kolom kosong. Hubungkan sumber lain lewat kolom 'induk'.",
        )
    }
    return galat
}
