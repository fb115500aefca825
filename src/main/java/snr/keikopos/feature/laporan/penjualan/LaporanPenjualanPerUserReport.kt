/*
 * Builds a per-cashier sales report from sale headers. It filters the headers by user, sorts them
 * by date and groups them by user id. Each user becomes one group holding its receipts and a
 * subtotal row, and a grand-total footer adds up all groups. Null amounts count as zero.
 */
package snr.keikopos.feature.laporan.penjualan

import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.laporan.generator.ReportGroup

/**
 * Laporan Penjualan per User — daftar nota.
 * Subtotal per kelompok per kasir, Grand Total di paling bawah.
 */
fun generatePenjualanPerUserGrouped(
    dari: String,
    sampai: String,
    selectedUserId: String,
    heads: List<JualHeadEntity>,
    fmt: (Double) -> String,
    periode: String = "Periode: $dari s/d $sampai"
): ListReportData {
    // An empty selectedUserId keeps every header, and a null userId compares as empty. Dates sort
    // as strings, so a null date (turned into "") sorts first.
    val fHeads = heads
        .filter { selectedUserId.isEmpty() || (it.userId ?: "") == selectedUserId }
        .sortedBy { it.tanggal ?: "" }

    // Blank or null user ids merge into one "(Tanpa User)" group. groupBy keeps first-seen order,
    // so groups follow each user's earliest date.
    val grouped = fHeads.groupBy { it.userId.orEmpty().ifBlank { "(Tanpa User)" } }

    val perGroup = mutableListOf<ReportGroup>()
    // The grand totals are built from each group's subtotals, so the footer always equals the sum
    // of the subtotal rows.
    var gTotal = 0.0; var gTunai = 0.0; var gNonTunai = 0.0; var gSisa = 0.0

    grouped.forEach { (uid, list) ->
        val rows = list.map { h ->
            listOf(
                h.noTrx,
                h.tanggal?.take(10) ?: "",
                h.namaCustomer ?: "UMUM",
                fmt(h.total),
                fmt(h.tunai ?: 0.0),
                fmt(h.nonTunai ?: 0.0),
                fmt(h.sisa ?: 0.0)
            )
        }
        val subTotal    = list.sumOf { it.total }
        val subTunai    = list.sumOf { it.tunai ?: 0.0 }
        val subNonTunai = list.sumOf { it.nonTunai ?: 0.0 }
        val subSisa     = list.sumOf { it.sisa ?: 0.0 }

        gTotal    += subTotal
        gTunai    += subTunai
        gNonTunai += subNonTunai
        gSisa     += subSisa

        // headData and subtotalRow carry the same figures. The subtotal row is padded with blanks
        // to line up with the seven detail columns.
        perGroup += ReportGroup(
            headColumns = listOf("User", "Nota", "Total", "Tunai", "Non Tunai", "Sisa"),
            headData = listOf(uid, "${list.size}", fmt(subTotal), fmt(subTunai), fmt(subNonTunai), fmt(subSisa)),
            detailHeaders = listOf("No. Nota", "Tanggal", "Customer", "Total", "Tunai", "Non Tunai", "Sisa"),
            detailRows = rows,
            subtotalRow = listOf("", "SUBTOTAL $uid", "", fmt(subTotal), fmt(subTunai), fmt(subNonTunai), fmt(subSisa))
        )
    }

    return ListReportData(
        title = "PENJUALAN PER USER",
        subtitle = "$periode — daftar nota (JualHead) tiap kasir",
        groups = perGroup,
        footers = listOf("GRAND TOTAL","","", fmt(gTotal), fmt(gTunai), fmt(gNonTunai), fmt(gSisa)),
    )
}
