package snr.keikopos.feature.laporan.custom

import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.laporan.generator.ReportGroup
import snr.keikopos.feature.laporan.generator.ReportPaper

/** Eksekusi spec (sudah tervalidasi) + baris data → [ListReportData]. */
fun bangunLaporanCustom(
    spec: CustomReportSpec,
    baris: List<Map<String, String>>,
    katalog: List<DatasetDef> = DAFTAR_DATASET,
    konteks: KonteksLaporanCustom = KonteksLaporanCustom(),
): ListReportData {
    // A spec whose dataset is not in the katalog cannot be built, so this fails fast instead of
    // producing an empty report.
    val dataset = skemaGabungan(spec, katalog)
        ?: throw IllegalArgumentException("dataset '${spec.datasetId}' tidak ada di katalog — jalankan validasiSpec lebih dulu")

    val kolomDataset = dataset.kolom.associateBy { it.key }
    val turunanSpec = spec.kolomTurunan.associateBy { it.nama }

    // Parse rumus turunan sekali di awal.
    val kunciSah = kolomDataset.keys + turunanSpec.keys
    val astBaris = mutableMapOf<String, Ekspresi>()
    val astGrup = mutableMapOf<String, Ekspresi>()
    spec.kolomTurunan.forEach { t ->
        val ast = parseEkspresi(t.ekspresi, kunciSah)
        // Any scope other than "GRUP" is treated as row scope.
        if (t.lingkup == "GRUP") astGrup[t.nama] = ast else astBaris[t.nama] = ast
    }

    /** Ganti token {dari}/{sampai} dengan periode dari konteks. */
    fun token(teks: String?): String =
        (teks ?: "").replace("{dari}", konteks.dari ?: "").replace("{sampai}", konteks.sampai ?: "")

    // ── Filter baris ──
    val keyPeriode = spec.filter?.periode?.key?.takeIf { it in kolomDataset }
    // Only the first 10 characters of a bound are kept, so "2024-01-31 23:59" compares as
    // "2024-01-31" and the whole end day stays included.
    val batasDari = spec.filter?.periode?.dari?.let { token(it) }
        ?.takeIf { it.isNotBlank() }?.take(10)
    val batasSampai = spec.filter?.periode?.sampai?.let { token(it) }
        ?.takeIf { it.isNotBlank() }?.take(10)
    var terpilih = baris
    if (keyPeriode != null && (batasDari != null || batasSampai != null)) {
        // Tanggal dibanding sebagai 10 karakter pertama ("yyyy-MM-dd");
        // urutan string mengikuti urutan kalender.
        terpilih = terpilih.filter { b ->
            val tanggal = (b[keyPeriode] ?: "").take(10)
            // Missing or short dates become an empty string or a prefix. These sort before any
            // full date, so they fail a "dari" bound but pass a "sampai" bound.
            !(batasDari != null && tanggal < batasDari) &&
                !(batasSampai != null && tanggal > batasSampai)
        }
    }
    val info = mutableListOf<String>()
    if (keyPeriode != null && (batasDari != null || batasSampai != null)) {
        info += "Periode: ${batasDari ?: "…"} s/d ${batasSampai ?: "…"}"
    }
    spec.filter?.kolom.orEmpty().forEach { f ->
        if (f.key !in kunciSah) return@forEach
        val nilai = token(f.nilai)
        // A blank value with abaikanKosong skips both the filter and its info line. Without the
        // flag, a blank value still filters, for example "==" keeps only empty cells.
        if (nilai.isBlank() && f.abaikanKosong) return@forEach
        val nilai2 = token(f.nilai2)
        terpilih = terpilih.filter { b ->
            // A derived row column is not in the raw row, so its value is evaluated first (numbers
            // unformatted, so cocokFilter still compares them as numbers).
            val turunan = HashMap<String, NilaiEkspresi>()
            if (f.key in astBaris) {
                kolomDataset.values.forEach { k -> turunan[k.key] = nilaiMentah(k.tipe, b[k.key].orEmpty()) }
                astBaris.forEach { (nama, ast) -> turunan[nama] = evaluasiBaris(ast, turunan) }
            }
            val sel = turunan[f.key]?.let { (it as? NilaiEkspresi.Num)?.nilai?.toString() ?: tampilNilai(it, KolomTipe.TEKS) }
            cocokFilter(f.op, sel ?: b[f.key].orEmpty(), nilai, nilai2)
        }
        val label = f.label?.takeIf { it.isNotBlank() } ?: kolomDataset[f.key]?.label ?: f.key
        info += "$label ${labelOperator(f.op)} " +
            if (f.op == "between") "$nilai s/d $nilai2" else nilai
    }

    // ── Kolom turunan BARIS: evaluasi SEKALI per baris terpilih ──
    // (rumus boleh merujuk turunan yang sudah dievaluasi sebelumnya).
    /** Lingkup nilai untuk evaluasi ekspresi pada satu baris: kolom asli
     *  ter-parse ke tipe sendiri + turunan yang telah dihitung sebelumnya. */
    fun lingkupBaris(b: Map<String, String>, turunanSudah: Map<String, NilaiEkspresi>): Map<String, NilaiEkspresi> {
        val peta = HashMap<String, NilaiEkspresi>(kolomDataset.size + turunanSpec.size)
        kolomDataset.values.forEach { k ->
            peta[k.key] = nilaiMentah(k.tipe, b[k.key].orEmpty())
        }
        // Derived values are put in last, so a derived column that shares a key with a dataset
        // column overrides the raw value.
        peta.putAll(turunanSudah)
        return peta
    }
    val kerja = terpilih.map { b ->
        val hasil = HashMap<String, NilaiEkspresi>()
        // Each derived row column sees the derived values computed before it, so it may only refer
        // to earlier entries in kolomTurunan. A later one is not in scope yet, and this relies on
        // the map keeping insertion order.
        astBaris.forEach { (nama, ast) ->
            hasil[nama] = evaluasiBaris(ast, lingkupBaris(b, hasil))
        }
        BarisKerja(b, hasil)
    }

    // ── Nilai sel pada baris: lewat kolom turunan ter-
    // evaluasi, selain itu dari kolom asli ──
    fun BarisKerja.nilaiKunci(key: String): NilaiEkspresi =
        turunanBaris[key] ?: nilaiMentah(
            kolomDataset[key]?.tipe ?: turunanSpec[key]?.tipe?.let(::kolomTipeDariNama) ?: KolomTipe.TEKS,
            mentah[key].orEmpty(),
        )

    // ── Sort lintas kolom + arah (Num dibanding numerik, selain itu
    // lewat tampilan teks) ──
    val terurut = if (spec.sort.isEmpty()) kerja else kerja.sortedWith(Comparator { a, b ->
        var hasil = 0
        for (s in spec.sort) {
            // Sort keys that are neither dataset nor derived columns are skipped, not rejected, so
            // an old spec still sorts by its remaining keys.
            if (s.key !in kunciSah) continue
            hasil = bandingNilai(a.nilaiKunci(s.key), b.nilaiKunci(s.key))
            // The sign is flipped per key before the tie check, so each sort key keeps its own
            // direction.
            if (s.arah.equals("DESC", ignoreCase = true)) hasil = -hasil
            if (hasil != 0) break
        }
        hasil
    })

    // ── Kolom aktif terurut ──
    val kolomTerurut = spec.kolom.sortedBy { it.urutan }
    val kolomAktif = kolomTerurut.filter { it.aktif }
    val lebarKolomTerurut = kolomTerurut.mapIndexed { i, _ -> spec.columnWidths.getOrElse(i) { "" } }

    fun tipeKunci(key: String): KolomTipe =
        kolomDataset[key]?.tipe ?: turunanSpec[key]?.tipe?.let(::kolomTipeDariNama) ?: KolomTipe.TEKS
    fun BarisKerja.selTampil(key: String): String = tampilNilai(nilaiKunci(key), tipeKunci(key))

    /** Nilai sel satu kolom untuk satu grup: turunan GRUP mengevaluasi
     *  lingkup grup, selain itu agregasi kolom terhadap nilai tiap baris
     *  grup. Bersama formatnya dipakai baris TOTAL dan grand total. */
    fun selAgregasi(kolom: KolomSpec, rows: List<BarisKerja>): String {
        // A GROUP-scope derived column takes precedence over the column's own aggregation for the
        // same key.
        astGrup[kolom.key]?.let { ast ->
            val lingkup = rows.map { lingkupBaris(it.mentah, it.turunanBaris) }
            return tampilNilai(evaluasiGrup(ast, lingkup), tipeKunci(kolom.key))
        }
        // A column with no aggregation and no group formula gets an empty total cell.
        val agregasi = kolom.agregasi ?: return ""
        return tampilNilai(agregasiNilai(agregasi, rows.map { it.nilaiKunci(kolom.key) }), tipeKunci(kolom.key))
    }

    /** Satu baris TOTAL: label pada kolom ke-0, agregasi per kolom setelahnya. */
    fun barisTotal(label: String, rows: List<BarisKerja>, kolomTotal: List<KolomSpec>): List<String> =
        buildList {
            add(label)
            // Column 0 always holds the label, so whatever aggregation the first column has is
            // never shown.
            kolomTotal.drop(1).forEach { add(selAgregasi(it, rows)) }
        }

    /** Grand total = agregasi semua baris terpilih (bukan subtotal-of-subtotal). */
    fun grandTotal(rows: List<BarisKerja>, kolomTotal: List<KolomSpec>): List<String> =
        if (rows.isEmpty()) emptyList() else barisTotal(spec.grandTotalLabel, rows, kolomTotal)

    // ── Kolom tersedia di data-level = semua kolom aktif (grouping meniadakannya
    // dari sel di jawaban [groups]). Lebar mengikuti definisi kolomnya, bukan posisi
    // terurut kolom aktif (yang bisa bergeser bila ada kolom nonaktif). ──
    val paper = paperDariSpec(spec)
    fun lebarDari(key: String): String {
        // The width is looked up by key in the full sorted column list, including inactive ones,
        // because columnWidths is positional over that list. With widths ["10","","30"] and the
        // middle column inactive, the active columns get "10" and "30".
        val i = kolomTerurut.indexOfFirst { it.key == key }
        return if (i >= 0) lebarKolomTerurut.getOrElse(i) { "" } else ""
    }

    // Group keys that are not valid columns are dropped. If none remain, the report falls back to
    // the flat layout below.
    val setGrup = spec.groupBy.map { it.key }
        .filter { it in kunciSah }
    if (setGrup.isEmpty()) {
        return ListReportData(
            title = spec.judul,
            subtitle = token(spec.subJudul),
            headers = kolomAktif.map { it.label },
            rows = terurut.map { b -> kolomAktif.map { b.selTampil(it.key) } },
            footers = grandTotal(terurut, kolomAktif),
            rowStyles = if (terurut.isEmpty()) emptyList() else List(terurut.size) { "" },
            groups = emptyList(),
            infoBlocks = info,
            companyName = konteks.namaPerusahaan,
            companyAddress = konteks.alamatPerusahaan,
            companyPhone = konteks.teleponPerusahaan,
            columnWidths = kolomAktif.map { lebarDari(it.key) },
            landscape = paper.landscape,
            paper = paper,
        )
    }

    // ── GRUP: kelompok kunci = string nilai tampil di tiap kolom grup ──
    val kolomGrup = setGrup
        .mapNotNull { key -> kolomAktif.firstOrNull { it.key == key } }
    val kolomDetail = kolomAktif.filter { it.key !in setGrup }
    val groups = terurut
        .groupBy { b -> kolomGrup.map { b.selTampil(it.key) } }
        .map { (nilaiGrup, rows) ->
            // Detail (+ keterangan kosong) dan baris subtotal TOTAL per grup;
            // grand total di level laporan (semua baris terpilih, di bawah).
            ReportGroup(
                headColumns = kolomGrup.map { it.label },
                headData = kolomGrup.mapIndexed { i, k -> "${k.label}: ${nilaiGrup[i]}" },
                detailHeaders = kolomDetail.map { it.label },
                detailRows = rows.map { b -> kolomDetail.map { b.selTampil(it.key) } },
                detailRowStyles = if (rows.isEmpty()) emptyList() else List(rows.size) { "" },
                subtotalRow = if (rows.isEmpty()) emptyList()
                else {
                    // The subtotal label uses only the first group value. With several group
                    // columns, groups that differ only in later columns get the same label.
                    val nilaiPertama = nilaiGrup.firstOrNull()?.takeIf { it.isNotBlank() }
                    val lbl = "TOTAL" + (if (nilaiPertama != null) " $nilaiPertama" else "")
                    barisTotal(lbl, rows, kolomDetail)
                },
                detailColumnWidths = kolomDetail.map { lebarDari(it.key) },
            )
        }
    return ListReportData(
        title = spec.judul,
        subtitle = token(spec.subJudul),
        headers = kolomAktif.map { it.label },
        rows = terurut.map { b -> kolomAktif.map { b.selTampil(it.key) } },
        footers = grandTotal(terurut, kolomDetail),
        rowStyles = if (terurut.isEmpty()) emptyList() else List(terurut.size) { "" },
        groups = groups,
        infoBlocks = info,
        companyName = konteks.namaPerusahaan,
        companyAddress = konteks.alamatPerusahaan,
        companyPhone = konteks.teleponPerusahaan,
        columnWidths = kolomAktif.map { lebarDari(it.key) },
        landscape = paper.landscape,
        paper = paper,
    )
}

/**
 * Evaluasi satu operator filter. Perbandingan numerik bila nilai baris dan
 * nilai filter sama-sama angka, selain itu perbandingan string. `between`
 * numerik bila ketiga nilai angka.
 * Operator tak dikenal → true (abaikan, sama seperti nilai kosong).
 */
fun cocokFilter(op: String, nilaiBaris: String, nilai: String, nilai2: String): Boolean {
    val a = nilaiBaris.trim()
    val b = nilai.trim()
    val c = nilai2.trim()
    val an = a.toDoubleOrNull()
    val bn = b.toDoubleOrNull()
    val cn = c.toDoubleOrNull()
    // Numeric comparison needs only the row value and the first filter value to parse. Ranges with
    // "between" check all three separately, so "5" between "1" and "x" becomes a string range.
    val numerik = an != null && bn != null
    return when (op) {
        "contains" -> a.contains(b)
        "startsWith" -> a.startsWith(b)
        "between" -> if (an != null && bn != null && cn != null) an in bn..cn else a in b..c
        "==", "=" -> if (numerik) an == bn else a == b
        "!=", "<>" -> if (numerik) an != bn else a != b
        ">" -> if (numerik) an > bn else a > b
        ">=" -> if (numerik) an >= bn else a >= b
        "<" -> if (numerik) an < bn else a < b
        "<=" -> if (numerik) an <= bn else a <= b
        else -> true
    }
}

/** Label operator untuk ringkasan info filter. */
private fun labelOperator(op: String): String = when (op) {
    "==", "=" -> "="
    "!=", "<>" -> "<>"
    "contains" -> "memuat"
    "startsWith" -> "diawali"
    "between" -> "antara"
    else -> op
}

/** Urutan dua nilai: kosong paling awal, angka numerik, selain itu teks tampilnya. */
private fun bandingNilai(a: NilaiEkspresi, b: NilaiEkspresi): Int {
    // Empty values sort first in ascending order. A DESC sort flips the result, so they go last
    // there.
    if (a is NilaiEkspresi.Kosong && b is NilaiEkspresi.Kosong) return 0
    if (a is NilaiEkspresi.Kosong) return -1
    if (b is NilaiEkspresi.Kosong) return 1
    // Numbers are compared by value, so 9 comes before 10. Any other mix of types falls back to
    // text, where "10" comes before "9".
    if (a is NilaiEkspresi.Num && b is NilaiEkspresi.Num) return a.nilai.compareTo(b.nilai)
    return tampilNilai(a, KolomTipe.TEKS).compareTo(tampilNilai(b, KolomTipe.TEKS))
}
