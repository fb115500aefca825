package snr.keikopos.feature.laporan.pajak

import snr.keikopos.shared.repository.LabaRugiData

/**
 * Builds the buyer recap section; when pkp is false the PPN column is left out of headers, rows
 * and footer alike, so every row keeps the same width as headers.
 */
fun bagianRekapPembeli(
    baris: List<BarisPembeli>,
    pkp: Boolean,
    fmt: (Double) -> String,
    catatanTambahan: List<String> = emptyList(),
): BagianPajak {
    // Largest DPP first; equal DPP falls back to name order so the output is stable.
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
        // NPWP column stays blank in the footer; the total there would mean nothing.
        add("")
        add(totalNota.toString())
        add(fmt(sorted.sumOf { it.dpp }))
        if (pkp) add(fmt(sorted.sumOf { it.ppn }))
    }
    // Catatan rekap (pembeli tanpa NPWP dan catatan tambahan) sebagai baris warn di bawah.
    val catatan = buildList {
        if (tanpaNpwp > 0) add("$tanpaNpwp pembeli tanpa NPWP")
        addAll(catatanTambahan)
    }.map { pesan ->
        listOf("Catatan", pesan) + List(headers.size - 2) { "" }
    }
    return BagianPajak(
        judul = "Rekap Pembeli & NPWP",
        headers = headers,
        rows = rows + catatan,
        footer = footer,
        rowStyles = List(rows.size) { "" } + List(catatan.size) { "warn" },
    )
}

/**
 * Each tambah call appends a row and its style together, keeping rows and gaya the same length.
 */
fun bagianLabaRugi(lr: LabaRugiData, fmt: (Double) -> String): BagianPajak {
    val rows = mutableListOf<List<String>>()
    val gaya = mutableListOf<String>()
    fun tambah(kode: String, uraian: String, nilai: Double, style: String) {
        rows += listOf(kode, uraian, fmt(nilai))
        gaya += style
    }
    tambah("", "PENDAPATAN", lr.pendapatan.current, "section")
    // Account lines are ordered by kodeAkun; the section and total rows both show the aggregate
    // current value.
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
        footer = listOf("", "Laba Bersih", fmt(lr.labaBersih.current)),
        rowStyles = gaya,
    )
}
