package snr.keikopos.feature.laporan.pajak

import kotlin.math.abs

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
    // Blank parties are grouped under "-", and the sorted map puts rows in party-name order.
    val perPihak = baris.groupBy { it.pihak.ifBlank { "-" } }.toSortedMap()
    val rows = perPihak.map { (pihak, daftar) ->
        val total = daftar.sumOf { it.total }
        val dibayar = daftar.sumOf { it.dibayar }
        val sisa = daftar.sumOf { it.sisa }
        val saldoAwal = daftar.sumOf { it.saldoAwal }
        // Dates are compared as strings, so the earliest only holds for a sortable text format;
        // blank dates are ignored and no date left gives "-".
        val jatuhTempo = daftar.map { it.jatuhTempo }.filter { it.isNotBlank() }.minOrNull() ?: ""
        val umur = daftar.maxOfOrNull { it.umurHari } ?: 0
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
    // The total row sums over all input rows directly and always prints saldo awal, even when it
    // is near zero.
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
    // ringkas gets one empty entry per row so its size matches baris.
    return BagianPajak(
        judul = judul,
        header = listOf(
            kolomPihak, "Jml Nota", "Total", "Sudah Dibayar", "Sisa",
            "Saldo Awal", "Jatuh Tempo Terdekat", "Umur (hari)",
        ),
        baris = rows,
        baris_total = totalRow,
        ringkas = List(rows.size) { "" },
    )
}

/** Membuat bagian rekap "penyesuaian stok": baris per opname, plus baris NETO. */
fun bagianPenyesuaianStok(
    baris: List<BarisOpname>,
    fmt: (Double) -> String,
): BagianPajak {
    // Only the first 10 characters of tanggal are kept, dropping any time part.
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
    // Negative values are negated so turun is a positive amount; the NETO cell shows naik − turun,
    // e.g. 500 up and 200 down gives "500 − 200" and a net of 300.
    val turun = baris.filter { it.nilai < 0.0 }.sumOf { -it.nilai }
    val networRow = listOf(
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
        header = listOf(
            "Tanggal", "No. Trx", "Barang", "Lokasi",
            "Sebelum", "Sesudah", "Selisih", "HPP", "Nilai",
        ),
        baris = rows,
        baris_total = networRow,
        ringkas = List(rows.size) { "" },
    )
}
