/*
 * Builds a grouped table report of the orders whose tipeProduksi is "TITIP", filtered by delivery
 * date and optionally by payment status. Orders are read from RepositoryHelper.sumberDataProduksi
 * and grouped by rekananId. Each order is joined by noSpk with its materials, results, payments
 * and returns to form one 20-column detail row. The row-mapping lambda updates running subtotals
 * kept in per-group local variables, so a group's header and subtotal rows are built only after
 * all its rows are mapped. Each group's money subtotals are kept in totalGrup and summed into the
 * subtitle and the footer row of the returned ListReportData.
 */
package snr.keikopos.feature.laporan.produksi

import kotlinx.coroutines.runBlocking
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.laporan.generator.ReportGroup
import snr.keikopos.feature.laporan.generator.formatReportNumber
import snr.keikopos.feature.produksi.ProductionLabels

/**
 * An empty dari or sampai leaves that side of the delivery window open; labels supplies only the
 * spk wording in group headers and the menu name in the title. runBlocking holds the calling
 * thread until the whole report is built.
 */
fun buildLaporanRekananLengkap(
    dari: String,
    sampai: String,
    selectedStatus: String,
    labels: ProductionLabels
): ListReportData = runBlocking {
    val sumberProduksi = RepositoryHelper.sumberDataProduksi
    val produkRepo = RepositoryHelper.barangRepository

    // Dates are compared as plain strings, so the bounds and stored dates must share a format
    // whose text order matches date order. An order with neither tglKirim nor tanggal becomes "",
    // which fails any non-empty dari but passes any sampai.
    val orders = sumberProduksi.spkSemua()
        .filter { it.tipeProduksi == "TITIP" }
        .filter { order ->
            val tglKirim = order.tglKirim ?: order.tanggal ?: ""
            (dari.isEmpty() || tglKirim >= dari) &&
            (sampai.isEmpty() || tglKirim <= sampai)
        }
        .sortedBy { it.tglKirim ?: it.tanggal ?: "" }

    // A null and an empty rekananId fall into the same "" group.
    val byRekanan = orders.groupBy { it.rekananId.orEmpty() }
    val groups = mutableListOf<ReportGroup>()
    // Per group: nilai nota, fee, dibayar, klaim, sisa — the grand totals add these numbers.
    val totalGrup = mutableListOf<List<Double>>()

    // Sorting by key puts the "" group first. Any blank key is labelled "(tanpa rekanan)" instead
    // of being looked up.
    byRekanan.entries.sortedBy { it.key }.forEach { (rekananId, spkList) ->
        val namaRekananPerId = sumberProduksi.namaRekananPerId()
        val rekananNama = if (rekananId.isBlank()) "(tanpa rekanan)" else {
            namaRekananPerId[rekananId] ?: rekananId
        }
        var subtotalKirim = 0.0
        var subtotalTerima = 0.0
        var subtotalFee = 0.0
        var subtotalDibayar = 0.0
        var subtotalKlaim = 0.0
        var subtotalSisa = 0.0
        var subtotalNilaiNota = 0.0
        var subtotalRollWip = 0
        var subtotalYardWip = 0.0

        // With a status selected, rows of another payment status are dropped before they are
        // added to the header, subtotal and grand totals.
        val spkRows = spkList.mapNotNull { spk ->
            val produk = runCatching { produkRepo.getVBarangByKode(spk.kodeProduk) }.getOrNull()
            val produkNama = produk?.nama ?: spk.kodeProduk

            // Pengiriman: roll dan yard
            val materials = sumberProduksi.bahanPerSpk()[spk.noSpk].orEmpty()
            // Only materials tied to a unit count as rolls.
            val rollDikirim = materials.count { it.unitId != null }
            // qtyDikirim is used when positive, otherwise qty. For example, qtyDikirim 0 and qty
            // 50 add 50.
            val yardDikirim = materials.sumOf { if (it.qtyDikirim > 0) it.qtyDikirim else it.qty }

            // Penerimaan: hasil jadi
            val results = sumberProduksi.hasilPerSpk()[spk.noSpk].orEmpty()
            val qtyDiterima = results.sumOf { it.qty }

            // Pembayaran: total dibayar + PPh
            val payments = sumberProduksi.bayarPerSpk()[spk.noSpk].orEmpty()
            val totalDibayar = payments.sumOf { it.jumlah }
            val totalPph = payments.sumOf { it.pph23 }

            // Retur/klaim
            val returns = sumberProduksi.returPerSpk()[spk.noSpk].orEmpty()
            val totalKlaim = returns.sumOf { it.nilaiKlaim }
            val qtyRetur = returns.sumOf { it.qty }

            // Sisa utang
            val sisa = (spk.feeRekanan - totalDibayar - totalKlaim).coerceAtLeast(0.0)

            // Progress WIP di rekanan (roll masih di unit ber-status WIP)
            val rollWip = materials.count { m ->
                m.unitId != null && sumberProduksi.unitById(m.unitId)?.status == "WIP"
            }
            // This uses the same WIP test as rollWip and the same quantity rule as yardDikirim, so
            // yard WIP covers only the rolls counted there.
            val yardWip = materials.filter { m ->
                m.unitId != null && sumberProduksi.unitById(m.unitId)?.status == "WIP"
            }.sumOf { if (it.qtyDikirim > 0) it.qtyDikirim else it.qty }

            // A sisa within 0.001 is treated as zero to absorb floating-point leftovers. Otherwise
            // any payment gives SEBAGIAN.
            val statusBayar = when {
                sisa <= 0.001 && spk.status == "COMPLETED" -> "LUNAS"
                sisa <= 0.001 -> "LUNAS"
                totalDibayar > 0 -> "SEBAGIAN"
                else -> "BELUM BAYAR"
            }

            // The match is a case-insensitive substring test: "lunas" keeps LUNAS rows, while
            // "BAYAR" keeps only BELUM BAYAR rows.
            if (selectedStatus.isNotBlank() && !statusBayar.contains(selectedStatus, ignoreCase = true)) return@mapNotNull null

            subtotalKirim += yardDikirim
            subtotalTerima += qtyDiterima
            subtotalNilaiNota += spk.nilaiNota
            subtotalFee += spk.feeRekanan
            subtotalDibayar += totalDibayar
            subtotalKlaim += totalKlaim
            subtotalSisa += sisa
            subtotalRollWip += rollWip
            subtotalYardWip += yardWip

            // The column order must match headers, subtotalRow, the grand-total footers and
            // columnWidths: 20 entries each. Index 14 is the payment status.
            listOf(
                spk.noSpk,
                spk.noNota ?: "-",
                spk.tglKirim ?: "-",
                spk.tglTerima ?: "-",
                produkNama.take(20),
                "${formatReportNumber(spk.qtyRencana)} → ${formatReportNumber(qtyDiterima)}",
                "$rollDikirim roll",
                formatReportNumber(yardDikirim),
                formatReportNumber(spk.nilaiNota),
                formatReportNumber(spk.feeRekanan),
                formatReportNumber(totalDibayar),
                if (totalPph > 0) formatReportNumber(totalPph) else "-",
                formatReportNumber(totalKlaim),
                formatReportNumber(sisa),
                statusBayar,
                "$rollWip roll",
                formatReportNumber(yardWip),
                "${results.size} tahap",
                "${payments.size}x",
                if (qtyRetur > 0) "${formatReportNumber(qtyRetur)} pcs" else "-"
            )
        }

        // This summary has 10 cells rather than 20, and it is the only place subtotalKirim and
        // subtotalTerima appear.
        val headerRow = listOf(
            "Rekanan: $rekananNama",
            "Total ${labels.spk}: ${spkRows.size} nota",
            "Kirim: ${formatReportNumber(subtotalKirim)} yard",
            "Diterima: ${formatReportNumber(subtotalTerima)} pcs",
            "Nilai Nota: ${formatReportNumber(subtotalNilaiNota)}",
            "Fee Rekanan: ${formatReportNumber(subtotalFee)}",
            "Sudah Dibayar: ${formatReportNumber(subtotalDibayar)}",
            "Klaim Retur: ${formatReportNumber(subtotalKlaim)}",
            "Sisa Utang: ${formatReportNumber(subtotalSisa)}",
            "Roll di Rekanan: $subtotalRollWip (${formatReportNumber(subtotalYardWip)} yard)"
        )

        val headers = listOf(
            "No. SPK",
            "Nota",
            "Tgl Kirim",
            "Tgl Terima",
            "Produk",
            "Qty (rencana→terima)",
            "Roll",
            "Yard Kirim",
            "Nilai Nota",
            "Fee",
            "Dibayar",
            "PPh 23",
            "Klaim",
            "Sisa Utang",
            "Status",
            "Roll WIP",
            "Yard WIP",
            "Tahap Terima",
            "x Bayar",
            "Qty Retur"
        )

        // Subtotal baris: [8] nilai nota, [9] fee, [10] dibayar, [12] klaim, [13] sisa, [15] roll wip, [16] yard wip
        val subtotalRow = listOf(
            "", "", "", "", "SUBTOTAL", "", "", "",
            formatReportNumber(subtotalNilaiNota),
            formatReportNumber(subtotalFee),
            formatReportNumber(subtotalDibayar),
            "-",
            formatReportNumber(subtotalKlaim),
            formatReportNumber(subtotalSisa),
            "", "$subtotalRollWip roll", formatReportNumber(subtotalYardWip), "", "", ""
        )

        // A group is still added when the filter removes every row; its header and subtotal then
        // show zeros.
        groups += ReportGroup(
            headData = headerRow,
            detailHeaders = headers,
            detailRows = spkRows,
            subtotalRow = subtotalRow
        )
        // The order here fixes the indices 0 to 4 read by the grand totals below.
        totalGrup += listOf(subtotalNilaiNota, subtotalFee, subtotalDibayar, subtotalKlaim, subtotalSisa)
    }

    // Grand totals add the groups' totals.
    val grandTotalNota = totalGrup.sumOf { it[0] }
    val grandTotalFee = totalGrup.sumOf { it[1] }
    val grandTotalDibayar = totalGrup.sumOf { it[2] }
    val grandTotalKlaim = totalGrup.sumOf { it[3] }
    val grandTotalSisa = totalGrup.sumOf { it[4] }

    // A period line is shown when either bound is given; an open side is left blank.
    val periode = if (dari.isNotBlank() || sampai.isNotBlank()) "Periode kirim: $dari s/d $sampai" else "Semua periode"

    // The footer places each grand total at the same index as its column in the detail rows. The
    // subtitle repeats all of them except nilai nota.
    ListReportData(
        title = "LAPORAN REKANAN LENGKAP — ${labels.menuProduksi}",
        subtitle = "$periode | Ringkasan: Fee ${formatReportNumber(grandTotalFee)} • Dibayar ${formatReportNumber(grandTotalDibayar)} • Klaim ${formatReportNumber(grandTotalKlaim)} • Sisa ${formatReportNumber(grandTotalSisa)}",
        footers = listOf("GRAND TOTAL", "", "", "", "", "", "", "", formatReportNumber(grandTotalNota), formatReportNumber(grandTotalFee), formatReportNumber(grandTotalDibayar), "-", formatReportNumber(grandTotalKlaim), formatReportNumber(grandTotalSisa), "", "", "", "", "", ""),
        columnWidths = listOf("8%", "7%", "7%", "7%", "8%", "8%", "4%", "5%", "6%", "6%", "6%", "4%", "5%", "6%", "5%", "4%", "5%", "4%", "3%", "4%"),
        groups = groups
    )
}
