package snr.keikopos.feature.laporan.pajak

import snr.keikopos.shared.pajak.kodeObjekKolom
import snr.keikopos.shared.pajak.npwpTampil
import snr.keikopos.shared.pajak.npwpTanpaIdentitas

/**
 * Bagian PPh 23 rekanan: satu baris per pembayaran, catatan peringatan
 * (rekanan tanpa NPWP, pembayaran tanpa SPK aktif), baris TOTAL, dan
 * penanda "warn" untuk baris catatan.
 */
fun bagianPph23(baris: List<BarisPph23>, fmt: (Double) -> String): BagianPajak {
    // With an empty input there are no rows and no notes, and every total is fmt(0.0).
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
    // Every note row has exactly 10 cells, matching the 10 header columns; the text sits in the
    // second cell and the other eight are empty. Add or remove cells here if a column is added.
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
    // Only the displayed rows are sorted; the totals and the note count come from the input list,
    // so their order does not matter.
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
    // Unlike the partner section, every courier without an NPWP is flagged, because these rows
    // carry no flag saying the partner is identified.
    val tanpaNpwp = baris.filter { npwpTanpaIdentitas(it.npwp) }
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
    // TOTAL sums over every input row, so a payment without an active SPK or without an NPWP still
    // counts in the totals. Note rows hold no amounts and add nothing.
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
