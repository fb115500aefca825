package snr.keikopos.feature.laporan.pajak

// Urutan baris metode pembayaran yang baku.
private val URUTAN_METODE = listOf("Tunai", "Non Tunai", "Kredit")

/**
 * Rentang periode pajak: `dari` dipotong ke tanggalnya saja, `sampai`
 * diperpanjang sampai detik terakhir hari itu supaya nota yang tercatat di
 * hari `sampai` ikut terbaca.
 */
fun periodePajak(dari: String, sampai: String): Pair<String, String> {
    // take(10) keeps only the yyyy-MM-dd part, so a timestamp like "2024-03-01 08:00" becomes
    // "2024-03-01".
    val d = dari.trim().take(10)
    val s = sampai.trim().take(10)
    // The end bound is a string compared against stored timestamps, so it must sort after any time
    // on that day; "2024-03-31" becomes "2024-03-31 23:59:59".
    return d to "$s 23:59:59"
}

/**
 * Masa pajak dibedakan dari RENTANG tanggalnya: 1 Januari s/d 31 Desember
 * tahun yang sama dianggap tahunan, selain itu bulanan.
 */
fun masaPajak(awal: String, akhir: String): MasaPajak {
    val a = awal.trim().take(10)
    val b = akhir.trim().take(10)
    // Both dates must be full length, so a truncated or empty input is always treated as monthly.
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
    // Only reached for non-annual ranges; the month comes from the end date, and a short or
    // non-numeric end date gives 0, which is out of range and falls to the plain "a s/d b" label.
    // An end date shorter than 7 characters makes substring throw.
    val bln = b.substring(5, 7).toIntOrNull() ?: 0
    // A single month needs both dates in the same year-month with the start on day 01; the end day
    // is not checked, so "2024-03-01" to "2024-03-15" still reads as March.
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

fun namaBulan(bulan: Int): String {
    val daftar = listOf(
        "Januari", "Februari", "Maret", "April", "Mei", "Juni",
        "Juli", "Agustus", "September", "Oktober", "November", "Desember",
    )
    // Months outside 1..12, including the 0 fallback, give "?" instead of throwing.
    return daftar.getOrElse(bulan - 1) { "?" }
}

/**
 * Blank NPWP and choices show a placeholder so the row is never empty; the PPN rate only appears
 * for PKP.
 */
fun bagianIdentitas(i: IdentitasPajak): BagianPajak = BagianPajak(
    judul = "Identitas",
    kepala = listOf("Keterangan", "Isi"),
    baris = listOf(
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
