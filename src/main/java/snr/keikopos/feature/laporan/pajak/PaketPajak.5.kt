package snr.keikopos.feature.laporan.pajak

/** Bagian rekap PER BULAN. catatan dicetak satu per satu, teksnya di kolom terakhir. */
fun bagianRekapPerBulan(
    judul: String,
    kolom: List<String>,
    baris: List<BarisRekapBulan>,
    fmt: (Double) -> String,
    catatan: List<String> = emptyList()
): BagianPajak {
    // Blank cells for the month columns, so each catatan row has the header width (1 + kolom.size
    // + 1) and its text lands under "Jml Baris".
    val kedTipe = List(kolom.size) { "" }
    // Rows are sorted by the bulan string, so that string's order sets the row order.
    val rekap = baris.sortedBy { it.bulan }
    val header = listOf("Bulan") + kolom + listOf("Jml Baris")
    val body = rekap.map { b ->
        listOf(b.bulan) + kolom.map { fmt(b.nilai[it] ?: 0.0) } + listOf(b.jumlahBaris.toString())
    }
    val footer = listOf("TOTAL") +
        kolom.map { k -> fmt(putaran2(rekap.sumOf { it.nilai[k] ?: 0.0 })) } +
        listOf(rekap.sumOf { it.jumlahBaris }.toString())
    // Catatan rows follow the body and are marked "warn" in rowTipe, one entry per row.
    val catatanRows = catatan.map { t -> listOf("Catatan") + kedTipe + listOf(t) }
    return BagianPajak(
        judul = judul,
        header = header,
        rows = body + catatanRows,
        rowTipe = List(body.size) { "" } + List(catatanRows.size) { "warn" },
        footer = footer
    )
}

/** Bagian rekap PENJUALAN per bulan. TANPA catatan. */
fun bagianPenjualanPerBulan(baris: List<BarisPenjualanBulan>, fmt: (Double) -> String): BagianPajak {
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
    // The empty cell pushes the catatan text into the Nilai column.
    val catatanRows = catatan.map { t -> listOf("Catatan", "", t) }
    return BagianPajak(
        judul = judul,
        header = header,
        rows = body + catatanRows,
        rowTipe = List(body.size) { "" } + List(catatanRows.size) { "warn" },
        footer = footer
    )
}

/** Label status setor — singkat, membedakan NIHIL dan belum setor. */
private fun labelStatusSetor(kewajiban: Double, disetor: Double, sisa: Double): String = when {
    // Checks run in order and use 0.01 so float leftovers count as zero. NIHIL must come before
    // BELUM SETOR: with kewajiban 0 and disetor 0 the result is NIHIL, but with kewajiban 100 and
    // disetor 0 it is BELUM SETOR.
    kewajiban <= 0.01 && disetor <= 0.01 -> "NIHIL"
    disetor <= 0.01 -> "BELUM SETOR"
    sisa <= 0.01 -> "LUNAS"
    else -> "SEBAGIAN"
}
