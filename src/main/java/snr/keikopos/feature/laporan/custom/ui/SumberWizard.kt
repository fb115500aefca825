package snr.keikopos.feature.laporan.custom.ui

import snr.keikopos.feature.laporan.custom.DAFTAR_DATASET
import snr.keikopos.feature.laporan.custom.DatasetDef
import snr.keikopos.feature.laporan.custom.FilterKolomSpec
import snr.keikopos.feature.laporan.custom.GrupSpec
import snr.keikopos.feature.laporan.custom.KolomSpec
import snr.keikopos.feature.laporan.custom.PasanganLink
import snr.keikopos.feature.laporan.custom.PeriodeSpec
import snr.keikopos.feature.laporan.custom.SortSpec
import snr.keikopos.feature.laporan.custom.SumberSpec
import snr.keikopos.feature.laporan.custom.datasetKatalog
import snr.keikopos.feature.laporan.custom.kunciKolomGabungan
import snr.keikopos.feature.laporan.custom.saranLink

/** Maksimal sumber per laporan (mis. barang + kategori + suplier). */
const val MAKS_SUMBER_WIZARD = 4

/** Alias sumber berikutnya (`a`, `b`, `c`, …). String kosong bila sudah penuh. */
fun aliasSumberBerikut(state: CustomReportState): String {
    // Letters freed by a removal are reused. For example, with a and c in use, the next alias is
    // b.
    val dipakai = state.sumber.map { it.alias }.toSet()
    for (i in 0 until MAKS_SUMBER_WIZARD) {
        val calon = ('a' + i).toString()
        if (calon !in dipakai) return calon
    }
    // An empty result means all MAKS_SUMBER_WIZARD letters are taken. Callers treat it as "no more
    // sources".
    return ""
}

/** Definisi dataset milik suatu alias sumber. */
fun datasetSumber(state: CustomReportState, alias: String): DatasetDef? =
    state.sumber.firstOrNull { it.alias == alias }?.let { datasetKatalog(it.datasetId) }

/** Sumber akar (yang tidak berinduk). */
fun sumberAkar(state: CustomReportState): SumberSpec? = state.sumber.firstOrNull { it.induk == null }

/** Pasangan link yang disarankan antara sumber [alias] dan induknya. */
fun saranLinkSumber(state: CustomReportState, alias: String): List<PasanganLink> {
    val spec = state.sumber.firstOrNull { it.alias == alias } ?: return emptyList()
    val induk = spec.induk ?: return emptyList()
    val dari = datasetSumber(state, induk) ?: return emptyList()
    val ke = datasetSumber(state, alias) ?: return emptyList()
    return saranLink(dari, ke)
}

private fun beriAwalan(key: String, alias: String, lama: String?): String {
    // Lepas awalan lama bila ada (`<alias lama>.`), lalu beri awalan baru.
    val polos = if (lama != null && key.startsWith("$lama.")) key.removePrefix("$lama.") else key
    return kunciKolomGabungan(alias, polos)
}

/**
 * Materialkan spesifikasi legacy (single-dataset, kunci polos) menjadi bentuk gabungan
 * sumber akar (alias `a`). Idempoten: bila sudah ada `sumber`, atau `datasetId` kosong
 * atau tidak dikenal, tidak berubah.
 */
fun materialkanAkar(state: CustomReportState): CustomReportState {
    // A state that already has sources is returned unchanged, so repeated calls do not add a
    // second prefix.
    if (state.sumber.isNotEmpty()) return state
    if (state.datasetId.isBlank() || datasetKatalog(state.datasetId) == null) return state
    val alias = aliasSumberBerikut(state)
    if (alias.isEmpty()) return state
    return state.copy(
        sumber = listOf(SumberSpec(alias = alias, datasetId = state.datasetId)),
        kolom = state.kolom.map { it.copy(key = beriAwalan(it.key, alias, null)) },
        filterKolom = state.filterKolom.map { it.copy(key = beriAwalan(it.key, alias, null)) },
        periode = state.periode.copy(
            key = if (state.periode.key.isBlank()) state.periode.key else beriAwalan(state.periode.key, alias, null),
        ),
        groupBy = state.groupBy.map { it.copy(key = beriAwalan(it.key, alias, null)) },
        sort = state.sort.map { it.copy(key = beriAwalan(it.key, alias, null)) },
    )
}

/**
 * Tambah satu sumber gabung berelasi. Di bawah naungan [indukAlias] (default: akar),
 * memakai pasangan kolom saran pertama bila ada. Akar otomatis dimaterialkan dulu.
 */
fun tambahSumberGabung(
    state: CustomReportState,
    datasetId: String,
    indukAlias: String? = null,
): CustomReportState {
    if (datasetKatalog(datasetId) == null) return state
    // The root is materialised first, so a legacy state gets alias "a" before the new source takes
    // the next free letter.
    val s = materialkanAkar(state)
    // The size limit is checked on the materialised state, because materialising can turn zero
    // sources into one.
    if (s.sumber.size >= MAKS_SUMBER_WIZARD) return s
    if (s.sumber.isEmpty()) return s
    if (s.sumber.any { it.datasetId == datasetId && it.alias != s.sumber.first().alias }) return s
    // Sumber akar = yang `induk == null`; seharusnya tepat satu.
    val akar = s.sumber.firstOrNull { it.induk == null } ?: return s
    // An unknown indukAlias falls back to the root instead of rejecting the call.
    val induk = indukAlias
        ?.let { a -> s.sumber.firstOrNull { it.alias == a } }
        ?: akar
    val aliasBaru = aliasSumberBerikut(s)
    if (aliasBaru.isEmpty()) return s
    val defInduk = datasetSumber(s, induk.alias)
    // With no suggested pair, kunciInduk and kunci stay null until set with ubahLinkSumber.
    val saran = defInduk?.let { dari ->
        datasetKatalog(datasetId)?.let { ke -> saranLink(dari, ke).firstOrNull() }
    }
    return s.copy(
        sumber = s.sumber + SumberSpec(
            alias = aliasBaru,
            datasetId = datasetId,
            induk = induk.alias,
            kunciInduk = saran?.kolomDari,
            kunci = saran?.kolomKe,
        ),
    )
}

/**
 * Hapus sumber gabung [alias]. Data komponen (kolom/filter/group/sort) milik alias itu
 * dibuang, dan semua referensi ke aliasnya di spec lain ikut dibersihkan. Sumber lain
 * yang berinduk ke alias ini dipindahkan ke sumber pertama yang tersisa. Sisa satu sumber
 * akar → dimasukkan kembali ke bentuk single-dataset (kunci polos).
 */
fun hapusSumberGabung(state: CustomReportState, alias: String): CustomReportState {
    val target = state.sumber.firstOrNull { it.alias == alias } ?: return state
    val sisa = state.sumber.filterNot { it.alias == alias }
    // Component keys of the removed alias are matched by the "alias." prefix. The dot keeps alias
    // "a" from matching keys of a longer alias that starts with "a".
    val kolomSisa = state.kolom.filterNot { it.key.startsWith("$alias.") }
    val filterSisa = state.filterKolom.filterNot { it.key.startsWith("$alias.") }
    val grupSisa = state.groupBy.filterNot { it.key.startsWith("$alias.") }
    val urutSisa = state.sort.filterNot { it.key.startsWith("$alias.") }

    // A lone remaining source, with no parent or with the removed source as its parent, is turned
    // back into the single-dataset form. Any other remainder keeps the multi-source shape below.
    if (sisa.size == 1 && (sisa.first().induk == null || sisa.first().induk == alias)) {
        // Turun ke single-dataset: lepas awalan, ambil dataset sisa.
        val akarSisa = sisa.first()
        return state.copy(
            datasetId = akarSisa.datasetId,
            sumber = emptyList(),
            kolom = kolomSisa.map { it.copy(key = beriAwalan(it.key, "", akarSisa.alias)) },
            filterKolom = filterSisa.map { it.copy(key = beriAwalan(it.key, "", akarSisa.alias)) },
            periode = state.periode.copy(
                key = if (state.periode.key.isBlank() || state.periode.key.startsWith("$alias.")) ""
                else beriAwalan(state.periode.key, "", akarSisa.alias),
            ),
            groupBy = grupSisa.map { it.copy(key = beriAwalan(it.key, "", akarSisa.alias)) },
            sort = urutSisa.map { it.copy(key = beriAwalan(it.key, "", akarSisa.alias)) },
        )
    }

    // Tetap multi-sumber: repoint referensi induk ke tetangga pertama, hapus periode bila
    // periodenya sumber yang dibuang.
    // Removing the last source returns to the single-dataset form of datasetId.
    val akarBaru = sisa.firstOrNull()
        ?: return state.copy(sumber = emptyList(), kolom = kolomSisa, filterKolom = filterSisa, groupBy = grupSisa, sort = urutSisa)
    val pindah = sisa.map { s ->
        when {
            // The first remaining source becomes the new root, so its parent link is cleared even
            // if it had one.
            s.alias == akarBaru.alias -> s.copy(induk = null)
            // Children of the removed source are moved under the new root. Grandchildren keep
            // their own parents unchanged.
            s.induk == target.alias -> s.copy(induk = akarBaru.alias)
            else -> s
        }
    }
    return state.copy(
        sumber = pindah,
        kolom = kolomSisa,
        filterKolom = filterSisa,
        periode = state.periode.copy(
            key = if (state.periode.key.startsWith("$alias.")) "" else state.periode.key,
        ),
        groupBy = grupSisa,
        sort = urutSisa,
    )
}

/** Ubah pasangan kolom JOIN sumber [alias] ke induknya secara eksplisit (override saran). */
fun ubahLinkSumber(
    state: CustomReportState,
    alias: String,
    kunciInduk: String?,
    kunci: String?,
): CustomReportState {
    if (state.sumber.none { it.alias == alias }) return state
    // Blank or whitespace-only input is stored as null, the same as no explicit pair.
    val kunciIndukBersih = kunciInduk?.trim()?.takeIf { it.isNotBlank() }
    val kunciBersih = kunci?.trim()?.takeIf { it.isNotBlank() }
    val sumber = state.sumber.map {
        if (it.alias == alias) it.copy(kunciInduk = kunciIndukBersih, kunci = kunciBersih) else it
    }
    return state.copy(sumber = sumber)
}

/** Dataset yang masih bisa ditambahkan (belum dipakai sebagai sumber mana pun). */
fun datasetTersediaUntukSumber(state: CustomReportState): List<DatasetDef> {
    val dipakai = state.sumber.map { it.datasetId }.toSet()
    // With no sources, the whole catalogue is offered, including the dataset of a legacy
    // single-dataset state.
    return if (dipakai.isEmpty()) DAFTAR_DATASET else DAFTAR_DATASET.filter { it.id !in dipakai }
}
