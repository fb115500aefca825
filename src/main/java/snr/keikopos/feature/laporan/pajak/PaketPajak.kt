/*
 * Turns bookkeeping figures that were gathered earlier into tax report sections. Each bagian…
 * function builds one BagianPajak table: headers, body rows, an optional footer row and a style
 * tag per body row ("" for plain, "total", "section" or "warn"). Money cells are formatted through
 * the caller's fmt. Small helpers normalise period strings, label the tax period, name months and
 * round to cents. hitungPphFinal computes the monthly final-tax figures, which bagianPphFinal then
 * lays out. PaketPajak collects the sections and converts each one into a ListReportData that
 * carries the package's periode. The builders keep no state between calls, so they can be called
 * in any order.
 */
package snr.keikopos.feature.laporan.pajak

import kotlin.math.abs
import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.shared.pajak.kodeObjekKolom
import snr.keikopos.shared.pajak.npwpTampil
import snr.keikopos.shared.pajak.npwpTanpaIdentitas
import snr.keikopos.shared.repository.LabaRugiData
import snr.keikopos.shared.repository.NeracaItem

/**
 * Hasil akhir sebuah laporan pajak: paket berisi beberapa [BagianPajak].
 */
data class PaketPajak(
    val judul: String,
    val periode: String,
    val bagian: List<BagianPajak>,
) {
    /** Konversi ke bentuk [ListReportData], satu per bagian. */
    fun keLaporan(): List<ListReportData> = bagian.map {
        // Section order is kept. Each section's own judul becomes the report title, so the
        // package's judul is not passed on to ListReportData.
        ListReportData(it.judul, periode, it.headers, it.rows, it.footers, it.rowStyles)
    }
}

/**
 * Rentang periode pajak: `dari` dipotong ke tanggalnya saja, `sampai`
 * diperpanjang sampai detik terakhir hari itu supaya nota yang tercatat di
 * hari `sampai` ikut terbaca.
 */
fun periodePajak(dari: String, sampai: String): Pair<String, String> {
    // After trimming, only the first 10 characters are kept, so a value that carries a time part
    // is cut down to its date. The end bound then gets 23:59:59 appended so that rows stamped at
    // any time on that last day still fall at or before it.
    val d = dari.trim().take(10)
    val s = sampai.trim().take(10)
    return d to "$s 23:59:59"
}

/**
 * Masa pajak dibedakan dari RENTANG tanggalnya: 1 Januari s/d 31 Desember
 * tahun yang sama dianggap tahunan, selain itu bulanan.
 */
fun masaPajak(awal: String, akhir: String): MasaPajak {
    val a = awal.trim().take(10)
    val b = akhir.trim().take(10)
    // The period counts as annual only when all of these hold: both values are full 10-character
    // dates, the start ends in -01-01, the end ends in -12-31, and the first four characters (the
    // year) match. Anything else, including a span that crosses two years, is treated as monthly.
    val satuTahun = a.length == 10 && b.length == 10 &&
        a.endsWith("-01-01") && b.endsWith("-12-31") &&
        a.take(4) == b.take(4)
    return if (satuTahun) MasaPajak.TAHUNAN else MasaPajak.BULANAN
}

fun labelMasaPajak(awal: String, akhir: String): String {
    val a = awal.trim().take(10)
    val b = akhir.trim().take(10)
    if (masaPajak(a, b) == MasaPajak.TAHUNAN) {
        return "Tahun ${a.take(4)} (tahunan)"
    }
    // Characters six and seven of the end date are read as the month. If they are not a number the
    // result is 0, which then fails the 1..12 check below.
    val bln = b.substring(5, 7).toIntOrNull() ?: 0
    // A monthly label needs the same year-month on both ends and a start on day 01. The end day is
    // not checked, so a span from the 1st to any later day of the same month still reads as that
    // month.
    val satuBulan = a.length == 10 && b.length == 10 &&
        a.take(7) == b.take(7) && a.endsWith("-01") && bln in 1..12
    return if (satuBulan) {
        "${namaBulan(bln)} ${b.take(4)} (bulanan)"
    } else {
        // Rentang lain: jangan di-cap sebagai bulanan — cukup tampilkan
        // periodenya apa adanya.
        "$a s/d $b"
    }
}

/** Pembulatan ke 2 desimal via `Math.rint` (half-even). */
fun putaran2(v: Double): Double = Math.rint(v * 100.0) / 100.0

/**
 * The list is indexed by bulan − 1. Any value outside 1..12, such as 0 from a failed parse, yields
 * "?" instead of throwing.
 */
fun namaBulan(bulan: Int): String {
    val daftar = listOf(
        "Januari", "Februari", "Maret", "April", "Mei", "Juni",
        "Juli", "Agustus", "September", "Oktober", "November", "Desember",
    )
    return daftar.getOrElse(bulan - 1) { "?" }
}

/**
 * Builds a fixed two-column sheet. First come profile fields, with placeholders for a blank NPWP,
 * taxpayer form or PPh method, and the PPN rate shown only for PKP. Then come explanatory rows.
 * Omzet agregat is printed raw after "Rp" because no fmt is taken here. Footers and rowStyles are
 * not passed, so the constructor's defaults apply.
 */
fun bagianIdentitas(i: IdentitasPajak): BagianPajak = BagianPajak(
    judul = "Identitas",
    headers = listOf("Keterangan", "Isi"),
    rows = listOf(
        listOf("Nama usaha", i.naPer),
        listOf("NPWP", i.npwp.ifBlank { "(belum diisi)" }),
        listOf("Alamat", i.alamat),
        listOf("Telepon", i.tlp),
        listOf("Bentuk WP", i.bentukWp.ifBlank { "(belum dipilih)" }),
        listOf("Metode PPh", i.metodePph.ifBlank { "(belum dipilih)" }),
        listOf("Status PPN", if (i.pkp) "PKP" else "Non-PKP"),
        listOf("Tarif PPN", if (i.pkp) "${i.tarifPpnPersen}%" else "tidak memungut PPN"),
        listOf("Masa pajak", i.periode),
        listOf("Dicetak", i.dicetak),
        listOf("", ""),
        listOf(
            "Cakupan",
            "sheet mengikuti pilihan di filter: SPT Masa (PPN/PPh 23/PPh Final) " +
                "atau SPT Tahunan (laba rugi, neraca, PPh Final setahun)",
        ),
        listOf(
            "Sumber angka",
            "pembukuan aplikasi (jurnal + nota). Sheet biaya memakai JURNAL — " +
                "jalankan Proses Jurnal dulu.",
        ),
        listOf(
            "Omzet agregat",
            if (i.omzetAgregat > 0) "Rp ${i.omzetAgregat} (omzet lain/pasangan/PT OP) — hanya untuk uji batas Rp 4,8 M"
            else "tidak diisi — batas Rp 4,8 M hanya diuji dari omzet aplikasi ini",
        ),
        listOf(
            "Pembebasan OP",
            if (i.pembebasanOp) "dipakai — PPh Final OP dihitung setelah Rp 500 juta pertama" else "tidak dipakai — PPh Final dihitung dari rupiah pertama",
        ),
        listOf("Catatan PPh 23", "PPh 23 bukan akibat status PKP (PKP = PPN). PPh 23 melihat objek jasa dan lawan transaksi badan usaha."),
        listOf("PPh 23 ekspedisi", "Dipotong SAAT bayar hutang expedisi (isian PPh 23 di dialog Bayar) dan dirinci di sheet 'PPh 23 Ekspedisi'. Sudah dipotong di luar aplikasi? Catat di dialog yang sama supaya angkanya tidak hilang dari laporan."),
        listOf("PPh 21", "Dipotong dari daftar gaji periode itu (Transaksi → Gaji) dan dirinci di sheet 'Kewajiban Masa', baris 'PPh 21 dipotong (gaji)'. Gaji yang belum dibayar TIDAK menghapus kewajiban setornya."),
        listOf("Belum termasuk", "PPh 4(2), PPh 22, PPN JLN, penyusutan aset tetap, nomor seri faktur pajak, koreksi fiskal"),
        listOf("Dasar", "UU PPh Pasal 23 jo. PMK 141/PMK.03/2015, PMK 131/2024, PP 20/2026, PER-11/PJ/2025"),
        listOf("Pengingat", "Konsultasikan dengan konsultan pajak sebelum lapor; aplikasi membantu data, kepatuhan tetap tanggung jawab WP."),
    ),
)

// ============================================================
// Susun: PEMBANTU TAMPILAN
// ============================================================

// Urutan kategori metode pembayaran di laporan; metode lain masuk "Lain-lain".
private val URUTAN_METODE = listOf("Tunai", "Non Tunai", "Kredit")

/** Penjualan per metode pembayaran; kategori "Non Tunai" dirinci per bank. */
fun bagianPenjualanPerMetode(
    baris: List<BarisPenjualanMetode>,
    fmt: (Double) -> String
): BagianPajak {
    // Local grouping type. nota, nilai and ppn are getters, so their sums are recomputed on every
    // read rather than stored.
    data class Kategori(val nama: String, val isi: List<BarisPenjualanMetode>) {
        val nota get() = isi.sumOf { it.jumlahNota }
        val nilai get() = isi.sumOf { it.nilai }
        val ppn get() = isi.sumOf { it.ppn }
    }
    // Each input row falls into exactly one category. It goes to one of the three named methods on
    // an exact, case-sensitive string match, and otherwise to Lain-lain, which is appended last.
    // For example, a row with metode "tunai" ends up under Lain-lain.
    val urut = URUTAN_METODE.map { nama -> Kategori(nama, baris.filter { it.metode == nama }) } +
            Kategori("Lain-lain", baris.filter { it.metode !in URUTAN_METODE })
    val rows = mutableListOf<List<String>>()
    val gaya = mutableListOf<String>()
    // Categories with no rows are dropped, so a period with only cash sales yields a single
    // category line.
    urut.filter { it.isi.isNotEmpty() }.forEach { k ->
        rows += listOf(k.nama, "", k.nota.toString(), fmt(k.nilai), fmt(k.ppn))
        // The style list grows in step with rows, so entry i styles row i. Category lines are
        // marked total and bank sub-lines are left plain.
        gaya += "total"
        // Bank sub-lines are added only when Non Tunai has more than one input row; with a single
        // row the category line already equals that bank's figures. They are ordered by bank name,
        // and a blank bank shows a placeholder. Example: rows for two banks give one total line
        // plus two indented bank lines.
        if (k.nama == "Non Tunai" && k.isi.size > 1) {
            k.isi.sortedBy { it.bank }.forEach { b ->
                rows += listOf("", "   " + b.bank.ifBlank { "Bank tidak dicatat" },
                    b.jumlahNota.toString(), fmt(b.nilai), fmt(b.ppn))
                gaya += ""
            }
        }
    }
    // The footer sums the raw input. This equals the sum of the category lines because every row
    // lands in exactly one category.
    return BagianPajak(
        judul  = "Penjualan per Metode",
        headers = listOf("Metode", "Bank / EDC", "Jml Nota", "Nilai", "PPN"),
        rows = rows,
        footers = listOf("TOTAL", "", baris.sumOf { it.jumlahNota }.toString(),
            fmt(baris.sumOf { it.nilai }), fmt(baris.sumOf { it.ppn })),
        rowStyles = gaya
    )
}

/** Rekap PPN keluaran/masukan beserta kontrol terhadap saldo akun Hutang PPN. */
fun bagianRekapPpn(r: RekapPpn, fmt: (Double) -> String): BagianPajak {
    // Control difference between the Hutang PPN account balance and the computed kurang bayar,
    // rounded to cents. Anything above 0.5 in absolute value counts as a mismatch. Example: saldo
    // 1,000,000 and kurang bayar 999,999.70 leave 0.30, so the footer reports a match and shows 0.
    val selisihKontrol = putaran2(r.saldoHutangPpn - r.kurangBayar)
    // The eight style entries line up with the eight rows. The subtotal rows are marked total, and
    // the last row (the control balance) turns warn only when the same 0.5 threshold is crossed.
    return BagianPajak(
        judul  = "Rekap PPN",
        headers = listOf("Uraian", "Nominal"),
        rows = listOf(
            listOf("PPN Keluaran", fmt(r.keluaran)),
            listOf("Retur Keluaran (−)", fmt(r.returKeluaran)),
            listOf("PPN Keluaran Neto", fmt(r.keluaranNeto)),
            listOf("PPN Masukan", fmt(r.masukan)),
            listOf("Retur Masukan (−)", fmt(r.returMasukan)),
            listOf("PPN Masukan Neto", fmt(r.masukanNeto)),
            listOf("PPN Kurang / Lebih Bayar", fmt(r.kurangBayar)),
            listOf("Saldo akun Hutang PPN (kontrol)", fmt(r.saldoHutangPpn))
        ),
        footers =
            if (abs(selisihKontrol) > 0.5)
                listOf("Selisih saldo vs kurang bayar (cek jurnal PPN)", fmt(selisihKontrol))
            else listOf("Saldo akun cocok dengan kurang bayar", fmt(0.0)),
        rowStyles = listOf("", "", "total", "", "", "total", "total",
            if (abs(selisihKontrol) > 0.5) "warn" else "")
    )
}

/**
 * Hitung PPh Final bulanan untuk satu tahun pajak.
 *
 * @param tarifPersen tarif dalam persen (0,5 = 0,5%).
 * @param batasBruto  batas omzet bruto setahun; bila dilewati, hasil ditandai lewatBatas.
 */
fun hitungPphFinal(
    bulanan: List<OmzetBulan>,
    tarifPersen: Double = 0.5,
    batasBruto: Double = 4_800_000_000.0,
    masaTahunan: Boolean = true,
    omzetAgregat: Double = 0.0,    // omzet lain: ikut dihitung terhadap batasBruto, tidak dikenai PPh di sini
    pembebasanOp: Boolean = false  // true = omzet kumulatif s.d. batasOP tidak dikenai PPh
): PphFinal {
    // Bagian omzet kumulatif yang dibebaskan bila pembebasanOp aktif.
    val batasOP = 500_000_000.0

    // Pajak per bulan = omzet kena pajak kumulatif s.d. bulan ini dikurangi
    // s.d. bulan lalu, dikali tarif.
    var kumulatifNeto = 0.0
    // kenaSebelum holds the cumulative taxable amount already charged up to the previous month, so
    // each month is taxed only on the increase.
    var kenaSebelum = 0.0
    // The output keeps input order and months are not sorted here. The cumulative exemption
    // therefore lands on the right months only when the list is in calendar order. Each month is
    // paired with its tax.
    val perBulan = bulanan.map { o ->
        val nilai = o.neto
        // With the exemption, the running neto is floored at zero, the first 500 million of it is
        // exempt, and the month's tax is charged on the growth of the remainder. Example at 0.5%
        // with neto 300M, 300M, 100M: cumulative 300M is all exempt (tax 0); 600M leaves 100M
        // taxable (tax 500,000); 700M adds another 100M (tax 500,000).
        val pajakBulan = if (pembebasanOp) {
            kumulatifNeto = (kumulatifNeto + nilai).coerceAtLeast(0.0)
            val bebas = kumulatifNeto.coerceAtMost(batasOP)
            val kenaKumulatif = kumulatifNeto - bebas
            // A month with negative neto lowers the cumulative amount. Its taxable growth is
            // clamped to 0 and the baseline drops with it, so no negative tax is produced.
            val kenaBulan = (kenaKumulatif - kenaSebelum).coerceAtLeast(0.0)
            kenaSebelum = kenaKumulatif
            putaran2(kenaBulan * tarifPersen / 100.0)
        } else {
            // Without the exemption each month stands alone. A month with negative neto (returns
            // above sales) is taxed at 0 rather than offsetting other months. Example: neto
            // 10,000,000 at 0.5% gives 50,000.
            putaran2(nilai.coerceAtLeast(0.0) * tarifPersen / 100.0)
        }
        o to pajakBulan
    }
    // The gross-limit test adds the user-entered aggregate turnover to this app's neto, although
    // only the app's turnover is taxed above. The limit counts as exceeded only when the sum is
    // strictly greater.
    val bruto = bulanan.sumOf { it.neto } + omzetAgregat
    // total is the rounded sum of the monthly amounts, which were each rounded already.
    return PphFinal(
        perBulan       = perBulan,
        total          = putaran2(perBulan.sumOf { it.second }),
        lewatBatas     = bruto > batasBruto,
        masaTahunan    = masaTahunan,
        tarifPersen    = tarifPersen,
        omzetAgregat   = omzetAgregat,
        pembebasanOp   = pembebasanOp
    )
}

/**
 * Bagian laporan PPh Final UMKM: satu baris per bulan, lalu baris catatan
 * (gaya "warn") tentang batas 4,8 M, pembebasan OP, dan dasar aturannya.
 */
fun bagianPphFinal(p: PphFinal, fmt: (Double) -> String): BagianPajak {
    // Each pair is a month and its computed tax. A non-blank label replaces the month name, and
    // every row has seven cells to match the headers.
    val rows = p.perBulan.map { (o, pph) ->
        listOf(
            o.label.ifBlank { namaBulan(o.bulan) },
            o.jumlahNota.toString(),
            fmt(o.nilai),
            fmt(o.retur),
            fmt(o.neto),
            "${p.tarifPersen}%",
            fmt(pph),
        )
    }
    val catatan = mutableListOf<List<String>>()
    // Only one of the first two notes appears: the over-limit warning takes precedence over the
    // reminder that the period is shorter than a year.
    if (p.lewatBatas) {
        catatan += listOf(
            "Peringatan", "", "", "", "", "",
            "Peredaran bruto (neto + omzet agregat Rp ${fmt(p.omzetAgregat)}) melewati Rp 4,8 M — periksa kelayakan PPh Final; aplikasi tidak menolak metode yang Anda pilih",
        )
    } else if (!p.masaTahunan) {
        // This reminder is shown only when the result is not annual and not over the limit. The
        // aggregate amount is mentioned only when it is above zero.
        catatan += listOf(
            "Batas 4,8 M", "", "", "", "", "",
            "Masa ini belum setahun penuh — batas Rp 4,8 M diuji terhadap peredaran bruto SETAHUN" +
                (if (p.omzetAgregat > 0.0) " (omzet agregat yang diisi: Rp ${fmt(p.omzetAgregat)})" else ""),
        )
    }
    // The exemption and legal-basis notes are added in every case, so there are two or three note
    // rows. Each fills seven cells, matching the headers, with its text in the last column.
    catatan += listOf(
        "Pembebasan OP", "", "", "", "", "",
        if (p.pembebasanOp) "Dipakai: Rp 500 juta pertama tidak dikenai PPh Final (kumulatif setahun)."
        else "Tidak dipakai: PPh Final dihitung dari rupiah pertama. Nyalakan di filter bila ingin memakai pembebasan Rp 500 juta.",
    )
    catatan += listOf(
        "Dasar PP 20/2026", "", "", "", "", "",
        "0,5% dari peredaran bruto. Subjek dan jangka waktu mengikuti PP 20/2026 (perubahan PP 55/2022); status PKP tidak menghalangi PPh final (PPN terpisah).",
    )
    // Baris data tanpa gaya, baris catatan bergaya peringatan.
    val gaya = List(rows.size) { "" } + List(catatan.size) { "warn" }
    // The footer shows the totals provided by PphFinal itself (bruto, retur, neto) and the summed
    // PPh. The style list marks data rows plain and note rows warn.
    return BagianPajak(
        "PPh Final UMKM",
        listOf("Bulan", "Jml Nota", "Peredaran Bruto", "Retur", "Neto", "Tarif", "PPh Terutang"),
        rows + catatan,
        listOf(
            "TOTAL",
            "",
            fmt(p.totalBruto),
            fmt(p.totalRetur),
            fmt(p.totalNeto),
            "",
            fmt(p.total),
        ),
        gaya,
    )
}

/** Rincian biaya operasional per baris jurnal, diurutkan lalu ditotal. */
fun bagianBiaya(baris: List<BarisBiaya>, fmt: (Double) -> String): BagianPajak {
    // Rows are sorted by date text, then journal number, account code and account name, so lines
    // from one journal stay together within a day. Dates compare as text, so chronological order
    // depends on a year-first layout.
    val rows = baris
        .sortedWith(compareBy({ it.tanggal }, { it.noJurnal }, { it.kodeAkun }, { it.namaAkun }))
        .map {
            // Seven cells per row, matching the headers. Only the date part of tanggal is shown,
            // and a blank keterangan shows "-".
            listOf(
                it.tanggal.take(10),
                it.noJurnal,
                it.kodeAkun,
                it.namaAkun,
                it.keterangan.ifBlank { "-" },
                it.lawan,
                fmt(it.jumlah),
            )
        }
    // The footer counts lines and distinct account codes. Its amount is the unrounded sum of
    // jumlah.
    return BagianPajak(
        "Biaya Operasional",
        listOf("Tanggal", "No. Jurnal", "Kode Akun", "Nama Akun", "Keterangan", "Lawan Transaksi", "Jumlah"),
        rows,
        listOf(
            "TOTAL",
            "${baris.size} baris",
            "${baris.map { it.kodeAkun }.distinct().size} akun",
            "",
            "",
            "",
            fmt(baris.sumOf { it.jumlah }),
        ),
        List(rows.size) { "" },
    )
}

/**
 * Rekap biaya per akun dengan satu kolom per bulan (kunci "yyyy-MM" dari tanggal),
 * diurutkan dari total terbesar.
 */
fun bagianRekapBiayaPerAkun(
    baris: List<BarisBiaya>,
    bulan: List<String>,
    fmt: (Double) -> String,
): BagianPajak {
    // Lines are grouped by account code. The display name comes from the first line of each group,
    // so a code recorded under differing names shows only one of them.
    val rekap = baris.groupBy { it.kodeAkun }
        .map { (kode, list) ->
            val namaAkun = list.first().namaAkun
            // The month key is the first seven characters of tanggal (year-month). Each monthly
            // sum and the account total are rounded to cents.
            val perBulan = list.groupBy { it.tanggal.take(7) }
                .mapValues { (_, l) -> putaran2(l.sumOf { it.jumlah }) }
            BarisRekapBiayaBulan(kode, namaAkun, perBulan, putaran2(list.sumOf { it.jumlah }))
        }
        .sortedByDescending { it.total }
    // Columns follow the bulan list passed in, not the keys found in the data. An account with
    // nothing in a listed month shows 0 there, while lines dated in a month outside the list still
    // count toward Total.
    val headers = listOf("Kode Akun", "Nama Akun") + bulan + listOf("Total")
    val rows = rekap.map { r ->
        listOf(r.kodeAkun, r.namaAkun) +
            bulan.map { fmt(r.perBulan[it] ?: 0.0) } +
            listOf(fmt(r.total))
    }
    // The footer repeats the per-month sums across all accounts, rounding each one and the grand
    // total.
    val footers = listOf("TOTAL", "${rekap.size} akun") +
        bulan.map { b -> fmt(putaran2(rekap.sumOf { it.perBulan[b] ?: 0.0 })) } +
        listOf(fmt(putaran2(rekap.sumOf { it.total })))
    return BagianPajak("Rekap Biaya per Akun", headers, rows, footers, List(rows.size) { "" })
}

/** Bagian rekap PER BULAN. catatan dicetak satu per satu, teksnya di kolom terakhir. */
fun bagianRekapPerBulan(
    judul: String,
    kolom: List<String>,
    baris: List<BarisRekapBulan>,
    fmt: (Double) -> String,
    catatan: List<String> = emptyList()
): BagianPajak {
    // Blank cells for the value columns, so each catatan row has the header width (1 + kolom.size
    // + 1) and its text lands under "Jml Baris".
    val selKosong = List(kolom.size) { "" }
    // Months sort as text, so zero-padded year-first keys come out in calendar order.
    val rekap = baris.sortedBy { it.bulan }
    val header = listOf("Bulan") + kolom + listOf("Jml Baris")
    // Each row holds the month, then one cell per kolom entry in the given order (0 when the key
    // is missing), then the row count.
    val body = rekap.map { b ->
        listOf(b.bulan) + kolom.map { fmt(b.nilai[it] ?: 0.0) } + listOf(b.jumlahBaris.toString())
    }
    // Column totals are rounded after summing. The row-count total is a plain integer sum.
    val footer = listOf("TOTAL") +
        kolom.map { k -> fmt(putaran2(rekap.sumOf { it.nilai[k] ?: 0.0 })) } +
        listOf(rekap.sumOf { it.jumlahBaris }.toString())
    // Catatan rows follow the body and are marked "warn" in rowStyles, one entry per row.
    val catatanRows = catatan.map { t -> listOf("Catatan") + selKosong + listOf(t) }
    // The style list marks body rows plain and note rows warn, one entry per row.
    return BagianPajak(
        judul = judul,
        headers = header,
        rows = body + catatanRows,
        rowStyles = List(body.size) { "" } + List(catatanRows.size) { "warn" },
        footers = footer
    )
}

/** Bagian rekap PENJUALAN per bulan. TANPA catatan. */
fun bagianPenjualanPerBulan(baris: List<BarisPenjualanBulan>, fmt: (Double) -> String): BagianPajak {
    // The body is sorted by month text. The footer sums the unsorted input, which gives the same
    // totals.
    val rekap = baris.sortedBy { it.bulan }
    val header = listOf("Bulan", "Jml Nota", "Tunai", "Non Tunai", "Kredit", "Total", "PPN")
    val body = rekap.map { b ->
        listOf(b.bulan, b.nota.toString(), fmt(b.tunai), fmt(b.nonTunai),
            fmt(b.kredit), fmt(b.nilai), fmt(b.ppn))
    }
    val footer = listOf(
        "TOTAL",
        baris.sumOf { it.nota }.toString(),
        fmt(baris.sumOf { it.tunai }),
        fmt(baris.sumOf { it.nonTunai }),
        fmt(baris.sumOf { it.kredit }),
        fmt(baris.sumOf { it.nilai }),
        fmt(baris.sumOf { it.ppn })
    )
    return BagianPajak("Penjualan per Bulan", header, body, footer, List(body.size) { "" })
}

/** Bagian rekap AGREGAT (per uraian). catatan dicetak satu per satu. */
fun bagianRekapAgregat(
    judul: String,
    baris: List<RekapAgregat>,
    fmt: (Double) -> String,
    catatan: List<String> = emptyList()
): BagianPajak {
    val header = listOf("Uraian", "Jml Baris", "Nilai")
    val body = baris.map { listOf(it.label, it.jumlahBaris.toString(), fmt(it.nilai)) }
    val footer = listOf(
        "TOTAL",
        baris.sumOf { it.jumlahBaris }.toString(),
        fmt(baris.sumOf { it.nilai })
    )
    // Note rows put "Catatan" under Uraian, leave Jml Baris blank and place the text under Nilai,
    // so they keep the three-column width.
    val catatanRows = catatan.map { t -> listOf("Catatan", "", t) }
    return BagianPajak(
        judul = judul,
        headers = header,
        rows = body + catatanRows,
        rowStyles = List(body.size) { "" } + List(catatanRows.size) { "warn" },
        footers = footer
    )
}

/** Label status setor — singkat, membedakan NIHIL dan belum setor. */
private fun labelStatusSetor(kewajiban: Double, disetor: Double, sisa: Double): String = when {
    // Checks run in this order. Nothing owed and nothing paid gives NIHIL; nothing paid otherwise
    // gives BELUM SETOR; a remainder within EPS gives LUNAS; anything else gives SEBAGIAN.
    // Example: kewajiban 100,000, disetor 40,000, sisa 60,000 gives SEBAGIAN.
    kewajiban <= AturanSetorPajak.EPS && disetor <= AturanSetorPajak.EPS -> "NIHIL"
    disetor <= AturanSetorPajak.EPS -> "BELUM SETOR"
    sisa <= AturanSetorPajak.EPS -> "LUNAS"
    else -> "SEBAGIAN"
}

/**
 * Paket Pajak Masa — satu baris per kewajiban bulanan dengan kolom Nominal,
 * Disetor, Sisa, Status serta batas setor & lapor di bulan berikutnya.
 * "Disetor" dan "Sisa" diambil dari setoran per jenis pajak untuk masa ini.
 * Bila ada catatan (setoran gagal dimuat / catatan PPh 21), baris catatan
 * ditambahkan paling bawah dengan gaya "warn".
 */
fun bagianKewajibanMasa(k: KewajibanMasa, bulan: Int, tahun: Int, fmt: (Double) -> String): BagianPajak {
    // Each tax type's paid and outstanding figures come from setoranJenis for this month. PPN
    // passes kurang bayar floored at 0, so a month with lebih bayar carries no PPN obligation into
    // that call.
    val ppn = k.setoranJenis(JenisPajak.PPN, k.ppnKurangBayar.coerceAtLeast(0.0), PeriodeSetor(bulan, tahun))
    val fin = k.setoranJenis(JenisPajak.PPH_FINAL, k.pphFinal, PeriodeSetor(bulan, tahun))
    val p21 = k.setoranJenis(JenisPajak.PPH21, k.pph21, PeriodeSetor(bulan, tahun))
    val p23r = k.setoranJenis(JenisPajak.PPH23_REKANAN, k.pph23Rekanan, PeriodeSetor(bulan, tahun))
    val p23e = k.setoranJenis(JenisPajak.PPH23_EKSPEDISI, k.pph23Ekspedisi, PeriodeSetor(bulan, tahun))
    // The two PPh 23 sources are added and rounded so they can be shown as a single combined row.
    val setor23Disetor = putaran2(p23r.disetor + p23e.disetor)
    val setor23Sisa = putaran2(p23r.sisa + p23e.sisa)
    // Deadlines fall in the following month, and December rolls over to January of the next year.
    // Example: bulan 12 in year T gives "akhir Januari T+1".
    val bN = if (bulan >= 12) 1 else bulan + 1
    val tN = if (bulan >= 12) tahun + 1 else tahun
    val s10 = "10 ${namaBulan(bN)} $tN"
    val s15 = "15 ${namaBulan(bN)} $tN"
    val s20 = "20 ${namaBulan(bN)} $tN"
    val sAkhir = "akhir ${namaBulan(bN)} $tN"
    val rows: MutableList<List<String>> = mutableListOf()
    // Only a PKP business gets the three PPN rows. Keluaran and Masukan show the amount only;
    // their paid and status columns hold dashes.
    if (k.pkp) {
        rows += listOf("PPN Keluaran", fmt(k.ppnKeluaran), "—", "—", "—", sAkhir, sAkhir)
        rows += listOf("PPN Masukan (pengurang)", fmt(k.ppnMasukan), "—", "—", "—", "—", "—")
        // The label switches on the sign of kurang bayar, while the amount shows its absolute
        // value.
        rows += listOf(
            if (k.ppnKurangBayar >= 0) "PPN kurang bayar" else "PPN lebih bayar (bisa dikompensasi)",
            fmt(abs(k.ppnKurangBayar)),
            fmt(ppn.disetor),
            fmt(ppn.sisa),
            labelStatusSetor(ppn.kewajiban, ppn.disetor, ppn.sisa),
            sAkhir,
            sAkhir
        )
    } else {
        // A non-PKP business gets one PPN line with dashes in every other column.
        rows += listOf("PPN", "tidak ada — non-PKP", "—", "—", "—", "—", "—")
    }

    // The PPh 23 status compares pph23Total against the combined paid and outstanding sums from
    // both sources.
    rows += listOf("PPh 23 dipotong (rekanan + ekspedisi)", fmt(k.pph23Total), fmt(setor23Disetor), fmt(setor23Sisa), labelStatusSetor(k.pph23Total, setor23Disetor, setor23Sisa), s10, s20)

    // The PPh Final row appears only when finalUmkm is set.
    if (k.finalUmkm) {
        rows += listOf("PPh Final UMKM 0,5%", fmt(k.pphFinal), fmt(fin.disetor), fmt(fin.sisa), labelStatusSetor(fin.kewajiban, fin.disetor, fin.sisa), s15, s20)
    }
    // Like the other rows, PPh 21 passes its own kewajiban, so an unpaid month reads BELUM SETOR, not NIHIL.
    rows += listOf("PPh 21 dipotong (gaji)", fmt(k.pph21), fmt(p21.disetor), fmt(p21.sisa), labelStatusSetor(p21.kewajiban, p21.disetor, p21.sisa), s10, s20)

    rows += listOf("PPh 4(2), PPh 22, PPN JLN", "tidak dihitung aplikasi", "—", "—", "—", "—", "—")

    // The load-failure note and any PPh 21 note are joined with " · " into a single row, so there
    // is at most one note row.
    val catatan = buildList {
        if (k.setoranGagalDimuat) add("Setoran pajak gagal dimuat — kolom Disetor/Sisa belum lengkap")
        if (k.catatanPph21.isNotBlank()) add(k.catatanPph21)
    }
    val adaCatatan = catatan.isNotEmpty()
    if (adaCatatan) {
        rows += listOf("Catatan", catatan.joinToString(" · "), "—", "—", "—", "—", "—")
    }
    val kolom = listOf("Kewajiban", "Nominal", "Disetor", "Sisa", "Status", "Setor paling lambat", "Lapor paling lambat")
    // The total sums the same items as the rows: PPN only for PKP, PPh Final only for finalUmkm.
    val totalDisetor = putaran2((if (k.pkp) ppn.disetor else 0.0) + setor23Disetor + (if (k.finalUmkm) fin.disetor else 0.0) + p21.disetor)
    val totalSisa = putaran2((if (k.pkp) ppn.sisa else 0.0) + setor23Sisa + (if (k.finalUmkm) fin.sisa else 0.0) + p21.sisa)
    // Nominal uses k.totalSetor, while Disetor and Sisa are recomputed from the included rows.
    val total = listOf("TOTAL SETORAN", fmt(k.totalSetor), fmt(totalDisetor), fmt(totalSisa), labelStatusSetor(k.totalSetor, totalDisetor, totalSisa), "", "")
    // Only the last row can be warn, and only when a note row was appended.
    val gaya = rows.indices.map { i ->
        if (adaCatatan && i == rows.lastIndex) "warn" else ""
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
    // Journal lines are sorted by date text and shown with six cells each. A blank keterangan
    // shows "-".
    val rows: MutableList<List<String>> = baris
        .sortedBy { it.tanggal }
        .map { listOf(it.tanggal.take(10), it.noJurnal, it.namaAkun, it.keterangan.ifBlank { "-" }, it.lawan, fmt(it.jumlah)) }
        .toMutableList()
    // A trailing note row is added in every case. It carries the heuristic warning, the PPh 23
    // already recorded for the period and the deciding criteria, spread across the columns.
    rows += listOf(
        "Catatan",
        "",
        "PERLU DICEK — heuristik dari nama akun; belum tentu objek PPh 23",
        "PPh 23 sudah tercatat di masa ini: Rp ${fmt(pph23Tercatat)}",
        "badan/OP & jasa final menentukan",
        ""
    )
    // The footer counts only the journal lines, not the note row, and sums their rounded amounts.
    val total = listOf(
        "TOTAL",
        "${baris.size} baris",
        "",
        "",
        "",
        fmt(putaran2(baris.sumOf { it.jumlah }))
    )
    // Styles are blank for every journal row and warn for the final note row. The sizes add up to
    // rows.size because exactly one note row was added.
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

    // rows is still empty here, so gaya starts empty. Each helper call then adds one row and one
    // style together.
    val gaya = MutableList(rows.size) { "" }

    rows.bagianRekonsiliasiFiskalBaris(
        gaya, fmt,
        "Laba (rugi) komersial", "Laba Rugi — sheet Laba Rugi", r.labaKomersial, "total")

    // An empty candidate list yields one placeholder row with no amount and warn style. Otherwise
    // there is one plain row per candidate, with fallback text when its dasar is blank.
    if (r.koreksiPositif.isEmpty()) rows.bagianRekonsiliasiFiskalBaris(
        gaya, fmt,
        "Koreksi positif", "belum ada kandidat dari jurnal — isi manual", null, "warn")
    else r.koreksiPositif.forEach {
        rows.bagianRekonsiliasiFiskalBaris(
            gaya, fmt,
            it.uraian, it.dasar.ifBlank { "kandidat dari jurnal — periksa" }, it.nominal, "")
    }
    rows.bagianRekonsiliasiFiskalBaris(
        gaya, fmt, "Total koreksi positif", "", r.totalPositif, "total")

    if (r.koreksiNegatif.isEmpty()) rows.bagianRekonsiliasiFiskalBaris(
        gaya, fmt, "Koreksi negatif",
        "mis. penghasilan final/bukan objek — isi manual", null, "warn")
    else r.koreksiNegatif.forEach {
        rows.bagianRekonsiliasiFiskalBaris(
            gaya, fmt,
            it.uraian, it.dasar.ifBlank { "kandidat dari jurnal — periksa" }, it.nominal, "")
    }
    rows.bagianRekonsiliasiFiskalBaris(
        gaya, fmt, "Total koreksi negatif", "", r.totalNegatif, "total")

    // Laba fiskal, kompensasi and PKP are read from r as provided. The basis text describes the
    // formula, but nothing is recomputed here.
    rows.bagianRekonsiliasiFiskalBaris(
        gaya, fmt,
        "Laba fiskal", "komersial + koreksi positif − koreksi negatif", r.labaFiskal, "total")

    rows.bagianRekonsiliasiFiskalBaris(
        gaya, fmt,
        "Kompensasi kerugian", "isi sesuai ketetapan (5 tahun)", r.kompensasiKerugian, "")

    rows.bagianRekonsiliasiFiskalBaris(
        gaya, fmt, "Penghasilan Kena Pajak",
        "dibulatkan ke bawah ribuan", r.penghasilanKenaPajak, "total")

    // These last three rows pass null, which leaves Nominal empty for manual filling and marks
    // them warn.
    rows.bagianRekonsiliasiFiskalBaris(
        gaya, fmt, "PPh terutang",
        "tarif umum / 31E / tarif OP — isi konsultan", null, "warn")
    rows.bagianRekonsiliasiFiskalBaris(
        gaya, fmt, "Kredit pajak (PPh 22/23/24/25)",
        "dari bukti potong & SSP — isi konsultan", null, "warn")
    rows.bagianRekonsiliasiFiskalBaris(
        gaya, fmt, "PPh 28A / 29 (kurang/lebih bayar)",
        "selisih PPh terutang − kredit pajak", null, "warn")

    val total = listOf("", "Laba Fiskal", fmt(r.labaFiskal))
    return BagianPajak("Rekonsiliasi Fiskal", kolom, rows, total, gaya)
}

/**
 * Bagian untuk Harta/Utang. Data berupa saldo per akun, jadi kolom "Tahun Perolehan (isi)"
 * dibiarkan kosong untuk diisi manual.
 */
fun bagianHartaUtang(items: List<NeracaItem>, fmt: (Double) -> String): BagianPajak {
    // With no items, a one-column Info section with a single message row is returned.
    if (items.isEmpty()) {
        return BagianPajak("Harta & Utang", listOf("Info"),
            listOf(listOf("Tidak ada saldo akun pada periode ini")))
    }
    // AKTIVA rows come first (case-insensitive) and everything else after, then rows are ordered
    // by group name and account code.
    val urut = items.sortedWith(
        compareBy({ if (it.namaCategory.equals("AKTIVA", true)) 0 else 1 },
            { it.namaGroup }, { it.kodeAkun })
    )
    // Six cells per row. A blank group shows "-", and the last cell (year of acquisition) is left
    // empty for manual entry.
    val data = urut.map {
        listOf(
            it.namaCategory, it.namaGroup.ifBlank { "-" }, it.kodeAkun, it.namaAkun,
            fmt(it.saldo), ""
        )
    }
    // Only the AKTIVA and PASSIVA categories enter the totals; other categories appear as rows but
    // in neither total. The footer's Saldo cell shows aktiva minus passiva.
    val ringkasAktiva = putaran2(items.filter { it.namaCategory.equals("AKTIVA", true) }.sumOf { it.saldo })
    val ringkasPassiva = putaran2(items.filter { it.namaCategory.equals("PASSIVA", true) }.sumOf { it.saldo })
    return BagianPajak(
        judul = "Harta & Utang",
        headers = listOf("Kategori", "Kelompok", "Kode Akun", "Uraian", "Saldo", "Tahun Perolehan (isi)"),
        rows = data,
        footers = listOf("TOTAL", "Aktiva ${fmt(ringkasAktiva)} · Passiva ${fmt(ringkasPassiva)}", "", "",
            fmt(putaran2(ringkasAktiva - ringkasPassiva)), ""),
        rowStyles = List(data.size) { "" }
    )
}

/**
 * Bagian untuk riwayat pembayaran. Judul kolom pihak diberikan lewat [kolomPihak].
 */
fun bagianPembayaran(
    judul: String, kolomPihak: String, baris: List<BarisPembayaran>, fmt: (Double) -> String
): BagianPajak {
    // Payments are ordered by date text. Blank bank and note fields show "-".
    val urut = baris.sortedBy { it.tanggal }
    val data = urut.map {
        listOf(
            it.tanggal.take(10), it.noTrx, it.pihak, fmt(it.tunai), fmt(it.nonTunai),
            it.bank.ifBlank { "-" }, fmt(it.total), it.keterangan.ifBlank { "-" }
        )
    }
    return BagianPajak(
        judul = judul,
        headers = listOf("Tanggal", "No. Trx", kolomPihak, "Tunai", "Non Tunai", "Bank", "Total", "Keterangan"),
        rows = data,
        footers = listOf("TOTAL", "${baris.size} pembayaran", "", fmt(baris.sumOf { it.tunai }),
            fmt(baris.sumOf { it.nonTunai }), "", fmt(baris.sumOf { it.total }), ""),
        rowStyles = List(data.size) { "" }
    )
}

/** Bagian generik daftar pihak dengan saldo akhir. */
fun bagianSaldoPihak(judul: String, baris: List<BarisPihak>, fmt: (Double) -> String): BagianPajak {
    // Parties are ordered by name, ignoring case. Blank code, name or address shows "-".
    val urut = baris.sortedBy { it.nama.lowercase() }
    val data = urut.map { listOf(it.kode.ifBlank { "-" }, it.nama.ifBlank { "-" }, it.alamat.ifBlank { "-" }, fmt(it.saldo)) }
    return BagianPajak(
        judul = judul,
        headers = listOf("Kode", "Nama", "Alamat", "Saldo"),
        rows = data,
        footers = listOf("TOTAL", "${urut.size} pihak", "", fmt(urut.sumOf { it.saldo })),
        rowStyles = List(data.size) { "" }
    )
}

// ---------------------------------------------------------------------------
// Pendukung pembuatan bagian rekap
// ---------------------------------------------------------------------------

/**
 * Membuat bagian rekap "daftar saldo": baris per pihak, plus baris TOTAL.
 */
fun bagianDaftarSaldo(
    judul: String,
    kolomPihak: String,
    baris: List<BarisSaldo>,
    fmt: (Double) -> String,
): BagianPajak {
    // Rows are grouped by party, and blank names are pooled under "-". toSortedMap orders parties
    // by natural, case-sensitive string order.
    val perPihak = baris.groupBy { it.pihak.ifBlank { "-" } }.toSortedMap()
    val rows = perPihak.map { (pihak, daftar) ->
        val total = daftar.sumOf { it.total }
        val dibayar = daftar.sumOf { it.dibayar }
        val sisa = daftar.sumOf { it.sisa }
        val saldoAwal = daftar.sumOf { it.saldoAwal }
        // The nearest due date is the smallest non-blank string, which is the earliest date only
        // for a year-first layout. With none, the cell shows "-".
        val jatuhTempo = daftar.map { it.jatuhTempo }.filter { it.isNotBlank() }.minOrNull() ?: ""
        // The age column shows the oldest age in the group.
        val umur = daftar.maxOfOrNull { it.umurHari } ?: 0
        // A saldo awal within 0.01 of zero shows "-" in the party rows.
        listOf(
            pihak,
            daftar.size.toString(),
            fmt(total),
            fmt(dibayar),
            fmt(sisa),
            if (abs(saldoAwal) > 0.01) fmt(saldoAwal) else "-",
            jatuhTempo.ifBlank { "-" },
            umur.toString(),
        )
    }
    // The footer counts notes (input rows), not parties, and it shows saldo awal even when that is
    // zero.
    val totalRow = listOf(
        "TOTAL",
        baris.size.toString(),
        fmt(baris.sumOf { it.total }),
        fmt(baris.sumOf { it.dibayar }),
        fmt(baris.sumOf { it.sisa }),
        fmt(baris.sumOf { it.saldoAwal }),
        "",
        "",
    )
    // rowStyles gets one empty entry per row so its size matches rows.
    return BagianPajak(
        judul = judul,
        headers = listOf(
            kolomPihak, "Jml Nota", "Total", "Sudah Dibayar", "Sisa",
            "Saldo Awal", "Jatuh Tempo Terdekat", "Umur (hari)",
        ),
        rows = rows,
        footers = totalRow,
        rowStyles = List(rows.size) { "" },
    )
}

/** Membuat bagian rekap "penyesuaian stok": baris per opname, plus baris NETO. */
fun bagianPenyesuaianStok(
    baris: List<BarisOpname>,
    fmt: (Double) -> String,
): BagianPajak {
    // Opname rows are kept in input order, with nine cells matching the headers.
    val rows = baris.map { o ->
        listOf(
            o.tanggal.take(10),
            o.noTrx,
            o.barang,
            o.lokasi,
            fmt(o.sebelum),
            fmt(o.sekarang),
            fmt(o.selisih),
            fmt(o.hpp),
            fmt(o.nilai),
        )
    }
    // Baris NETO = total nilai setiap opname (selisih penyesuaian stok seluruhnya).
    val naik = baris.filter { it.nilai > 0.0 }.sumOf { it.nilai }
    // Gains and losses are summed separately. Example: nilai +200, −50, +30 gives naik 230 and
    // turun 50, so the NETO row reads 230 − 50 under Barang and 180 under Nilai.
    val turun = baris.filter { it.nilai < 0.0 }.sumOf { -it.nilai }
    val netoRow = listOf(
        "NETO",
        "",
        "${fmt(naik)} − ${fmt(turun)}",
        "",
        "",
        "",
        "",
        "",
        fmt(naik - turun),
    )
    return BagianPajak(
        judul = "Penyesuaian Stok",
        headers = listOf(
            "Tanggal", "No. Trx", "Barang", "Lokasi",
            "Sebelum", "Sesudah", "Selisih", "HPP", "Nilai",
        ),
        rows = rows,
        footers = netoRow,
        rowStyles = List(rows.size) { "" },
    )
}

/**
 * Bagian PPh 23 rekanan: satu baris per pembayaran, catatan peringatan
 * (rekanan tanpa NPWP, pembayaran tanpa SPK aktif), baris TOTAL, dan
 * penanda "warn" untuk baris catatan.
 */
fun bagianPph23(baris: List<BarisPph23>, fmt: (Double) -> String): BagianPajak {
    // Ten cells per row, kept in input order. A blank jenis shows "-" and a blank bupot number
    // shows "(isi)".
    val rows = baris.map {
        listOf(
            it.tanggal.take(10),
            it.spk,
            it.lawan,
            it.jenis.ifBlank { "-" },
            fmt(it.bruto),
            "${it.tarifPersen}%",
            fmt(it.pph),
            npwpTampil(it.npwp),
            kodeObjekKolom(it.kodeObjek, it.usulanKodeObjek),
            it.noBupot.ifBlank { "(isi)" },
        )
    }
    // Rekanan dikenal tapi NPWP kosong: tarif seharusnya lebih tinggi.
    val tanpaNpwp = baris.filter { it.rekananTeridentifikasi && npwpTanpaIdentitas(it.npwp) }
    // Rekanan tidak bisa dipastikan (tanpa SPK aktif) dicatat terpisah.
    val tanpaSpk = baris.filter { !it.rekananTeridentifikasi }
    // There are up to two note rows, each ten cells wide. A payment without an active SPK counts
    // only in the second note, never the NPWP note, because the first filter requires an
    // identified partner.
    val catatan = buildList {
        if (tanpaNpwp.isNotEmpty()) {
            add(
                listOf(
                    "Catatan",
                    "${tanpaNpwp.size} rekanan tanpa NPWP \u2014 tarif PPh 23 seharusnya 4% (100% lebih tinggi), bukan 2%; lengkapi NPWP di master rekanan sebelum bupot.",
                    "", "", "", "", "", "", "", "",
                )
            )
        }
        if (tanpaSpk.isNotEmpty()) {
            add(
                listOf(
                    "Catatan",
                    "${tanpaSpk.size} pembayaran tanpa SPK aktif \u2014 rekanan dan NPWP tidak bisa dipastikan; periksa SPK/riwayat. Ini BUKAN temuan tanpa-NPWP.",
                    "", "", "", "", "", "", "", "",
                )
            )
        }
    }
    // The footer sums bruto and PPh. The style list marks payment rows plain and note rows warn.
    return BagianPajak(
        "PPh 23 Rekanan",
        listOf(
            "Tanggal", "No. SPK", "Rekanan", "Jenis", "Bruto",
            "Tarif", "PPh Dipotong", "NPWP Lawan", "Kode Objek", "No. Bupot",
        ),
        rows + catatan,
        listOf(
            "TOTAL", "", "", "",
            fmt(baris.sumOf { it.bruto }),
            "",
            fmt(baris.sumOf { it.pph }),
            "", "", "",
        ),
        List(rows.size) { "" } + List(catatan.size) { "warn" },
    )
}

/**
 * Bagian PPh 23 ekspedisi: baris diurutkan menurut tanggal, catatan untuk
 * expedisi tanpa NPWP, baris TOTAL (bruto, PPh, dibayar), dan penanda "warn".
 */
fun bagianPph23Ekspedisi(baris: List<BarisPph23Ekspedisi>, fmt: (Double) -> String): BagianPajak {
    // Rows are ordered by date text. A tariff of 0 or less shows "-" instead of a percentage.
    val rows = baris.sortedBy { it.tanggal }.map {
        listOf(
            it.tanggal.take(10),
            it.expedisi,
            it.nota.ifBlank { "-" },
            fmt(it.bruto),
            if (it.tarifPersen > 0.0) "${it.tarifPersen}%" else "-",
            fmt(it.pph),
            fmt(it.neto),
            npwpTampil(it.npwp),
            kodeObjekKolom(it.kodeObjek, it.usulanKodeObjek),
            it.noBupot.ifBlank { "(isi)" },
        )
    }
    // Every expedition row is checked for a missing NPWP, with no identification condition as
    // there is for partners.
    val tanpaNpwp = baris.filter { npwpTanpaIdentitas(it.npwp) }
    // At most one note row, ten cells wide to match the headers.
    val catatan = if (tanpaNpwp.isNotEmpty()) {
        listOf(
            listOf(
                "Catatan",
                "${tanpaNpwp.size} expedisi tanpa NPWP di master \u2014 tarif PPh 23-nya seharusnya 4% (100% lebih tinggi), bukan 2%.",
                "", "", "", "", "", "", "", "",
            )
        )
    } else {
        emptyList()
    }
    return BagianPajak(
        "PPh 23 Ekspedisi",
        listOf(
            "Tanggal", "Expedisi", "No. Nota", "Bruto", "Tarif",
            "PPh Dipotong", "Dibayar", "NPWP", "Kode Objek", "No. Bupot",
        ),
        rows + catatan,
        listOf(
            "TOTAL", "", "",
            fmt(baris.sumOf { it.bruto }),
            "",
            fmt(baris.sumOf { it.pph }),
            fmt(baris.sumOf { it.neto }),
            "", "", "",
        ),
        List(rows.size) { "" } + List(catatan.size) { "warn" },
    )
}

/** Panduan Pengisian: isi dinamis per status PKP, jenis SPT & metode PPh. */
fun bagianPanduan(pkp: Boolean, jenisSpt: JenisSpt = JenisSpt.MASA, metodePph: MetodePph = MetodePph.FINAL_UMKM): BagianPajak {
    // Each row must hold exactly three cells in the order of the headers (sheet, contents, use).
    // rowStyles reads it[0] as the sheet name, so a shorter row would break that lookup.
    val rows = mutableListOf<List<String>>()
    // Identitas and Penjualan per Metode lead the guide in both branches.
    rows += listOf("Identitas", "Nama, NPWP, alamat, bentuk WP, metode PPh, status PKP, masa", "Kop SPT & faktur pajak")
    rows += listOf("Penjualan per Metode", "Tunai / Non Tunai (per bank) / Kredit",
        "Rekap peredaran bruto")
    // Masa lists the monthly sheets; any other jenisSpt value takes the annual list.
    if (jenisSpt == JenisSpt.MASA) {
        rows += listOf("Kewajiban Masa", "PPN kurang bayar, PPh 23, PPh Final + jatuh tempo setor/lapor",
            "Rangkuman setoran masa (kontrol, bukan lampiran)")
        rows += listOf("Penjualan Tunai / Non Tunai / Kredit", "Rincian tiap nota: tanggal, pembeli, cara bayar, DPP, PPN",
            "Bukti & dasar e-Faktur — Lampiran A-2 (per nota, bukan rekap)")
        rows += listOf("Rekap Harian Penjualan", "Per tanggal: jumlah nota, nilai, PPN",
            "Kontrol harian / dasar faktur digunggung")
        rows += listOf("Nota Retur Jual / Nota Retur Beli", "Retur per nota: tanggal, nilai, DPP, PPN",
            "Lampiran retur SPT Masa")
        // The four PPN sheets are listed only for PKP.
        if (pkp) {
            rows += listOf("PPN Keluaran", "DPP, DPP nilai lain, PPN tiap nota penjualan",
                "SPT Masa PPN — Lampiran A-2 (faktur) / A-5/A-9 (digunggung)")
            rows += listOf("PPN Masukan", "DPP, DPP nilai lain, PPN tiap nota pembelian",
                "SPT Masa PPN — Lampiran B-2")
            rows += listOf("Rekap PPN", "Keluaran neto - masukan neto",
                "SPT Masa PPN — Induk (kurang/lebih bayar)")
            rows += listOf("Kertas Kerja e-Faktur", "Per nota + kolom kosong NSFP, kode transaksi, status",
                "Isian faktur di Coretax (aplikasi tidak menerbitkan faktur)")
        }
        rows += listOf("PPh 23 Rekanan", "Potongan atas jasa rekanan",
            "SPT Masa PPh 23 — bukti potong")
        rows += listOf("PPh 23 Ekspedisi", "Potongan atas jasa ekspedisi",
            "SPT Masa PPh 23 — bukti potong")
        rows += listOf("Kontrol PPh 23", "Akun biaya jasa/sewa yang belum terlihat potongannya (PERLU DICEK)",
            "Kontrol kelengkapan bukti potong")
        // Under masa, the final-tax row appears only for FINAL_UMKM. Otherwise a "Catatan metode"
        // row takes its place, which the prefix rule below marks warn.
        if (metodePph == MetodePph.FINAL_UMKM) {
            rows += listOf("PPh Final UMKM", "0,5% x peredaran bruto per bulan (retur & neto)",
                "SPT Masa PPh Final (PP 20/2026)")
        } else {
            rows += listOf("Catatan metode", "Pembukuan: PPh Final bulanan tidak dihitung",
                "Gunakan SPT Masa PPh Final hanya bila memilih metode Final")
        }
        rows += listOf("Biaya Operasional", "Per akun biaya dari jurnal Proses Jurnal (rekap)",
            "Kertas kerja biaya masa — opsional")
        rows += listOf("Biaya Produksi", "Per SPK: overhead, titip rekanan, bahan (rekap)",
            "Kertas kerja HPP masa — opsional")
        rows += listOf("Penerimaan Piutang", "Tiap pembayaran piutang: customer, tunai/non tunai/bank, BG",
            "Kontrol kas masuk — opsional")
        rows += listOf("Pembayaran Hutang", "Tiap pembayaran hutang: supplier, tunai/non tunai/bank, BG",
            "Kontrol kas keluar — opsional")
        rows += listOf("Daftar Saldo Piutang", "Per nota yang masih bersisa: total, sudah dibayar s.d. akhir periode, sisa, jatuh tempo, umur hari",
            "Kontrol piutang akhir periode — opsional")
        rows += listOf("Daftar Saldo Hutang", "Per nota yang masih bersisa: total, sudah dibayar s.d. akhir periode, sisa, jatuh tempo, umur hari",
            "Kontrol hutang akhir periode — opsional")
        rows += listOf("Laba Rugi", "Pendapatan, HPP, biaya, laba bersih bulan itu",
            "Laporan keuangan masa — opsional")
        rows += listOf("Neraca", "Saldo aktiva & passiva akhir bulan",
            "Laporan keuangan masa — opsional")
        rows += listOf("Lampiran opsional",
            "Sembilan lampiran di atas diatur di dialog filter (checklist 'Lampiran tambahan'); empat yang per transaksi default MATI supaya file Excel tidak berat",
            "Mati = sheet benar-benar tidak dibuat dan query-nya tidak dijalankan")
    } else {
        rows += listOf("Penjualan per Bulan", "Per bulan: Tunai, Non Tunai, Kredit, Total, PPN",
            "Rekap peredaran bruto setahun (e-Statement)")
        if (metodePph == MetodePph.FINAL_UMKM) {
            rows += listOf("PPh Final UMKM", "0,5% x peredaran bruto setahun (retur & neto)",
                "SPT Tahunan — Lampiran final (3B OP / 4 Badan)")
        }
        rows += listOf("Rekap Biaya per Akun", "Total biaya per akun, dipecah per bulan",
            "Koreksi fiskal / Lampiran 1")
        rows += listOf("Biaya Expedisi", "Ongkir pembelian + PPh 23 dipotong",
            "Biaya perolehan & bukti potong")
        rows += listOf("Penyesuaian Stok", "Per bulan: stock gain, stock loss, neto",
            "Koreksi persediaan / HPP fiskal")
        rows += listOf("Biaya Produksi", "Per bulan: overhead, titip rekanan, bahan (memo)",
            "Kertas kerja HPP (bukan angka SPT)")
        rows += listOf("Laba Rugi", "Pendapatan, HPP, biaya, laba bersih",
            "e-Statement / Lampiran 1")
        rows += listOf("Neraca", "Saldo aktiva & passiva akhir periode",
            "e-Statement / Lampiran 1")
        rows += listOf("Rekonsiliasi Fiskal", "Laba komersial + kandidat koreksi positif → laba fiskal → PKP",
            "Lampiran 1 / 1771-I (baris PPh terutang dikosongkan untuk konsultan)")
        rows += listOf("Harta & Utang", "Daftar harta & kewajiban + kolom kosong tahun perolehan",
            "Lampiran daftar harta/utang SPT Tahunan")
        // WP Pembukuan: ingatkan bahwa koreksi fiskal, penyusutan & PPh 25/29 belum dihitung otomatis.
        if (metodePph == MetodePph.PEMBUKUAN) {
            rows += listOf("Catatan pembukuan", "Koreksi fiskal, penyusutan, PPh 25/29 belum dihitung otomatis",
                "Lengkapi di kertas kerja sebelum isi SPT Tahunan")
        }
    }
    val headers = listOf("Sheet", "Isi", "Dipakai untuk")
    // The non-PKP note is appended last, and only for masa.
    if (!pkp && jenisSpt == JenisSpt.MASA) {
        rows += listOf("Catatan non-PKP", "PPN Keluaran/Masukan/Rekap PPN tidak dibuat",
            "WP non-PKP tidak memungut PPN — PPh Final & PPh 23 tetap berlaku")
    }
    // Styles are derived from the first cell. "Catatan metode", "Catatan pembukuan" and "Catatan
    // non-PKP" rows turn warn and the rest stay plain.
    return BagianPajak(
        judul = "Panduan Pengisian",
        headers = headers,
        rows = rows,
        // Baris berawalan "Catatan" (mis. "Catatan non-PKP") ditandai "warn".
        rowStyles = rows.map { if (it[0].startsWith("Catatan")) "warn" else "" },
    )
}

/**
 * Lists buyers with their NPWP and totals. Headers, rows and footer all add the PPN column under
 * the same pkp condition, so their widths agree at five cells, or six for PKP.
 */
fun bagianRekapPembeli(
    baris: List<BarisPembeli>,
    pkp: Boolean,
    fmt: (Double) -> String,
    catatanTambahan: List<String> = emptyList(),
): BagianPajak {
    // Buyers are ordered by DPP, largest first, with ties ordered by name.
    val sorted = baris.sortedWith(compareByDescending<BarisPembeli> { it.dpp }.thenBy { it.nama })
    val rows = sorted.map { b ->
        buildList {
            add(b.kode.ifBlank { "-" })
            add(b.nama.ifBlank { "-" })
            add(b.npwp.ifBlank { "-" })
            add(b.jumlahNota.toString())
            add(fmt(b.dpp))
            if (pkp) add(fmt(b.ppn))
        }
    }
    // Buyers with a blank NPWP are counted for the note below.
    val tanpaNpwp = sorted.count { it.npwp.isBlank() }
    val headers = buildList {
        add("Kode")
        add("Pembeli")
        add("NPWP")
        add("Jml Nota")
        add("DPP")
        if (pkp) add("PPN")
    }
    val totalNota = sorted.sumOf { it.jumlahNota }
    val footer = buildList {
        add("TOTAL")
        add("${sorted.size} pembeli")
        add("")
        add(totalNota.toString())
        add(fmt(sorted.sumOf { it.dpp }))
        if (pkp) add(fmt(sorted.sumOf { it.ppn }))
    }
    // Catatan rekap (pembeli tanpa NPWP dan catatan tambahan) sebagai baris warn di bawah.
    val catatan = buildList {
        // The missing-NPWP count comes first, followed by the extra notes. Each note is padded
        // with blanks to headers.size so it spans the full width.
        if (tanpaNpwp > 0) add("$tanpaNpwp pembeli tanpa NPWP")
        addAll(catatanTambahan)
    }.map { pesan ->
        listOf("Catatan", pesan) + List(headers.size - 2) { "" }
    }
    return BagianPajak(
        judul = "Rekap Pembeli & NPWP",
        headers = headers,
        rows = rows + catatan,
        footers = footer,
        rowStyles = List(rows.size) { "" } + List(catatan.size) { "warn" },
    )
}

/**
 * Three-column profit and loss. Each block has a section row that already shows its total, then
 * account lines sorted by code and indented, then a total row. The local tambah appends a row and
 * its style together so both lists stay the same length.
 */
fun bagianLabaRugi(lr: LabaRugiData, fmt: (Double) -> String): BagianPajak {
    val rows = mutableListOf<List<String>>()
    val gaya = mutableListOf<String>()
    fun tambah(kode: String, uraian: String, nilai: Double, style: String) {
        rows += listOf(kode, uraian, fmt(nilai))
        gaya += style
    }
    tambah("", "PENDAPATAN", lr.pendapatan.current, "section")
    lr.pendapatanItems.sortedBy { it.kodeAkun }.forEach { tambah(it.kodeAkun, "   ${it.namaAkun}", it.nominal, "") }
    tambah("", "Total Pendapatan", lr.pendapatan.current, "total")
    tambah("", "HARGA POKOK PENJUALAN", lr.hpp.current, "section")
    lr.hppItems.sortedBy { it.kodeAkun }.forEach { tambah(it.kodeAkun, "   ${it.namaAkun}", it.nominal, "") }
    tambah("", "Total HPP", lr.hpp.current, "total")
    tambah("", "LABA KOTOR", lr.labaKotor.current, "total")
    tambah("", "BIAYA OPERASIONAL", lr.biayaOperasional.current, "section")
    lr.biayaItems.sortedBy { it.kodeAkun }.forEach { tambah(it.kodeAkun, "   ${it.namaAkun}", it.nominal, "") }
    tambah("", "Total Biaya Operasional", lr.biayaOperasional.current, "total")
    tambah("", "LABA BERSIH", lr.labaBersih.current, "total")
    return BagianPajak(
        judul = "Laba Rugi",
        headers = listOf("Kode Akun", "Uraian", "Nominal"),
        rows = rows,
        footers = listOf("", "Laba Bersih", fmt(lr.labaBersih.current)),
        rowStyles = gaya,
    )
}

fun bagianNeraca(items: List<NeracaItem>, fmt: (Double) -> String): BagianPajak {
    // With no items, a one-column Info section is returned, as in the Harta & Utang sheet.
    if (items.isEmpty()) {
        return BagianPajak("Neraca", listOf("Info"), listOf(listOf("Tidak ada saldo akun pada periode ini")))
    }
    val header = listOf("Kategori", "Kelompok / Header", "Kode Akun", "Nama Akun", "Saldo")
    val rows = mutableListOf<List<String>>()
    val gaya = mutableListOf<String>()
    var totalAktiva = 0.0; var totalPassiva = 0.0
    // Only AKTIVA and PASSIVA are shown, in that order, matched case-insensitively. An absent
    // category is skipped and its total stays 0.
    for (kategori in listOf("AKTIVA", "PASSIVA")) {
        val pool = items.filter { it.namaCategory.equals(kategori, ignoreCase = true) }
        if (pool.isEmpty()) continue
        val tot = pool.sumOf { it.saldo }
        if (kategori == "AKTIVA") totalAktiva = tot else totalPassiva = tot
        rows += listOf(kategori, "", "", "", fmt(tot)); gaya += "total"
        // hierarki: category -> group -> header -> akun
        for ((grup, grupItems) in pool.groupBy { it.namaGroup }) {
            // Groups and headers keep the order in which they first appear, because groupBy
            // preserves insertion order. Only the accounts under a header are sorted by code.
            rows += listOf("", grup.ifBlank { "-" }, "", "", fmt(grupItems.sumOf { it.saldo })); gaya += "section"
            for ((hdr, hdrItems) in grupItems.groupBy { it.namaHeader }) {
                rows += listOf("", "  " + hdr.ifBlank { "-" }, "", "", fmt(hdrItems.sumOf { it.saldo })); gaya += ""
                for (n in hdrItems.sortedBy { it.kodeAkun }) {
                    rows += listOf("", "", n.kodeAkun, n.namaAkun, fmt(n.saldo)); gaya += ""
                }
            }
        }
    }
    // The footer shows both totals and their rounded difference. Example: aktiva 1,000.004 and
    // passiva 1,000 give 0.
    val footer = listOf("SELISIH", "Aktiva ${fmt(totalAktiva)} · Passiva ${fmt(totalPassiva)}",
        "", "", fmt(putaran2(totalAktiva - totalPassiva)))
    return BagianPajak("Neraca", header, rows, footer, gaya)
}

// ── helper ─────────────────────────────────────────────────────────
private fun MutableList<List<String>>.bagianRekonsiliasiFiskalBaris(
    gaya: MutableList<String>, fmt: (Double) -> String,
    uraian: String, dasar: String, nominal: Double?, style: String
) {
    // Appends a row and its style in one step so rows and gaya stay the same length. A null
    // nominal leaves the amount cell empty.
    this += listOf(uraian, dasar, nominal?.let { fmt(it) } ?: "")
    gaya += style
}
