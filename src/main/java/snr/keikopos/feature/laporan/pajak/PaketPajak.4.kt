package snr.keikopos.feature.laporan.pajak

/**
 * Bagian laporan PPh Final UMKM: satu baris per bulan, lalu baris catatan
 * (gaya "warn") tentang batas 4,8 M, pembebasan OP, dan dasar aturannya.
 */
fun bagianPphFinal(p: PphFinal, fmt: (Double) -> String): BagianPajak {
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
    if (p.lewatBatas) {
        // Each note row has seven cells to match the seven headers: label first, text in the last
        // column, empty cells between.
        catatan += listOf(
            "Peringatan", "", "", "", "", "",
            "Peredaran bruto (neto + omzet agregat Rp ${fmt(p.omzetAgregat)}) melewati Rp 4,8 M — periksa kelayakan PPh Final; aplikasi tidak menolak metode yang Anda pilih",
        )
    } else if (!p.masaTahunan) {
        catatan += listOf(
            "Batas 4,8 M", "", "", "", "", "",
            "Masa ini belum setahun penuh — batas Rp 4,8 M diuji terhadap peredaran bruto SETAHUN" +
                (if (p.omzetAgregat > 0.0) " (omzet agregat yang diisi: Rp ${fmt(p.omzetAgregat)})" else ""),
        )
    }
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
    val rows = baris
        .sortedWith(compareBy({ it.tanggal }, { it.noJurnal }, { it.kodeAkun }, { it.namaAkun }))
        .map {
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
    val rekap = baris.groupBy { it.kodeAkun }
        .map { (kode, list) ->
            val namaAkun = list.first().namaAkun
            // Month key is the first seven characters of tanggal, so a date like "2024-03-15"
            // files under "2024-03"; it must match the strings in bulan exactly or the amount
            // never shows in a column.
            val perBulan = list.groupBy { it.tanggal.take(7) }
                .mapValues { (_, l) -> putaran2(l.sumOf { it.jumlah }) }
            BarisRekapBiayaBulan(kode, namaAkun, perBulan, putaran2(list.sumOf { it.jumlah }))
        }
        .sortedByDescending { it.total }
    val headers = listOf("Kode Akun", "Nama Akun") + bulan + listOf("Total")
    val rows = rekap.map { r ->
        listOf(r.kodeAkun, r.namaAkun) +
            bulan.map { fmt(r.perBulan[it] ?: 0.0) } +
            listOf(fmt(r.total))
    }
    val footers = listOf("TOTAL", "${rekap.size} akun") +
        bulan.map { b -> fmt(putaran2(rekap.sumOf { it.perBulan[b] ?: 0.0 })) } +
        listOf(fmt(putaran2(rekap.sumOf { it.total })))
    return BagianPajak("Rekap Biaya per Akun", headers, rows, footers, List(rows.size) { "" })
}
