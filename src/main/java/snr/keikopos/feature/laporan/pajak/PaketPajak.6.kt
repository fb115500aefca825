package snr.keikopos.feature.laporan.pajak

import kotlin.math.abs

/**
 * Paket Pajak Masa — satu baris per kewajiban bulanan dengan kolom Nominal,
 * Disetor, Sisa, Status serta batas setor & lapor di bulan berikutnya.
 * "Disetor" dan "Sisa" diambil dari setoran per jenis pajak untuk masa ini.
 * Bila ada catatan (setoran gagal dimuat / catatan PPh 21), baris catatan
 * ditambahkan paling bawah dengan gaya "warn".
 */
fun bagianKewajibanMasa(k: KewajibanMasa, bulan: Int, tahun: Int, fmt: (Double) -> String): BagianPajak {
    // A negative ppnKurangBayar (lebih bayar) is clamped to 0 before looking up deposits, so PPN
    // never shows a negative obligation in Disetor/Sisa.
    val r = k.setoranJenis(JenisPajak.PPN, k.ppnKurangBayar.coerceAtLeast(0.0), PeriodeSetor(bulan, tahun))
    val fin = k.setoranJenis(JenisPajak.PPH_FINAL, k.pphFinal, PeriodeSetor(bulan, tahun))
    val p21 = k.setoranJenis(JenisPajak.PPH21, k.pph21, PeriodeSetor(bulan, tahun))
    val p23r = k.setoranJenis(JenisPajak.PPH23_REKANAN, k.pph23Rekanan, PeriodeSetor(bulan, tahun))
    val p23e = k.setoranJenis(JenisPajak.PPH23_EKSPEDISI, k.pph23Ekspedisi, PeriodeSetor(bulan, tahun))
    // Rekanan and ekspedisi are shown as one PPh 23 row, so their deposits and remainders are
    // summed and rounded together.
    val setor23Disetor = putaran2(p23r.disetor + p23e.disetor)
    val setor23Sisa = putaran2(p23r.sisa + p23e.sisa)
    // Deadlines fall in the following month. December rolls over to January of the next year:
    // bulan 12, tahun 2024 gives bN 1, tN 2025.
    val bN = if (bulan >= 12) 1 else bulan + 1
    val tN = if (bulan >= 12) tahun + 1 else tahun
    val s10 = "10 ${namaBulan(bN)} $tN"
    val s15 = "15 ${namaBulan(bN)} $tN"
    val s20 = "20 ${namaBulan(bN)} $tN"
    val sAkhir = "akhir ${namaBulan(bN)} $tN"
    val rows: MutableList<List<String>> = mutableListOf()
    if (k.pkp) {
        rows += listOf("PPN Keluaran", fmt(k.ppnKeluaran), "—", "—", "—", sAkhir, sAkhir)
        rows += listOf("PPN Masukan (pengurang)", fmt(k.ppnMasukan), "—", "—", "—", "—", "—")
        // The label flips on the sign of ppnKurangBayar, while Nominal shows the absolute value.
        // For example, −500 shows as "lebih bayar" with 500.
        rows += listOf(
            if (k.ppnKurangBayar >= 0) "PPN kurang bayar" else "PPN lebih bayar (bisa dikompensasi)",
            fmt(abs(k.ppnKurangBayar)),
            fmt(r.disetor),
            fmt(r.sisa),
            labelStatusSetor(r.kewajiban, r.disetor, r.sisa),
            sAkhir,
            sAkhir
        )
    } else {
        rows += listOf("PPN", "tidak ada — non-PKP", "—", "—", "—", "—", "—")
    }

    rows += listOf("PPh 23 dipotong (rekanan + ekspedisi)", fmt(k.pph23Total), fmt(setor23Disetor), fmt(setor23Sisa), labelStatusSetor(k.pph23Total, setor23Disetor, setor23Sisa), s10, s20)

    if (k.finalUmkm) {
        rows += listOf("PPh Final UMKM 0,5%", fmt(k.pphFinal), fmt(fin.disetor), fmt(fin.sisa), labelStatusSetor(fin.kewajiban, fin.disetor, fin.sisa), s15, s20)
    }
    // Kewajiban is passed as 0.0 here, so the status for PPh 21 is computed from disetor and sisa
    // alone, unlike the other rows, which pass their own kewajiban.
    rows += listOf("PPh 21 dipotong (gaji)", fmt(k.pph21), fmt(p21.disetor), fmt(p21.sisa), labelStatusSetor(0.0, p21.disetor, p21.sisa), s10, s20)

    rows += listOf("PPh 4(2), PPh 22, PPN JLN", "tidak dihitung aplikasi", "—", "—", "—", "—", "—")

    val catatan = buildList {
        if (k.setoranGagalDimuat) add("Setoran pajak gagal dimuat — kolom Disetor/Sisa belum lengkap")
        if (k.catatanPph21.isNotBlank()) add(k.catatanPph21)
    }
    // The catatan row is added last, so the style list marks only the final index as "warn". Any
    // row appended after it would shift which row gets "warn".
    val adaCatatanGagal = catatan.isNotEmpty()
    if (adaCatatanGagal) {
        rows += listOf("Catatan", catatan.joinToString(" · "), "—", "—", "—", "—", "—")
    }
    val kolom = listOf("Kewajiban", "Nominal", "Disetor", "Sisa", "Status", "Setor paling lambat", "Lapor paling lambat")
    // The total sums the same four items as the rows. The PPN figure from r is still included when
    // the company is non-PKP, even though no PPN row shows it.
    val toDisetor = putaran2(r.disetor + setor23Disetor + fin.disetor + p21.disetor)
    val toSisa = putaran2(r.sisa + setor23Sisa + fin.sisa + p21.sisa)
    val total = listOf("TOTAL SETORAN", fmt(k.totalSetor), fmt(toDisetor), fmt(toSisa), labelStatusSetor(k.totalSetor, toDisetor, toSisa), "", "")
    // The gaya list is built after all rows are added, so it has the same length as rows.
    val gaya = rows.indices.map { i ->
        if (adaCatatanGagal && i == rows.lastIndex) "warn" else ""
    }
    return BagianPajak("Kewajiban Masa", kolom, rows, total, gaya)
}

/**
 * Baris KONTROL PPh 23 — daftar baris jurnal biaya yang berpotensi objek
 * PPh 23 agar bisa ditelaah satu per satu; masih berupa KANDIDAT (heuristik
 * dari nama akun), bukan PPh 23 terutang final.
 * Baris jurnal tanpa warna, baris "PERLU DICEK" memakai gaya warn (sama seperti
 * baris catatan di Kewajiban Masa).
 */
fun bagianKontrolPph23(
    baris: List<BarisKontrolPph23>,
    pph23Tercatat: Double,
    fmt: (Double) -> String
): BagianPajak {
    val kolom = listOf("Tanggal", "No. Jurnal", "Akun Biaya", "Keterangan", "Lawan", "Jumlah")
    val rows: MutableList<List<String>> = baris
        .sortedBy { it.tanggal }
        .map { listOf(it.tanggal.take(10), it.noJurnal, it.namaAkun, it.keterangan.ifBlank { "-" }, it.lawan, fmt(it.jumlah)) }
        .toMutableList()
    // The six fields match the six columns, so the note lands under the same headers as the
    // journal lines.
    rows += listOf(
        "Catatan",
        "",
        "PERLU DICEK — heuristik dari nama akun; belum tentu objek PPh 23",
        "PPh 23 sudah tercatat di masa ini: Rp ${fmt(pph23Tercatat)}",
        "badan/OP & jasa final menentukan",
        ""
    )
    // The count and the sum cover only the journal lines, not the appended note row.
    val total = listOf(
        "TOTAL",
        "${baris.size} baris",
        "",
        "",
        "",
        fmt(putaran2(baris.sumOf { it.jumlah }))
    )
    // The last row is always the appended "Catatan" row, so only it gets "warn". With no journal
    // lines this is a single "warn" row.
    val gaya = MutableList(rows.size - 1) { "" } + List(1) { "warn" }
    return BagianPajak("Kontrol PPh 23", kolom, rows, total, gaya)
}

/**
 * Pita Rekonsiliasi Fiskal — 3 kolom. Baris subtotal memakai gaya "total";
 * baris yang harus diisi manual/konsultan memakai gaya "warn".
 */
fun bagianRekonsiliasiFiskal(r: RekonsiliasiFiskal, fmt: (Double) -> String): BagianPajak {
    val kolom = listOf("Uraian", "Dasar / Keterangan", "Nominal")
    val rows: MutableList<List<String>> = mutableListOf()

    // Rows are still empty here, so gaya starts empty. The helper appends to rows and gaya
    // together, which keeps their indexes aligned.
    val gaya = MutableList(rows.size) { "" }

    bagianRekonsiliasiFiskalBaris(
        rows, gaya, fmt,
        "Laba (rugi) komersial", "Laba Rugi — sheet Laba Rugi", r.labaKomersial, "total")

    // With no candidates, a single placeholder row with a null nominal is shown in "warn" style,
    // prompting manual entry.
    if (r.koreksiPositif.isEmpty()) bagianRekonsiliasiFiskalBaris(
        rows, gaya, fmt,
        "Koreksi positif", "belum ada kandidat dari jurnal — isi manual", null, "warn")
    else r.koreksiPositif.forEach {
        bagianRekonsiliasiFiskalBaris(
            rows, gaya, fmt,
            it.uraian, it.dasar.ifBlank { "kandidat dari jurnal — periksa" }, it.nominal, "")
    }
    bagianRekonsiliasiFiskalBaris(
        rows, gaya, fmt, "Total koreksi positif", "", r.totalPositif, "total")

    if (r.koreksiNegatif.isEmpty()) bagianRekonsiliasiFiskalBaris(
        rows, gaya, fmt, "Koreksi negatif",
        "mis. penghasilan final/bukan objek — isi manual", null, "warn")
    else r.koreksiNegatif.forEach {
        bagianRekonsiliasiFiskalBaris(
            rows, gaya, fmt,
            it.uraian, it.dasar.ifBlank { "kandidat dari jurnal — periksa" }, it.nominal, "")
    }
    bagianRekonsiliasiFiskalBaris(
        rows, gaya, fmt, "Total koreksi negatif", "", r.totalNegatif, "total")

    bagianRekonsiliasiFiskalBaris(
        rows, gaya, fmt,
        "Laba fiskal", "komersial + koreksi positif − koreksi negatif", r.labaFiskal, "total")

    bagianRekonsiliasiFiskalBaris(
        rows, gaya, fmt,
        "Kompensasi kerugian", "isi sesuai ketetapan (5 tahun)", r.kompensasiKerugian, "")

    bagianRekonsiliasiFiskalBaris(
        rows, gaya, fmt, "Penghasilan Kena Pajak",
        "dibulatkan ke bawah ribuan", r.penghasilanKenaPajak, "total")

    // The remaining rows carry no figure (null) and are always styled "warn", because the
    // consultant fills them in.
    bagianRekonsiliasiFiskalBaris(
        rows, gaya, fmt, "PPh terutang",
        "tarif umum / 31E / tarif OP — isi konsultan", null, "warn")
    bagianRekonsiliasiFiskalBaris(
        rows, gaya, fmt, "Kredit pajak (PPh 22/23/24/25)",
        "dari bukti potong & SSP — isi konsultan", null, "warn")
    bagianRekonsiliasiFiskalBaris(
        rows, gaya, fmt, "PPh 28A / 29 (kurang/lebih bayar)",
        "selisih PPh terutang − kredit pajak", null, "warn")

    val total = listOf("", "Laba Fiskal", fmt(r.labaFiskal))
    return BagianPajak("Rekonsiliasi Fiskal", kolom, rows, total, gaya)
}
