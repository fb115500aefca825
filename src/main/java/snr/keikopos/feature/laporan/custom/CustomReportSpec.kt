package snr.keikopos.feature.laporan.custom

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import snr.keikopos.feature.laporan.generator.ReportPaper

/**
 * CustomReportSpec — spesifikasi laporan custom yang diserialisasi lewat
 * kotlinx.serialization. Semua field punya nilai default, jadi field yang
 * tidak ada saat decode akan memakai default-nya.
 */

@Serializable
data class CustomReportSpec(
    val specVersion: Int = 1,
    val judul: String = "",
    val subJudul: String? = null,

    val datasetId: String = "",

    val sumber: List<SumberSpec> = emptyList(),

    val kertas: KertasSpec? = null,

    val filter: FilterSpec? = null,

    val kolom: List<KolomSpec> = emptyList(),

    val groupBy: List<GrupSpec> = emptyList(),

    val sort: List<SortSpec> = emptyList(),

    val kolomTurunan: List<KolomTurunanSpec> = emptyList(),

    // Lebar kolom dalam bentuk teks.
    val columnWidths: List<String> = emptyList(),
    val grandTotalLabel: String = "GRAND TOTAL",
)

/**
 * ignoreUnknownKeys lets JSON carrying fields this class lacks still decode. encodeDefaults makes
 * the written JSON include fields left at their default values.
 */
private val jsonSpec = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}

val OPSI_FILTER: Set<String> = setOf(
    "=", "<>", "==", "!=", "contains", "startsWith", ">", ">=", "<", "<=", "between",
)

val OPSI_AGGREGASI: Set<String> = setOf("SUM", "COUNT", "AVG", "MIN", "MAX")

private const val VERSI_DIKENAL = 2
private const val LEBAR_TANGGAL_MIN = 125
private const val LEBAR_NOTA_MIN = 105
private const val PX_PER_KARAKTER = 6.7
private const val MAKS_KOLOM_RENDER = 12

fun parseSpecJson(json: String): CustomReportSpec =
    jsonSpec.decodeFromString(CustomReportSpec.serializer(), json)

fun specKeJson(spec: CustomReportSpec): String =
    jsonSpec.encodeToString(CustomReportSpec.serializer(), spec)

/** Agregasi yang sah untuk sebuah tipe kolom; TEKS tidak bisa diagregasi. */
private fun agregasiSah(tipe: KolomTipe): Set<String> = when (tipe) {
    KolomTipe.UANG, KolomTipe.QTY -> OPSI_AGGREGASI
    // For TANGGAL columns only MIN, MAX and COUNT are meaningful, so SUM and AVG are refused.
    KolomTipe.TANGGAL -> setOf("MIN", "MAX", "COUNT")
    KolomTipe.TEKS -> emptySet()
}

/** Kertas dari spec; tanpa `kertas` dipakai LEGAL portrait. */
fun paperDariSpec(spec: CustomReportSpec): ReportPaper {
    val k = spec.kertas ?: return ReportPaper.LEGAL_PORTRAIT
    // Matching is case-insensitive. Any size other than A4 falls back to Legal, and any
    // orientation other than LANDSCAPE falls back to portrait.
    val ukuran = k.ukuran.uppercase().trim()
    val orientasi = k.orientasi.uppercase().trim()
    return when {
        ukuran == "A4" && orientasi == "LANDSCAPE" -> ReportPaper.A4_LANDSCAPE
        ukuran == "A4" -> ReportPaper.A4_PORTRAIT
        orientasi == "LANDSCAPE" -> ReportPaper.LEGAL_LANDSCAPE
        else -> ReportPaper.LEGAL_PORTRAIT
    }
}

/** Lebar berformat "NNNpx" (angka positif) → NNN; selain itu null. */
private fun px(w: String): Int? {
    if (!w.endsWith("px")) return null
    val badan = w.removeSuffix("px")
    // The all-digits test rejects "-5px", "+5px", " 5px" and "px". toIntOrNull returns null when
    // the digits overflow Int, and takeIf rejects "0px". So every non-null result is a positive
    // Int.
    if (badan.isEmpty() || !badan.all { it.isDigit() }) return null
    return badan.toIntOrNull()?.takeIf { it > 0 }
}

/** Lebar kertas dalam px (mm × 3,7795) dikurangi 30px tetap dan 6px per kolom. */
fun anggaranLebarKertas(paper: ReportPaper, n: Int): Int =
    (paper.widthMm * 3.7795 - 30.0 - 6.0 * n).toInt()

/**
 * Validasi statis sebuah spec laporan kustom terhadap katalog dataset.
 *
 * Menghasilkan daftar galat (menolak spec) dan daftar peringatan. Urutan galat mengikuti
 * urutan masukan (sumber/kolom/groupBy/sort/filter).
 *
 * [barisContoh] opsional: bila ada, dipakai memperkirakan apakah isi kolom teks/tanggal
 * muat di lebarnya.
 */
fun validasiSpec(
    spec: CustomReportSpec,
    katalog: List<DatasetDef> = DAFTAR_DATASET,
    barisContoh: List<Map<String, String>> = emptyList(),
): HasilValidasiSpec {
    val galat = mutableListOf<GalatSpec>()
    val peringatan = mutableListOf<String>()

    // 1. Versi skema didukung.
    if (spec.specVersion !in 1..VERSI_DIKENAL) {
        tambahGalat(
            galat, "SPEC_VERSION",
            "specVersion ${spec.specVersion} tidak dikenal " +
                    "(yang didukung 1..$VERSI_DIKENAL)",
        )
    }

    // 2. Validasi sumber.
    galat += validasiSumber(spec, katalog)

    // 3. Skema gabungan seluruh sumber. Bila tak terbangun, cek key tak mungkin dilakukan —
    // berhenti dini.
    val skema = skemaGabungan(spec, katalog) ?: run {
        tambahGalat(galat, "DATASET_UNKNOWN", "dataset '${spec.datasetId}' tidak ada di katalog")
        return HasilValidasiSpec(galat, peringatan)
    }
    // Nama sumber di pesan galat: judul skema gabungan untuk multi-sumber, selain itu datasetId.
    val namaSumber = if (spec.sumber.size > 1) skema.judul else spec.datasetId

    val kolomDataset = skema.kolom.associateBy { it.key }
    val turunanPerNama = spec.kolomTurunan.associateBy { it.nama }

    // 4. kolomTurunan: bernama, tidak bentrok dengan key dataset, lingkup sah, ekspresi
    // terparse, agregat hanya di lingkup GRUP.
    for (t in spec.kolomTurunan) {
        if (t.nama.isBlank()) {
            tambahGalat(galat, "KEY_UNKNOWN", "kolom turunan tanpa nama")
        }
        if (t.nama in kolomDataset) {
            tambahGalat(
                galat, "KEY_UNKNOWN",
                "nama kolom turunan '${t.nama}' bentrok dengan key dataset",
            )
        }
        if (t.lingkup !in listOf("BARIS", "GRUP")) {
            tambahGalat(
                galat, "EXPR_PARSE",
                "lingkup kolom turunan '${t.nama}' harus BARIS atau GRUP",
            )
        }
        try {
            // Names visible to the parser are all dataset keys plus every derived name, including
            // this column's own name and names declared later in the list.
            val ekspresi = parseEkspresi(t.ekspresi, kolomDataset.keys + turunanPerNama.keys)
            if (t.lingkup == "BARIS" && adaFungsiAgregat(ekspresi)) {
                tambahGalat(
                    galat, "AGG_ROW_SCOPE",
                    "kolom turunan '${t.nama}' berlingkup BARIS tetapi memakai fungsi agregat " +
                            "— pindahkan ke lingkup GRUP",
                )
            }
            if (t.lingkup == "GRUP" && !adaFungsiAgregat(ekspresi)) {
                peringatan += "kolom turunan '${t.nama}' berlingkup GRUP tanpa fungsi agregat " +
                        "— nilainya dihitung per baris lalu jadi konstan"
            }
        } catch (g: GalatEkspresi) {
            tambahGalat(galat, g.kode, "kolom turunan '${t.nama}': ${g.pesan}")
        }
    }

    // 5. Susunan kolom: urutan unik, kontigu, dari 1.
    if (spec.kolom.isEmpty()) {
        // An empty kolom[] is reported under the URUTAN_GAP code.
        tambahGalat(galat, "URUTAN_GAP", "spec tidak memuat kolom apa pun")
    }
    val urutan = spec.kolom.map { it.urutan }
    if (urutan.size != urutan.toSet().size) {
        tambahGalat(galat, "DUP_URUTAN", "nomor urutan kolom ganda: $urutan")
    }
    // The gap check runs only when the order numbers are unique, so duplicates are reported once
    // as DUP_URUTAN and not also as URUTAN_GAP. For example, [1, 3] gives a gap error and [2, 2]
    // gives only the duplicate error. An empty kolom[] also passes here because [] equals the
    // empty range, so it is reported only once, above.
    if (urutan.toSet().size == spec.kolom.size && urutan.sorted() != (1..spec.kolom.size).toList()) {
        tambahGalat(
            galat, "URUTAN_GAP",
            "urutan harus kontigu 1..${spec.kolom.size}, dapat ${urutan.sorted()}",
        )
    }
    val kolomTerurut = spec.kolom.sortedBy { it.urutan }

    // 6. Tiap kolom[]: key dikenal, agregasi dikenal & sah untuk tipenya, bukan turunan GRUP.
    for (k in kolomTerurut) {
        if (k.key !in kolomDataset && k.key !in turunanPerNama) {
            tambahGalat(
                galat, "KEY_UNKNOWN",
                "kolom '${k.label}' memakai key '${k.key}' yang bukan milik sumber '$namaSumber'",
            )
        }
        val agregasi = k.agregasi
        if (agregasi != null && agregasi !in OPSI_AGGREGASI) {
            tambahGalat(
                galat, "AGG_MISAL",
                "agregasi '$agregasi' pada kolom '${k.label}' tidak dikenal " +
                        "(SUM/COUNT/AVG/MIN/MAX)",
            )
        }
        if (agregasi != null) {
            val turunan = turunanPerNama[k.key]
            // A GRUP derived column is already evaluated per group, so an aggregation on top of it
            // is rejected before any type check.
            if (turunan?.lingkup == "GRUP") {
                tambahGalat(
                    galat, "AGG_GRUP_SCOPE",
                    "kolom turunan '${k.key}' berlingkup GRUP tidak boleh membawa agregasi " +
                            "'$agregasi'",
                )
            } else {
                val tipe = tipeKunci(kolomDataset, turunanPerNama, k.key)
                val def = kolomDataset[k.key]
                // Derived columns have no KolomDef, so they count as aggregatable. When the type
                // is null the key is unknown; that is already reported as KEY_UNKNOWN, so no
                // aggregation error is added.
                val boleh = def?.bolehAgregasi ?: true
                if (tipe != null) {
                    if (!boleh) {
                        tambahGalat(
                            galat, "AGG_MISAL",
                            "kolom '${k.label}' tidak boleh diagregasi (bolehAgregasi: tidak)",
                        )
                    } else if (agregasi !in agregasiSah(tipe)) {
                        tambahGalat(
                            galat, "AGG_MISAL",
                            "agregasi '$agregasi' tidak sah untuk kolom bertipe " +
                                    "$tipe (yang sah: ${agregasiSah(tipe).ifEmpty { setOf("(tidak ada)") }.joinToString()})",
                        )
                    }
                }
            }
        }
    }

    // 7. Label kolom aktif harus unik: builder memetakan lebar dari nama header.
    val labelAktif = kolomTerurut.filter { it.aktif }.map { it.label }
    if (labelAktif.size != labelAktif.toSet().size) {
        // Only the labels that occur more than once are listed, each named once.
        val ganda = labelAktif.groupingBy { it }.eachCount().filterValues { it > 1 }.keys
        tambahGalat(
            galat, "DUP_LABEL",
            "label kolom ganda: ${ganda.joinToString()} — builder memetakan lebar dari nama header",
        )
    }

    // 8. groupBy: key dikenal, kolomnya aktif, labelnya tanpa ": " (pemisah label/nilai di builder).
    val setGrup = spec.groupBy.map { it.key }
    for (key in setGrup) {
        if (key !in kolomDataset && key !in turunanPerNama) {
            tambahGalat(
                galat, "KEY_UNKNOWN",
                "groupBy memakai key '$key' yang bukan milik sumber '$namaSumber'",
            )
        } else {
            // Only the first column carrying this key is checked for being active and for its
            // label.
            val kolomnya = kolomTerurut.firstOrNull { it.key == key }
            if (kolomnya == null || !kolomnya.aktif) {
                tambahGalat(
                    galat, "GROUP_DISABLED",
                    "kolom grup '$key' harus ada di kolom[] dengan aktif: true — " +
                            "identitas grup harus terlihat",
                )
            } else if (": " in kolomnya.label) {
                tambahGalat(
                    galat, "HEAD_LABEL_SEP",
                    "label kolom grup '${kolomnya.label}' mengandung \": \" — memecah pasangan " +
                            "label/nilai di builder",
                )
            }
        }
    }

    // 9. sort[]: key dikenal, arah ASC/DESC.
    for (s in spec.sort) {
        if (s.key !in kolomDataset && s.key !in turunanPerNama) {
            tambahGalat(
                galat, "KEY_UNKNOWN",
                "sort memakai key '${s.key}' yang bukan milik sumber '$namaSumber'",
            )
        }
        // The direction is compared case-insensitively, so "asc" is accepted.
        if (s.arah.uppercase() !in listOf("ASC", "DESC")) {
            tambahGalat(galat, "EXPR_PARSE", "arah sort '${s.arah}' harus ASC atau DESC")
        }
    }

    // 10. filter: periode harus memakai kolom TANGGAL pertama dataset akar (dengan key
    // gabungan beralias akar); kolom filter dikenal dan operatornya dikenal.
    val akar = sumberEfektif(spec).firstOrNull { it.induk == null }
    val aliasAkar = akar?.alias.orEmpty()
    val datasetAkar = akar?.let { datasetKatalog(it.datasetId) }
    // The period column is the first TANGGAL column of the root dataset, looked up under its
    // combined key with the root alias. It is null when there is no root, the root is not in the
    // catalogue, or the root has no date column.
    val kolomPeriode = datasetAkar?.kolom
        ?.firstOrNull { it.tipe == KolomTipe.TANGGAL }
        ?.let { kolomTanggal -> skema.kolom.firstOrNull { it.key == kunciKolomGabungan(aliasAkar, kolomTanggal.key) } }
    spec.filter?.periode?.let { p ->
        if (kolomPeriode == null) {
            // Tanpa dataset akar, pesan memakai nama sumber.
            val id = datasetAkar?.id ?: namaSumber
            tambahGalat(
                galat, "PERIODE_NO_DATE",
                "dataset '$id' tidak punya kolom TANGGAL — filter.periode harus null",
            )
        } else if (p.key != kolomPeriode.key) {
            tambahGalat(
                galat, "KEY_UNKNOWN",
                "filter.periode.key '${p.key}' bukan kolom periode sumber ini " +
                        "('${kolomPeriode.key}')",
            )
        }
    }
    for (f in spec.filter?.kolom ?: emptyList()) {
        if (f.key !in kolomDataset && f.key !in turunanPerNama) {
            tambahGalat(
                galat, "KEY_UNKNOWN",
                "filter kolom memakai key '${f.key}' yang bukan milik sumber '$namaSumber'",
            )
        }
        if (f.op !in OPSI_FILTER) {
            tambahGalat(
                galat, "EXPR_PARSE",
                "operator filter '${f.op}' tidak dikenal (${OPSI_FILTER.joinToString()})",
            )
        }
    }

    // 11. columnWidths posisional, sejajar kolom[] yang diurutkan menurut `urutan`.
    val lebarPerUrutan: List<Int?> = kolomTerurut.mapIndexed { i, _ ->
        spec.columnWidths.getOrNull(i)?.let(::px)
    }
    // Jumlah lebar yang tak sama dengan jumlah kolom membuat penjajaran posisional tak bisa
    // dipercaya, jadi ditolak.
    if (spec.columnWidths.size != spec.kolom.size) {
        tambahGalat(
            galat, "WIDTH_FORMAT",
            "columnWidths punya ${spec.columnWidths.size} entry sedangkan kolom[] punya " +
                "${spec.kolom.size} (posisional, sejajar kolom[] urut urutan)",
        )
    }
    spec.columnWidths.forEachIndexed { i, w ->
        if (px(w) == null) {
            tambahGalat(
                galat, "WIDTH_FORMAT",
                "lebar kolom ke-${i + 1} ('$w') bukan \"NNNpx\" dan bukan 0",
            )
        }
    }

    // Kolom detail yang dirender = aktif dan bukan kolom grup. Anggaran dihitung dari set ini.
    val renderDetail = kolomTerurut.filter { it.aktif && it.key !in setGrup }
    val renderSemua = kolomTerurut.filter { it.aktif }
    val nRender = renderDetail.size
    // The budget depends on the number of rendered detail columns, because each one costs 6px.
    val anggaran = anggaranLebarKertas(paperDariSpec(spec), nRender)
    val idxRender = renderDetail.map { kolomTerurut.indexOf(it) }
    // Widths that are missing or unreadable count as 0 here. They are already reported as
    // WIDTH_FORMAT, and they do not inflate the budget check.
    val totalRender = idxRender.sumOf { lebarPerUrutan.getOrNull(it) ?: 0 }

    // 12. Total lebar kolom dirender tidak boleh melebihi anggaran kertas; ≥ 95% diperingatkan.
    when {
        nRender > 0 && totalRender > anggaran -> tambahGalat(
            galat, "WIDTH_BUDGET",
            "total lebar kolom dirender ${totalRender}px melebihi anggaran ${paperDariSpec(spec)} " +
                "untuk $nRender kolom (${anggaran}px) — kecilkan lebar kolom",
        )
        // The when stops at the first match, so a total over budget yields only the error, never
        // the 95% warning as well. For example, with a budget of 727 the threshold is 690.65, so a
        // total of 691 warns and a total of 728 is an error.
        nRender > 0 && totalRender >= (anggaran * 0.95) -> peringatan += "total lebar " +
            "kolom ${totalRender}px sudah ≥ 95% anggaran kertas (${anggaran}px)"
    }

    // 13. Kolom tanggal dan kolom nota/faktur yang dirender harus cukup lebar supaya tidak
    // patah dua baris.
    for (k in renderDetail) {
        val idx = kolomTerurut.indexOf(k)
        val l = k.label.lowercase().trim()
        // Columns are recognised by label, case-insensitively and ignoring surrounding spaces, not
        // by key or type.
        if (l == "tanggal" || l.startsWith("tgl")) {
            periksaLebarMin(lebarPerUrutan, galat, k, idx, LEBAR_TANGGAL_MIN, "WIDTH_MIN_TANGGAL")
        }
        if (l.contains("nota") || l.contains("faktur") || l.contains("no. trx")) {
            periksaLebarMin(lebarPerUrutan, galat, k, idx, LEBAR_NOTA_MIN, "WIDTH_MIN_NOTA")
        }
    }

    // 14. Terlalu banyak kolom dirender → peringatan.
    if (nRender > MAKS_KOLOM_RENDER) {
        peringatan += "jumlah kolom dirender $nRender > 12 — resolusi lebar jadi kasar di kertas sempit"
    }

    // 15. Isi terpanjang baris contoh (karakter × PX_PER_KARAKTER) melebihi lebar kolom
    // teks/tanggal → peringatan.
    if (barisContoh.isNotEmpty()) {
        // Unlike the budget check, this pass covers group columns too, because their values are
        // still printed and can be cut off.
        for (k in renderSemua) {
            val tipeK = tipeKunci(kolomDataset, turunanPerNama, k.key)
            if (tipeK != KolomTipe.TEKS && tipeK != KolomTipe.TANGGAL) continue
            val idx = kolomTerurut.indexOf(k)
            val w = lebarPerUrutan.getOrNull(idx) ?: continue
            // Rows without this key count as length 0. If no row has content, the column is
            // skipped.
            val terpanjang = barisContoh.maxOfOrNull { (it[k.key] ?: "").length } ?: 0
            // For example, a longest value of 20 characters estimates to 134px (20 × 6.7), so a
            // width of 120px warns.
            if (terpanjang > 0 && w < (terpanjang * PX_PER_KARAKTER).toInt()) {
                peringatan += "kolom '${k.label}' berisiko terpotong: lebar ${w}px < perkiraan " +
                        "isi $terpanjang karakter (~${(terpanjang * PX_PER_KARAKTER).toInt()}px)"
            }
        }
    }

    return HasilValidasiSpec(galat, peringatan)
}

/** Nama tipe (teks) ke [KolomTipe]; nama yang tak dikenal dianggap UANG. */
fun kolomTipeDariNama(nama: String): KolomTipe = when (nama.uppercase().trim()) {
    "TANGGAL" -> KolomTipe.TANGGAL
    "QTY" -> KolomTipe.QTY
    "TEKS" -> KolomTipe.TEKS
    else -> KolomTipe.UANG
}

private fun tambahGalat(galat: MutableList<GalatSpec>, kode: String, pesan: String) {
    galat.add(GalatSpec(kode, pesan))
}

/**
 * Tipe sebuah kunci: tipe kolom dataset bila ada, selain itu tipe kolom turunan yang
 * diturunkan dari namanya; null bila kunci tak dikenal.
 */
private fun tipeKunci(
    kolomDataset: Map<String, KolomDef>,
    turunanPerNama: Map<String, KolomTurunanSpec>,
    key: String,
): KolomTipe? {
    // A dataset column's own type takes precedence over a derived column with the same name. Such
    // a clash is rejected above anyway.
    kolomDataset[key]?.tipe?.let { return it }
    return turunanPerNama[key]?.let { kolomTipeDariNama(it.tipe) }
}

/** Cek lebar minimum satu kolom; lebar yang tak terbaca tidak dicek di sini. */
private fun periksaLebarMin(
    lebarPerUrutan: List<Int?>,
    galat: MutableList<GalatSpec>,
    k: KolomSpec,
    idx: Int,
    min: Int,
    kode: String,
) {
    val w = lebarPerUrutan.getOrNull(idx)
    if (w != null && w < min) {
        tambahGalat(
            galat, kode,
            "kolom '${k.label}' hanya ${w}px, minimal $min" +
                    "px supaya tidak patah dua baris",
        )
    }
}
