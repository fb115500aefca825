package snr.keikopos.feature.laporan.custom

/**
 * Gabungan lintas-dataset — menggabungkan beberapa dataset laporan menjadi
 * satu himpunan baris. Logika murni (tanpa Android/Compose).
 *
 * Dua lapis:
 *  1. **Skema** ([skemaGabungan]) — [DatasetDef] turunan untuk validator dan
 *     mapper Custom Report. Satu dataset → kolomnya apa adanya;
 *     banyak dataset → kolom ber-prefiks `alias.key`.
 *  2. **Gabungan baris** ([gabungBaris]) — hasil join LEFT, induk→turunan:
 *     tiap baris induk dipasangkan dengan SETIAP baris turunan
 *     yang berkunci sama (fan-out), atau satu baris tumpul bila tak cocok.
 */

/** Batas keamanan ukuran baris gabungan (cegah fan-out meledakkan memori). */
private const val BATAS_BARIS_GABUNG = 200_000

/** Sumber efektif: spek berformat lama (tanpa daftar sumber) ⇒ 1 sumber tanpa alias. */
fun sumberEfektif(spec: CustomReportSpec): List<SumberSpec> =
    if (spec.sumber.isNotEmpty()) spec.sumber
    else listOf(SumberSpec("", spec.datasetId))

/** Kunci kolom ber-namespace: tanpa alias ⇒ kolom asli, selain itu `alias.key`. */
fun kunciKolomGabungan(alias: String, kolom: String): String =
    if (alias.isEmpty()) kolom else "$alias.$kolom"

/**
 * Skema gabungan. Satu sumber tanpa alias ⇒ [DatasetDef] bawaan (nol salinan).
 * Banyak sumber ⇒ gabungan kolom `alias.key`. null bila ada sumber berdataset
 * tak dikenal di [katalog].
 *
 * Default [katalog] = [DAFTAR_DATASET].
 */
fun skemaGabungan(spec: CustomReportSpec, katalog: List<DatasetDef> = DAFTAR_DATASET): DatasetDef? {
    val sumber = sumberEfektif(spec)
    // A `return` inside the lambda exits skemaGabungan, so one unknown dataset makes the whole
    // result null.
    val perSumber = sumber.map { s -> katalog.firstOrNull { it.id == s.datasetId } ?: return null }
    // Here the built-in definition is returned, so column keys are unprefixed and match the raw
    // rows.
    if (sumber.size == 1 && sumber[0].alias.isEmpty()) return perSumber[0]
    val kolom = ArrayList<KolomDef>()
    sumber.forEachIndexed { i, s ->
        kolom += perSumber[i].kolom.map { k ->
            KolomDef(
                key = kunciKolomGabungan(s.alias, k.key),
                // Label menandai asal sumber.
                label = if (s.alias.isEmpty()) k.label else "${k.label} (${s.alias})",
                tipe = k.tipe,
                bolehAgregasi = k.bolehAgregasi,
            )
        }
    }
    // The combined key set is empty because combining rows does not keep any single unique key.
    return DatasetDef(
        id = "Gabungan",
        judul = "Gabungan: " + sumber.joinToString(", ") { "${it.alias} (${it.datasetId})" },
        keterangan = "Skema gabungan beberapa dataset — dipakai validator & mapper Custom Report lintas-sumber.",
        kolom = kolom,
        kunciUnik = emptySet(),
    )
}

/**
 * Gabungkan baris per-sumber jadi baris gabungan. Sumber akar = sumber
 * pertama tanpa induk; sisanya digabung menurut urutan di [sumber].
 * [barisPerSumber] memetakan alias → baris datar; sumber tanpa alias dipetakan
 * dengan kunci `""`. Kunci-kolom output memakai urutan kolom [skema].
 */
fun gabungBaris(
    sumber: List<SumberSpec>,
    skema: DatasetDef,
    barisPerSumber: Map<String, List<Map<String, String>>>
): List<Map<String, String>> {
    if (sumber.isEmpty()) return emptyList()
    // A single unaliased source is returned as is, without being filled out to the schema, which
    // matches the built-in schema returned by skemaGabungan.
    if (sumber.size == 1 && sumber[0].alias.isEmpty()) {
        return barisPerSumber[sumber[0].alias] ?: emptyList()
    }
    val akar = sumber.indexOfFirst { it.induk == null }
            .takeIf { it >= 0 } ?: return emptyList()  // tak ada sumber akar
    // The root goes first and the rest keep their order in the list, e.g. root index 2 of 4 gives
    // the order 2, 0, 1, 3.
    val urutan = listOf(akar) + sumber.indices.filter { it != akar }
    val kunciSkema = skema.kolom.map { it.key }

    // Root rows are prefixed and then filled out to the schema, so every working row has all
    // schema columns.
    var kerja = (barisPerSumber[sumber[akar].alias] ?: emptyList())
        .map { baris -> lengkapi(kunciSkema, baris.berawalan(sumber[akar].alias)) }

    // Sources are joined in list order, so a source whose parent comes after it in the list looks
    // up a parent key that is not yet in the working rows.
    for (k in 1 until urutan.size) {
        val s = sumber[urutan[k]]
        val anak = (barisPerSumber[s.alias] ?: emptyList()).map { it.berawalan(s.alias) }
        val kunciAnak = s.kunci.orEmpty().trim()
        val kunciInduk = s.kunciInduk.orEmpty().trim()
        // When the parent alias matches no source, the parent key is looked up unprefixed, so it
        // only matches when the parent has no alias.
        val aliasInduk = sumber.find { sb -> sb.alias == s.induk }?.alias ?: ""
        val kunciIndukPenuh = kunciKolomGabungan(aliasInduk, kunciInduk)
        val kunciAnakPenuh = kunciKolomGabungan(s.alias, kunciAnak)

        val indeks = LinkedHashMap<String, MutableList<Map<String, String>>>()
        // With no child key the index stays empty, so every parent becomes a blunt row.
        if (kunciAnak.isNotEmpty()) {
            for (b in anak) {
                val kunci = b[kunciAnakPenuh].orEmpty().trim()
                // Child rows with an empty key are not indexed, and duplicate keys are all kept so
                // each one becomes its own output row.
                if (kunci.isNotEmpty()) indeks.getOrPut(kunci) { mutableListOf() }.add(b)
            }
        }
        // Kunci kolom anak di skema (`alias.`) — diisi "" bila induk tanpa pasangan (LEFT).
        val kolomAnak = kunciSkema.filter { s.alias.isNotEmpty() && it.startsWith("${s.alias}.") }

        val hasil = ArrayList<Map<String, String>>()
        for (induk in kerja) {
            val kunci = induk[kunciIndukPenuh].orEmpty().trim()
            // An empty parent key never matches, even if a child has an empty key, so empty keys
            // always produce a blunt row.
            val pasangan = if (kunci.isEmpty()) null else indeks[kunci]
            if (pasangan.isNullOrEmpty()) {
                val tumpul = induk.toMutableMap()
                for (c in kolomAnak) tumpul[c] = ""
                hasil += lengkapi(kunciSkema, tumpul)
            } else {
                for (a in pasangan) {
                    val gabung = induk.toMutableMap()
                    // Child values overwrite parent values that have the same key.
                    for ((kk, vv) in a) gabung[kk] = vv
                    hasil += lengkapi(kunciSkema, gabung)
                }
            }
            // The limit is checked after each parent row, so the result can exceed it by at most
            // one parent's fan-out before the exception is thrown.
            if (hasil.size > BATAS_BARIS_GABUNG) throw GabungTerlaluBesarException(BATAS_BARIS_GABUNG)
        }
        kerja = hasil
    }
    return kerja
}

/**
 * Muat baris sebuah spek, gabungan bila multi-sumber. Membaca tiap dataset
 * lewat [muatBaris] dengan rentang tanggal [dari]–[sampai]. Mengembalikan
 * baris yang skemanya cocok dengan skema efektif spek.
 */
suspend fun muatBarisGabungan(
    spec: CustomReportSpec,
    dari: String? = null,
    sampai: String? = null,
    katalog: List<DatasetDef> = DAFTAR_DATASET
): List<Map<String, String>> {
    // An unknown dataset gives an empty list, the same as a dataset that has no rows.
    val skema = skemaGabungan(spec, katalog) ?: return emptyList()
    val sumber = sumberEfektif(spec)
    // associate keeps the last entry for a duplicate alias, so sources that share an alias read
    // only one dataset's rows.
    val barisPerSumber = sumber.associate { s -> s.alias to muatBaris(s.datasetId, dari, sampai) }
    return gabungBaris(sumber, skema, barisPerSumber)
}

/**
 * Saran kolom penghubung dari [dari] ke [ke] untuk builder: kolom-pemberi ∈
 * [DatasetDef.kunciUnik] penerima (prioritas), ditambah knowledge khusus
 * `kode` master (label/detail → master pada `MasterBarang.kodeBarang`).
 */
fun saranLink(dari: DatasetDef, ke: DatasetDef): List<PasanganLink> {
    val ada = dari.kolom.map { it.key }.toSet()
    val hasil = LinkedHashSet<PasanganLink>()
    // Sorting makes the suggestion order fixed even though the iteration order of kunciUnik is
    // not.
    for (kunci in ke.kunciUnik.sorted()) {
        if (kunci in ada) hasil += PasanganLink(kunci, kunci)
        if (kunci == "kode") {
            val alt = ALTERNATIF_KODE_MASTER[ke.id]
            if (alt != null && alt in ada) hasil += PasanganLink(alt, kunci)
        }
    }
    // Alternative master-code pairs come first, then pairs are ordered by the source column name.
    return hasil.sortedWith(compareBy({ it.prioritasSaran(ke) }, { it.kolomDari }))
}

/** Dataset yang PK fisiknya bukan kolom `kode`. */
private val ALTERNATIF_KODE_MASTER = mapOf(
    "MasterBarang" to "kodeBarang",
    "MasterSupplier" to "supplier",
    "MasterCustomer" to "customer",
)

/** Lengkapkan baris ke skema (kolom skema yang tak ada di baris bernilai ""). */
private fun lengkapi(kunciSkema: List<String>, baris: Map<String, String>): Map<String, String> =
    kunciSkema.associateWith { baris[it].orEmpty() }

/** Prefiks kunci dengan `alias.` (no-op untuk sumber tanpa alias). */
private fun Map<String, String>.berawalan(alias: String): Map<String, String> =
    if (alias.isEmpty()) this else mapKeys { (k, _) -> kunciKolomGabungan(alias, k) }

/** 0 untuk pasangan alternatif kode master, selain itu 1. */
private fun PasanganLink.prioritasSaran(ke: DatasetDef): Int =
    if (kolomDari != kolomKe && ALTERNATIF_KODE_MASTER[ke.id] == kolomDari) 0 else 1
