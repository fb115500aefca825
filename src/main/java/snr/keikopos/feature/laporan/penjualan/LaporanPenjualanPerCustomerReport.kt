/*
 * Builds a "PENJUALAN PER CUSTOMER" list report from sale header and detail records.
 * generatePenjualanPerCustomer filters headers by customer and detail lines by item and location.
 * It turns the lines that pass into BarisPenjualanPerCustomer rows and sums a
 * RingkasanNotaCustomer for each customer from the headers that still have shown lines.
 * susunPenjualanPerCustomer sorts the rows and groups them by customer and then by transaction
 * number into ReportGroup entries. It adds per-note and per-customer subtotals and a grand-total
 * footer. Both steps key customers the same way, with a blank name becoming "UMUM", so summaries
 * and row groups line up.
 */
package snr.keikopos.feature.laporan.penjualan

import snr.keikopos.db.entities.JualDetailEntity
import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.laporan.generator.ReportGroup
import snr.keikopos.feature.laporan.generator.ReportPaper

fun generatePenjualanPerCustomer(
    dari: String,
    sampai: String,
    selectedCustomer: String,
    selectedLokasi: String,
    selectedBarang: String,
    heads: List<JualHeadEntity>,
    detailsPerNota: Map<String, List<JualDetailEntity>>,
    fmt: (Double) -> String
): ListReportData {
    // An empty selectedCustomer keeps every header; otherwise it is compared with the header's
    // customer field, not namaCustomer, and null counts as "".
    val fHeads = heads.filter { selectedCustomer.isEmpty() || (it.customer ?: "") == selectedCustomer }
    val nota = fHeads.map { it.noTrx }.toSet()
    val baris = mutableListOf<BarisPenjualanPerCustomer>()
    fHeads.forEach { h ->
        detailsPerNota[h.noTrx].orEmpty().forEach { d ->
            if (selectedBarang.isNotEmpty() && (d.kodeBarang ?: "") != selectedBarang) return@forEach
            if (selectedLokasi.isNotEmpty() && (d.lokasi ?: "") != selectedLokasi) return@forEach
            // The date falls back from the detail to the header to "", and only its first 10
            // characters are kept; null amounts become 0.0.
            baris += BarisPenjualanPerCustomer(
                d.noTrx, (d.tanggal ?: h.tanggal ?: "").take(10), d.idx,
                d.kodeBarang ?: "", d.namaBarang ?: "", d.satuan ?: "", d.lokasi ?: "",
                d.hpp ?: 0.0, d.harga ?: 0.0, d.discount ?: 0.0, d.qty ?: 0.0,
                d.subHpp ?: 0.0, d.subTotal ?: 0.0, d.subDiscount ?: 0.0, h.userId ?: "", h.namaCustomer ?: ""
            )
        }
    }
    // A note whose every line was filtered out by item or location is left out of the summaries
    // below.
    val notaTampil = baris.map { it.noTrx }.toSet()

    val ringkasan = fHeads
        .filter { it.noTrx in notaTampil && it.noTrx in nota }
        .groupBy { (it.namaCustomer ?: "").ifBlank { "UMUM" } }
        .mapValues { (namaCustomer, notas) ->
            val subBaris = baris.filter { customerKey(it) == namaCustomer }
            RingkasanNotaCustomer(
                jumlahNota = notas.size,
                totalNetto = notas.sumOf { (it.total - (it.discount ?: 0.0) - (it.discAkhir ?: 0.0) + (it.charge ?: 0.0)) },
                discAkhir = notas.sumOf { it.discAkhir ?: 0.0 },
                charge = notas.sumOf { it.charge ?: 0.0 },
                bayar = notas.sumOf { it.bayar ?: 0.0 },
                sisa = notas.sumOf { it.sisa ?: 0.0 },
                labaKotor = subBaris.sumOf { it.subTotal } - subBaris.sumOf { it.subHpp } - subBaris.sumOf { it.subDiscount } - notas.sumOf { it.discAkhir ?: 0.0 }
            )
        }

    return susunPenjualanPerCustomer(baris, ringkasan, dari, sampai, fmt)
}

/**
 * This key must match the grouping key used for the summary map, or the summary lookups in
 * susunPenjualanPerCustomer find nothing.
 */
private fun customerKey(item: BarisPenjualanPerCustomer): String = item.namaCustomer.ifBlank { "UMUM" }

fun susunPenjualanPerCustomer(
    baris: List<BarisPenjualanPerCustomer>,
    ringkasan: Map<String, RingkasanNotaCustomer>,
    dari: String,
    sampai: String,
    fmt: (Double) -> String
): ListReportData {
    val headers = listOf("Item", "Kode", "Nama Barang", "Satuan", "Qty", "Harga", "Disc", "HPP", "SubTotal")
    // There is one width per header, and every detail, subtotal and footer row also has nine
    // cells.
    val widths = listOf("4%", "9%", "26%", "7%", "7%", "12%", "10%", "12%", "13%")
    // This order makes the groupBy below produce notes by date, then by number, with items in idx
    // order.
    val ordered = baris.sortedWith(
        compareBy(
            { customerKey(it) }, // Kategori pertama: nama customer
            { it.tanggal }, // Kategori kedua: tanggal transaksi
            { it.noTrx }, // Kategori ketiga: no nota/transaksi
            { it.idx } // Kategori keempat: urutan item di dalam transaksi
        )
    )
    // These totals are added to inside the map below, so they are complete only after groups is
    // built.
    var grandQty = 0.0
    var grandSub = 0.0
    var grandHpp = 0.0
    var grandDisc = 0.0
    
    // Gabungan customer dari baris detail dan dari ringkasan, urutan kemunculan dipertahankan
    val aggregatedCustomers = linkedSetOf<String>()
    // Customers that have rows come first in sorted order, and any extra summary keys are appended
    // after them; such a key gets a group with no detail rows and zero subtotals.
    aggregatedCustomers.addAll(ordered.map { customerKey(it) }) // Customers dengan transaksi
    aggregatedCustomers.addAll(ringkasan.keys) // Customers dari ringkasan
    
    val groups = aggregatedCustomers.map { namaCustomer ->
        val perCustomer = ordered.filter { customerKey(it) == namaCustomer }
        val detailRows = perCustomer
            .groupBy { it.noTrx }
            .flatMap { (noTrx, items) ->
                buildList {
                    // The note heading shows the date of that note's first sorted item.
                    add(listOf("", "", "Nota $noTrx — ${items.first().tanggal}", "", "", "", "", "", ""))
                    items.forEach { b ->
                        add(
                            listOf(
                                b.idx.toString(), b.kode, b.nama, b.satuan, fmt(b.qty), fmt(b.harga),
                                fmt(b.subDiscount), fmt(b.hpp), fmt(b.subTotal)
                            )
                        )
                    }
                    // The per-note subtotal fills only the HPP and SubTotal columns.
                    add(
                        listOf(
                            "", "", "Subtotal nota", "", "", "", "", fmt(items.sumOf { it.subHpp }), fmt(items.sumOf { it.subTotal })
                        )
                    )
                }
            }
        val qty = perCustomer.sumOf { it.qty }
        val sub = perCustomer.sumOf { it.subTotal }
        val hpp = perCustomer.sumOf { it.subHpp }
        val disc = perCustomer.sumOf { it.subDiscount }
        grandQty += qty
        grandSub += sub
        grandHpp += hpp
        grandDisc += disc
        // Without a summary, the note count is the number of distinct noTrx, the total is the line
        // subtotal, profit is sub - hpp - disc, and the other fields are zero.
        val r = ringkasan[namaCustomer]
        ReportGroup(
            listOf("Customer", "Nota", "Total", "DiscAkhir", "Charge", "Bayar", "Sisa", "Laba"),
            listOf(
                namaCustomer,
                "${r?.jumlahNota ?: perCustomer.map { it.noTrx }.distinct().size}",
                fmt(r?.totalNetto ?: sub),
                fmt(r?.discAkhir ?: 0.0),
                fmt(r?.charge ?: 0.0),
                fmt(r?.bayar ?: 0.0),
                fmt(r?.sisa ?: 0.0),
                fmt(r?.labaKotor ?: (sub - hpp - disc))
            ),
            headers, detailRows,
            subtotalRow = listOf("", "", "SUBTOTAL $namaCustomer", "", fmt(qty), "", "", fmt(hpp), fmt(sub)),
            detailColumnWidths = widths
        )
    }
    // The grand totals come only from the detail rows, not from the per-customer summaries.
    return ListReportData(
        title = "PENJUALAN PER CUSTOMER", subtitle = "Periode: $dari s/d $sampai",
        footers = listOf("", "", "GRAND TOTAL", "", fmt(grandQty), "", "", fmt(grandHpp), fmt(grandSub)),
        groups = groups,
        paper = ReportPaper.A4_PORTRAIT
    )
}
