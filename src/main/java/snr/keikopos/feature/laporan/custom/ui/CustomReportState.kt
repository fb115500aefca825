package snr.keikopos.feature.laporan.custom.ui

import snr.keikopos.feature.laporan.custom.CustomReportSpec
import snr.keikopos.feature.laporan.custom.DatasetDef
import snr.keikopos.feature.laporan.custom.FilterKolomSpec
import snr.keikopos.feature.laporan.custom.FilterSpec
import snr.keikopos.feature.laporan.custom.GrupSpec
import snr.keikopos.feature.laporan.custom.KertasSpec
import snr.keikopos.feature.laporan.custom.KolomSpec
import snr.keikopos.feature.laporan.custom.KolomTipe
import snr.keikopos.feature.laporan.custom.OPSI_AGGREGASI
import snr.keikopos.feature.laporan.custom.OPSI_FILTER
import snr.keikopos.feature.laporan.custom.PeriodeSpec
import snr.keikopos.feature.laporan.custom.SortSpec
import snr.keikopos.feature.laporan.custom.SumberSpec
import snr.keikopos.feature.laporan.custom.anggaranLebarKertas
import snr.keikopos.feature.laporan.custom.datasetKatalog
import snr.keikopos.feature.laporan.custom.paperDariSpec
import snr.keikopos.feature.laporan.custom.skemaGabungan
import snr.keikopos.util.DateTimeUtils

/**
 * Immutable snapshot of the custom report form, so every edit makes a copy. Defaults describe an
 * empty report: step 1, no dataset chosen, no columns, sources, filters, grouping or sorting, and
 * not public.
 */
data class CustomReportState(
    val langkah: Int = 1,
    val datasetId: String = "",
    val sumber: List<SumberSpec> = emptyList(),
    val nama: String = "",
    val keterangan: String = "",
    val kolom: List<KolomSpec> = emptyList(),
    val filterKolom: List<FilterKolomSpec> = emptyList(),
    val periode: PeriodeSpec = PeriodeSpec(),
    val groupBy: List<GrupSpec> = emptyList(),
    val sort: List<SortSpec> = emptyList(),
    val kertas: KertasSpec = KertasSpec(),
    val publik: Boolean = false,
)

// State wizard builder laporan custom: fungsi murni `(state) -> state`.

/** Jumlah langkah wizard (1 Dataset, 2 Kolom, 3 Filter, 4 Grup&Urut, 5 Kertas&Simpan). */
const val JUMLAH_LANGKAH = 5

/** Judul tiap langkah (untuk stepper). Indeks 0 = langkah 1. */
val JUDUL_LANGKAH = listOf("Dataset", "Kolom", "Filter", "Grup & Urut", "Kertas & Simpan")

/** Skema efektif state (gabungan kalau ada sumber, lalu katalog). */
fun skemaState(state: CustomReportState): DatasetDef? =
    if (state.sumber.isEmpty()) {
        datasetKatalog(state.datasetId)
    } else {
        // When the merged schema cannot be built, this falls back to the catalog entry for
        // `datasetId`.
        skemaGabungan(
            CustomReportSpec(datasetId = state.datasetId, sumber = state.sumber),
        ) ?: datasetKatalog(state.datasetId)
    }

fun tipeKolomState(state: CustomReportState, key: String): KolomTipe =
    skemaState(state)?.kolom?.find { it.key == key }?.tipe ?: KolomTipe.TEKS

/** Agregasi sah untuk sebuah tipe. */
fun agregasiSahKolom(tipe: KolomTipe): Set<String> =
    when (tipe) {
        KolomTipe.UANG, KolomTipe.QTY -> OPSI_AGGREGASI
        KolomTipe.TANGGAL -> setOf("MIN", "MAX", "COUNT")
        KolomTipe.TEKS -> emptySet()
    }

/** Susun ulang `urutan` 1..n mengikuti indeks list. */
fun rapikanUrutan(kolom: List<KolomSpec>): List<KolomSpec> =
    kolom.mapIndexed { i, k -> if (k.urutan == i + 1) k else k.copy(urutan = i + 1) }

/** Apakah langkah saat ini bisa dilalui ke berikutnya? */
fun bolehLanjut(state: CustomReportState): Boolean =
    when (state.langkah) {
        // Step 1 checks the catalog entry directly, not the merged schema, and also requires a
        // non-blank name.
        1 -> datasetKatalog(state.datasetId) != null && state.nama.isNotBlank()
        2 -> state.kolom.any { it.aktif }
        3 -> true // filter opsional
        4 -> true // grup & urut opsional
        5 -> true
        else -> false
    }

/** Bisa lompat ke langkah [target] (linear: semua langkah sebelumnya valid)? */
fun bolehLangkahKe(state: CustomReportState, target: Int): Boolean {
    // Out-of-range targets are refused here, whereas `langkahKe` clamps them instead.
    if (target !in 1..JUMLAH_LANGKAH) return false
    // Every earlier step must pass its own check. Target 1 is always reachable because the range
    // is empty.
    return (1 until target).all { bolehLanjut(state.copy(langkah = it)) }
}

/** Pindah langkah tanpa validasi (batas dijepit). */
fun langkahKe(state: CustomReportState, langkah: Int): CustomReportState = state.copy(langkah = langkah.coerceIn(1, JUMLAH_LANGKAH))

/** Rakit `CustomReportSpec` final dari state wizard. */
fun specDari(state: CustomReportState): CustomReportSpec {
    val katalog = datasetKatalog(state.datasetId)
    val lintasSumber = state.sumber.isNotEmpty()
    val skemaAktif = skemaState(state)
    val kolom = rapikanUrutan(state.kolom)

    val periode =
        when {
            lintasSumber ->
                // blank → null (tanpa filter periode).
                state.periode.takeIf { it.key.isNotBlank() }
            else -> // dataset tunggal: periode memakai kolom TANGGAL pertama di katalog.
                katalog
                    ?.kolom
                    ?.find { it.tipe == KolomTipe.TANGGAL }
                    ?.let { state.periode.copy(key = it.key) }
        }
    // Filter/Grup/Urut dibatasi ke kolom yang masih ada di skema aktif — buang referensi yatim.
    val keyDataset = skemaAktif?.kolom?.map { it.key }?.toSet() ?: emptySet()
    val filterKolom = state.filterKolom.filter { it.key in keyDataset }
    val filter = FilterSpec(periode = periode, kolom = filterKolom)
    val groupBy = state.groupBy.filter { it.key in keyDataset }
    val sort = state.sort.filter { it.key in keyDataset }
    // Widths follow the order of the renumbered `kolom`. Position i in `columnWidths` belongs to
    // column i.
    val widths = lebarKolomBawaan(kolom, skemaAktif, state.kertas, state.groupBy)

    return CustomReportSpec(
        specVersion = if (state.sumber.isEmpty()) 1 else 2,
        judul = state.nama.trim(),
        datasetId = state.datasetId,
        sumber = state.sumber,
        kertas = state.kertas,
        filter = filter,
        kolom = kolom,
        groupBy = groupBy,
        sort = sort,
        kolomTurunan = emptyList(),
        columnWidths = widths,
        grandTotalLabel = "GRAND TOTAL",
    )
}

/**
 * Lebar bawaan (px) — proporsional berdasar konten, BUKAN rata.
 *
 * Kolom lebar = teks panjang (nama customer/supplier). Kolom sempit = kode,
 * angka, singkatan (nomor nota, HPP, qty, sat, lok).
 *
 * Basis per tipe & nama → kalau total melebihi anggaran kertas, kurangi kolom
 * terlebar satu demi satu sampai muat / mentok lantai.
 *
 * Hasil berupa string dengan satuan `px`.
 */
fun lebarKolomBawaan(
    kolom: List<KolomSpec>,
    katalog: DatasetDef?,
    kertas: KertasSpec,
    groupBy: List<GrupSpec>,
): List<String> {
    fun tipe(key: String): KolomTipe = katalog?.kolom?.find { it.key == key }?.tipe ?: KolomTipe.TEKS

    // Base widths are computed for every column, including inactive ones, so the result list stays
    // index-aligned with `kolom`.
    val lebar = kolom.map { lebarDasarKolom(it.label, tipe(it.key)) }.toMutableList()

    // Hanya kolom aktif yang bukan kolom grup yang dihitung ke anggaran render.
    val setGrup = groupBy.map { it.key }.toSet()
    // Only active columns that are not group keys count toward the paper budget. Group columns are
    // left out of the rendered column set.
    val idxRender = kolom.indices.filter { kolom[it].aktif && kolom[it].key !in setGrup }
    if (idxRender.isNotEmpty()) {
        val anggaran =
            anggaranLebarKertas(
                paperDariSpec(
                    CustomReportSpec(kertas = kertas),
                ),
                idxRender.size,
            )
        var total = idxRender.sumOf { lebar[it] }
        var putaran = 0
        // Each round trims at most 10 px from the widest column still above its floor. The loop
        // stops when the total fits, when no column can shrink further, or after 10,000 rounds. So
        // the result can still exceed the budget when every column sits at its floor.
        while (total > anggaran && putaran < 10_000) {
            putaran++
            val kandidat =
                idxRender
                    .filter { lebar[it] > lantaiLebar(kolom[it].label, tipe(kolom[it].key)) }
                    .maxByOrNull { lebar[it] } ?: break
            val lantai = lantaiLebar(kolom[kandidat].label, tipe(kolom[kandidat].key))
            // The cut is the smallest of three amounts: room above the floor, the overflow, and 10
            // px. Example: total 700, budget 695, widest column 140 with floor 60 gives a cut of
            // 5, so it ends at 135 and the total at 695.
            val kurang = minOf(lebar[kandidat] - lantai, minOf(total - anggaran, 10))
            lebar[kandidat] -= kurang
            total -= kurang
        }
    }
    return lebar.map { "${it}px" }
}

/** Lebar dasar (px) sebuah kolom dari nama + tipe — sempit untuk kode/angka, lebar untuk teks. */
private fun lebarDasarKolom(
    label: String,
    tipe: KolomTipe,
): Int {
    val l = label.lowercase().trim()
    // The first match wins, so the order of these checks matters. For example, "Total Qty" gets 90
    // from the total rule, not 45 from the qty rule.
    return when {
        l == "tanggal" || l.startsWith("tgl") -> 130
        l.contains("nota") || l.contains("faktur") || l.contains("no. trx") || l.contains("no trx") -> 115
        l.contains("barcode") -> 110
        l.contains("kode") -> 90
        l.contains("subtotal") || l.contains("total") || l.contains("jumlah") -> 90
        l.contains("customer") || l.contains("supplier") || l.contains("lawan") -> 140
        l.contains("hpp") || l.contains("harga") -> 65
        l.contains("disc") -> 55
        l.contains("qty") -> 45
        l == "sat" || l.startsWith("satuan") -> 45
        l == "lok" || l == "lokasi" -> 40
        else ->
            when (tipe) {
                KolomTipe.UANG -> 80
                KolomTipe.QTY -> 50
                KolomTipe.TANGGAL -> 130
                KolomTipe.TEKS -> 110
            }
    }
}

/** Lantai (px) — lebar terkecil per kolom saat penyusutan. */
private fun lantaiLebar(
    label: String,
    tipe: KolomTipe,
): Int {
    val l = label.lowercase().trim()
    return when {
        // Date columns keep a 125 floor against a 130 base, so shrinking can take only 5 px from
        // them.
        l == "tanggal" || l.startsWith("tgl") || tipe == KolomTipe.TANGGAL -> 125
        l.contains("nota") || l.contains("faktur") || l.contains("no. trx") || l.contains("no trx") -> 105
        tipe == KolomTipe.QTY -> 40
        else -> 60
    }
}

/** `(totalLebar px, anggaran px)` untuk preview feedback live. */
fun lebarDanAnggaran(state: CustomReportState): Pair<Int, Int> {
    val spec = specDari(state)
    val aktifTerlihat = spec.kolom.filter { it.aktif && it.key !in spec.groupBy.map { g -> g.key }.toSet() }
    val anggaran =
        anggaranLebarKertas(
            paperDariSpec(spec),
            aktifTerlihat.size,
        )
    val total =
        aktifTerlihat.sumOf { k ->
            val idxSpec = spec.kolom.indexOfFirst { it.key == k.key }
            // The width is looked up by the column's position in `spec.kolom`. A missing entry, or
            // one that does not parse after stripping "px", counts as 0.
            spec.columnWidths
                .getOrNull(idxSpec)
                ?.removeSuffix("px")
                ?.toIntOrNull() ?: 0
        }
    return total to anggaran
}

// --- Transisi gaya reducer ---

/** Tambah kolom dari skema jika belum ada. NO-OP kalau key tak ada di skema. */
fun tambahKolom(
    state: CustomReportState,
    key: String,
): CustomReportState {
    // Adding a key that is already present does nothing, which keeps keys unique in `kolom`.
    if (state.kolom.any { it.key == key }) return state
    val def = skemaState(state)?.kolom?.find { it.key == key } ?: return state
    val kolom =
        state.kolom +
            KolomSpec(
                key = def.key,
                label = def.label,
                urutan = state.kolom.size + 1,
                agregasi = null,
                aktif = true,
            )
    return state.copy(kolom = kolom)
}

/** Pindahkan kolom [dari]→[ke] lalu rapikan `urutan`. [ke] dijepit ke [0..n-1]. */
fun pindahKolom(
    state: CustomReportState,
    dari: Int,
    ke: Int,
): CustomReportState {
    val daftar = state.kolom.toMutableList()
    // An invalid `dari`, including any value on an empty list, returns early. That happens before
    // `lastIndex`, which would be -1, is used for clamping.
    if (dari !in daftar.indices) return state
    val tujuan = ke.coerceIn(0, daftar.lastIndex)
    if (dari == tujuan) return state
    val item = daftar.removeAt(dari)
    daftar.add(tujuan, item)
    return state.copy(kolom = rapikanUrutan(daftar))
}

/** Hapus kolom beserta grup/urut/filter yang merujuknya. */
fun hapusKolom(
    state: CustomReportState,
    key: String,
): CustomReportState {
    if (state.kolom.none { it.key == key }) return state
    // Removing a column also drops its group, sort and filter entries, so no orphan references
    // remain in state.
    val kolom = rapikanUrutan(state.kolom.filterNot { it.key == key })
    val groupBy = state.groupBy.filterNot { it.key == key }
    val sort = state.sort.filterNot { it.key == key }
    val filterKolom = state.filterKolom.filterNot { it.key == key }
    return state.copy(kolom = kolom, filterKolom = filterKolom, groupBy = groupBy, sort = sort)
}

/**
 * Ganti dataset → reset semua derivatif:
 * kolom/filter/grup/urut kosong + default periode = kolom `TANGGAL` pertama
 * dataset baru dengan rentang hari ini (periode kosong kalau dataset tak punya
 * kolom tanggal). No-op kalau dataset sama.
 */
fun saatDatasetBerubah(
    state: CustomReportState,
    datasetId: String,
): CustomReportState {
    // Choosing the same dataset keeps the current columns and filters untouched.
    if (state.datasetId == datasetId) return state
    val katalog = datasetKatalog(datasetId)
    val kolomTanggal = katalog?.kolom?.find { it.tipe == KolomTipe.TANGGAL }
    return state.copy(
        datasetId = datasetId,
        // Reset `sumber` ikut membersihkan gabungan.
        sumber = emptyList(),
        // Kolom/filter/grup/urut milik dataset lama tak berlaku di dataset baru → kosongkan.
        kolom = emptyList(),
        filterKolom = emptyList(),
        periode =
            kolomTanggal?.let {
                // The default period spans today only, with the same date for both ends.
                PeriodeSpec(
                    key = it.key,
                    dari = DateTimeUtils.currentDateString,
                    sampai = DateTimeUtils.currentDateString,
                )
            } ?: PeriodeSpec(),
        groupBy = emptyList(),
        sort = emptyList(),
    )
}

/**
 * Nyala/matikan tampil kolom:
 *  - matikan → key keluar dari `groupBy` juga
 *  - nyala   → `groupBy` tetap
 */
fun ubahAktifKolom(
    state: CustomReportState,
    key: String,
    aktif: Boolean,
): CustomReportState {
    if (state.kolom.none { it.key == key }) return state
    val kolom = state.kolom.map { if (it.key == key) it.copy(aktif = aktif) else it }
    // Turning a column off drops it from groups, because `toggleGrup` only accepts active columns.
    // Sort entries are left as they are.
    val groupBy = if (aktif) state.groupBy else state.groupBy.filterNot { it.key == key }
    return state.copy(kolom = kolom, groupBy = groupBy)
}

/** Set agregasi kolom — divalidasi ke himpunan sah tipenya (string asing = dibuang). */
fun ubahAgregasi(
    state: CustomReportState,
    key: String,
    agregasi: String?,
): CustomReportState {
    if (state.kolom.none { it.key == key }) return state
    val sah = agregasiSahKolom(tipeKolomState(state, key))
    // The value is uppercased, trimmed and then checked against the type's set. Null or any value
    // outside the set clears the aggregation.
    val bersih = agregasi?.uppercase()?.trim()?.takeIf { it in sah }
    return state.copy(kolom = state.kolom.map { if (it.key == key) it.copy(agregasi = bersih) else it })
}

/** Toggle grup — hanya kolom aktif yang bisa ditambahkan. */
fun toggleGrup(
    state: CustomReportState,
    key: String,
): CustomReportState =
    when {
        // Removing a group works even when the column is now inactive or missing. Only adding
        // requires an active column.
        state.groupBy.any { it.key == key } ->
            state.copy(groupBy = state.groupBy.filterNot { it.key == key })
        state.kolom.none { it.key == key && it.aktif } -> state
        else -> state.copy(groupBy = state.groupBy + GrupSpec(key))
    }

/** Tambah Urut — harus kolom aktif dan belum ada di list. */
fun tambahSort(
    state: CustomReportState,
    key: String,
): CustomReportState {
    if (state.sort.any { it.key == key }) return state
    // New sorts start ascending and require an active column.
    if (state.kolom.none { it.key == key && it.aktif }) return state
    return state.copy(sort = state.sort + SortSpec(key, "ASC"))
}

/** Ubah arah Urut (ASC/DESC) — key harus ada. */
fun ubahArahSort(
    state: CustomReportState,
    key: String,
    arah: String,
): CustomReportState {
    if (state.sort.none { it.key == key }) return state
    // An unknown direction leaves the state unchanged rather than resetting the sort.
    val bersih = arah.uppercase().trim().takeIf { it == "ASC" || it == "DESC" } ?: return state
    return state.copy(sort = state.sort.map { if (it.key == key) it.copy(arah = bersih) else it })
}

/** Hapus Urut. */
fun hapusSort(
    state: CustomReportState,
    key: String,
): CustomReportState {
    if (state.sort.none { it.key == key }) return state
    return state.copy(sort = state.sort.filterNot { it.key == key })
}

/** Tambah Filter dengan operator `=`. Kolom TANGGAL dilayani [ubahPeriode]. */
fun tambahFilter(
    state: CustomReportState,
    key: String,
): CustomReportState {
    if (state.filterKolom.any { it.key == key }) return state
    val def = skemaState(state)?.kolom?.find { it.key == key } ?: return state
    // Date columns are never chip filters; their range goes through the period instead.
    if (def.tipe == KolomTipe.TANGGAL) return state
    return state.copy(filterKolom = state.filterKolom + FilterKolomSpec(key = key, op = "="))
}

/** Ganti operator salah satu chip. */
fun ubahFilterOp(
    state: CustomReportState,
    key: String,
    op: String,
): CustomReportState {
    if (state.filterKolom.none { it.key == key }) return state
    // Operators are matched exactly, with no case or whitespace normalization, unlike paper size
    // and sort direction.
    if (op !in OPSI_FILTER) return state
    return state.copy(filterKolom = state.filterKolom.map { if (it.key == key) it.copy(op = op) else it })
}

/** Ganti nilai salah satu chip (string mentah). */
fun ubahFilterNilai(
    state: CustomReportState,
    key: String,
    nilai: String,
): CustomReportState {
    if (state.filterKolom.none { it.key == key }) return state
    return state.copy(filterKolom = state.filterKolom.map { if (it.key == key) it.copy(nilai = nilai) else it })
}

/** Ganti nilai kedua salah satu chip. */
fun ubahFilterNilai2(
    state: CustomReportState,
    key: String,
    nilai2: String,
): CustomReportState {
    if (state.filterKolom.none { it.key == key }) return state
    return state.copy(filterKolom = state.filterKolom.map { if (it.key == key) it.copy(nilai2 = nilai2) else it })
}

/** Hapus Filter. */
fun hapusFilter(
    state: CustomReportState,
    key: String,
): CustomReportState {
    if (state.filterKolom.none { it.key == key }) return state
    return state.copy(filterKolom = state.filterKolom.filterNot { it.key == key })
}

/** Set periode rentang (blank → null). */
fun ubahPeriode(
    state: CustomReportState,
    dari: String?,
    sampai: String?,
): CustomReportState {
    // A null or blank input stores null, meaning that end of the range is open.
    val dariBersih = dari?.trim()?.takeIf { it.isNotBlank() }
    val sampaiBersih = sampai?.trim()?.takeIf { it.isNotBlank() }
    return state.copy(periode = state.periode.copy(dari = dariBersih, sampai = sampaiBersih))
}

/** Set ukuran kertas (divalidasi ke himpunan sah). */
fun ubahKertas(
    state: CustomReportState,
    ukuran: String,
): CustomReportState {
    // Any other size is ignored and the previous paper size is kept.
    val bersih = ukuran.uppercase().trim().takeIf { it == "A4" || it == "LEGAL" } ?: return state
    return state.copy(kertas = state.kertas.copy(ukuran = bersih))
}

/** Set orientasi (divalidasi). */
fun ubahOrientasi(
    state: CustomReportState,
    orientasi: String,
): CustomReportState {
    val bersih = orientasi.uppercase().trim().takeIf { it == "PORTRAIT" || it == "LANDSCAPE" } ?: return state
    return state.copy(kertas = state.kertas.copy(orientasi = bersih))
}
