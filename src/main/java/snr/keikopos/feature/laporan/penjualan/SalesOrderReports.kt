/*
 * Builds three sales-order report tables as ListReportData for a date range: a full order list, a
 * list of pending OPEN orders, and a recap per salesman. Each report loads order headers and the
 * period's detail lines through loadOrders, then builds one row per order or per salesman and puts
 * totals in footers that line up with the header columns. Status "OPEN" marks an order as pending,
 * and every other status is counted as delivered (TERKIRIM). Dates are kept as strings whose first
 * ten characters must be ISO yyyy-MM-dd for daysBetween to parse them.
 */
package snr.keikopos.feature.laporan.penjualan

import kotlin.time.Clock
import kotlinx.datetime.LocalDate
import snr.keikopos.db.dao.JualOrderDetailDao
import snr.keikopos.db.dao.JualOrderHeadDao
import snr.keikopos.db.entities.JualOrderDetailEntity
import snr.keikopos.db.entities.JualOrderHeadEntity
import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.laporan.generator.formatReportNumber

/** Sentinel untuk SO yang tidak menulis nama salesman \u2014 konsisten lintas laporan. */
private const val NO_SALESMAN = "(tanpa salesman)"

/** Helper untuk load header SO dalam periode + grouping detail per order. */
private suspend fun loadOrders(
    headDao: JualOrderHeadDao,
    detailDao: JualOrderDetailDao,
    dari: String,
    sampai: String,
): Pair<List<JualOrderHeadEntity>, Map<String, List<JualOrderDetailEntity>>> {
    val heads = headDao.selectFiltered("", dari, sampai, null, 0)
    val details = detailDao.selectDetailsByPeriod(dari, sampai)
    // Grouping by noOrder lets each report look up an order's detail lines by its number; an order
    // with no details has no key, so callers fall back to an empty list.
    return heads to details.groupBy { it.noOrder }
}

/** Selisih hari (tanggal kirim dikurangi hari ini, atau hari ini dikurangi tanggal order); null kalau tanggal invalid. */
private fun daysBetween(orderDate: String?, deliveryDate: String?, today: String): Long? {
    // Only the first ten characters are kept, so a timestamp is cut to its date part; a missing or
    // shorter order date returns null before any parsing, even when a delivery date exists.
    val tglOrder = orderDate?.take(10)?.takeIf { it.length == 10 } ?: return null
    // A missing or short delivery date falls back to today, so an undated order measures its age
    // up to today; a dated order counts from today to its delivery date. A malformed order date
    // still gives null.
    val kirim = deliveryDate?.take(10)?.takeIf { it.length == 10 }
    val tglAkhir = kirim ?: today
    return try {
        // Example: an undated order placed nine days before today gives 9, and a dated order due
        // two days after today gives 2. LocalDate.parse throws on non-ISO text, including a
        // malformed today, and the catch turns that into null.
        LocalDate.parse(tglAkhir).toEpochDays() - LocalDate.parse(if (kirim == null) tglOrder else today).toEpochDays()
    } catch (e: Exception) {
        println("[SalesOrderReports] Gagal hitung selisih tanggal '$tglOrder' vs '$tglAkhir': ${e.message}")
        null
    }
}

/** Daftar SO mentah \u2014 header + jumlah item detail per order. */
suspend fun salesOrderListReportData(
    headDao: JualOrderHeadDao,
    detailDao: JualOrderDetailDao,
    dari: String,
    sampai: String,
): ListReportData {
    val (heads, detailsByOrder) = loadOrders(headDao, detailDao, dari, sampai)
    val rows = heads.map { h ->
        val details = detailsByOrder[h.noOrder] ?: emptyList()
        listOf(
            h.noOrder,
            h.tanggal?.take(10) ?: "-",
            h.tglKirim ?: "-",
            "${h.customer ?: "000"} - ${h.namaCustomer ?: "UMUM"}",
            h.salesman?.ifBlank { null } ?: NO_SALESMAN,
            h.status,
            h.noTrx ?: "-",
            details.size.toString(),
            formatReportNumber(h.total),
        )
    }
    val totalOpen = heads.filter { it.status == "OPEN" }.sumOf { it.total }
    // Any status other than "OPEN" counts as delivered, which matches the OPEN/TERKIRIM split in
    // the footer.
    val totalDelivered = heads.filter { it.status != "OPEN" }.sumOf { it.total }
    // Sums every detail group returned for the period, not the per-row counts.
    val totalItems = detailsByOrder.values.sumOf { it.size }
    // The footers and columnWidths each have nine entries, one per header, and the widths add up
    // to 100%.
    return ListReportData(
        title = "DAFTAR SALES ORDER",
        subtitle = "Periode: $dari s/d $sampai",
        headers = listOf(
            "No. SO", "Tgl Order", "Tgl Kirim", "Pelanggan", "Salesman",
            "Status", "No. Faktur", "Item", "Total",
        ),
        rows = rows,
        footers = listOf(
            "TOTAL ${heads.size} SO", "", "", "", "",
            "OPEN ${heads.count { it.status == "OPEN" }} / " +
                "TERKIRIM ${heads.count { it.status != "OPEN" }}",
            "",
            totalItems.toString(),
            formatReportNumber(heads.sumOf { it.total }),
        ),
        infoBlocks = listOf(
            "Nilai pesanan OPEN: ${formatReportNumber(totalOpen)}",
            "Nilai pesanan TERKIRIM: ${formatReportNumber(totalDelivered)}",
        ),
        columnWidths = listOf("12%", "9%", "9%", "22%", "13%", "9%", "12%", "5%", "9%"),
        landscape = true,
    )
}

/** SO OPEN (belum terfakturkan) diurut tanggal kirim \u2014 daftar tunggakan. */
suspend fun salesOrderOpenReportData(
    headDao: JualOrderHeadDao,
    detailDao: JualOrderDetailDao,
    dari: String,
    sampai: String,
    today: String = Clock.System.now().toString().take(10),
): ListReportData {
    // The default today is the start of the Instant's ISO string, so it is the current UTC date
    // rather than the local date.
    val (allHeads, detailsByOrder) = loadOrders(headDao, detailDao, dari, sampai)
    // ISO date strings sort by date when sorted as text; an undated order gets a far-future key,
    // so it sorts last.
    val heads = allHeads.filter { it.status == "OPEN" }.sortedBy { it.tglKirim ?: "9999-12-31" }
    val rows = heads.map { h ->
        val details = detailsByOrder[h.noOrder] ?: emptyList()
        // Positive means days left until delivery, or days since the order when there is no
        // delivery date. Negative means the delivery date is already past. Delivery 2024-05-07
        // seen on 2024-05-10 gives -3, shown as "Terlambat 3 hari".
        val umur = daysBetween(h.tanggal, h.tglKirim, today)
        // The null case is checked first, so the comparisons below only see a number; 0 means
        // delivery is due today.
        val labelUmur = when {
            umur == null -> "-"
            umur < 0L -> "Terlambat ${-umur} hari"
            umur == 0L -> "Hari ini"
            else -> "$umur hari"
        }
        listOf(
            h.noOrder,
            h.tanggal?.take(10) ?: "-",
            h.tglKirim ?: "-",
            labelUmur,
            "${h.customer ?: "000"} - ${h.namaCustomer ?: "UMUM"}",
            h.salesman?.ifBlank { null } ?: NO_SALESMAN,
            details.size.toString(),
            formatReportNumber(h.total),
        )
    }
    // The day count is worked out again for each order; an order whose count is null is treated as
    // 0, so it is not counted as overdue.
    val overdue = heads.count { (daysBetween(it.tanggal, it.tglKirim, today) ?: 0L) < 0L }
    return ListReportData(
        title = "SALES ORDER BELUM TERKIRIM",
        subtitle = "Periode order: $dari s/d $sampai \u2014 status OPEN (belum difakturkan)",
        headers = listOf(
            "No. SO", "Tgl Order", "Tgl Kirim", "Umur / Jadwal",
            "Pelanggan", "Salesman", "Item", "Total",
        ),
        rows = rows,
        footers = listOf(
            "TOTAL ${heads.size} SO OPEN", "", "", "Terlambat: $overdue",
            "", "",
            detailsByOrder.filterKeys { k ->
                heads.any { it.noOrder == k }
            }.values.sumOf { it.size }.toString(),
            formatReportNumber(heads.sumOf { it.total }),
        ),
        infoBlocks = listOf(
            "Nilai pesanan tertunda: ${formatReportNumber(heads.sumOf { it.total })}",
            "Catatan: SO tidak menggerakkan stok \u2014 stok baru berkurang saat faktur dibuat.",
        ),
        columnWidths = listOf("12%", "10%", "10%", "13%", "24%", "14%", "6%", "11%"),
        landscape = true,
    )
}

/** Rekap performa per salesman \u2014 jumlah SO, nilai OPEN vs terkirim, konversi. */
suspend fun salesOrderPerSalesmanReportData(
    headDao: JualOrderHeadDao,
    detailDao: JualOrderDetailDao,
    dari: String,
    sampai: String,
): ListReportData {
    // Only the headers are used here, although loadOrders still loads and groups the details.
    val heads = loadOrders(headDao, detailDao, dari, sampai).first

    // Holds mutable counters for one salesman name and is filled in place as the headers are
    // scanned.
    data class Bucket(
        var count: Int = 0,
        var open: Int = 0,
        var delivered: Int = 0,
        var nilaiOpen: Double = 0.0,
        var nilaiDelivered: Double = 0.0,
    )
    // A linked map keeps the order in which names first appear, and the stable sort below keeps
    // that order for ties.
    val grouped = linkedMapOf<String, Bucket>()
    for (h in heads) {
        /**
         * Names are matched exactly, so differences in spelling, case or spacing create separate
         * rows.
         */
        val nama = h.salesman?.ifBlank { null } ?: NO_SALESMAN
        val bucket = grouped.getOrPut(nama) { Bucket() }
        bucket.count++
        if (h.status == "OPEN") {
            bucket.open++
            bucket.nilaiOpen += h.total
        } else {
            bucket.delivered++
            bucket.nilaiDelivered += h.total
        }
    }
    val entries = grouped.entries.map { (nama, bucket) ->
        val total = bucket.nilaiOpen + bucket.nilaiDelivered
        // Konversi = berapa persen SO salesman tsb udah TERKIRIM dari total SO-nya (bukan nilai)
        val konversi = if (bucket.count == 0) 0.0 else bucket.delivered * 100.0 / bucket.count
        Triple(nama, bucket, total) to konversi
    }.sortedByDescending { it.first.third }

    val rows = entries.map { (triple, konversi) ->
        val (nama, b, total) = triple
        listOf(
            nama,
            b.count.toString(),
            b.open.toString(),
            b.delivered.toString(),
            formatReportNumber(b.nilaiOpen),
            formatReportNumber(b.nilaiDelivered),
            formatReportNumber(total),
            "${konversi.toInt()}%",
        )
    }
    val totalCount = heads.size
    val totalDelivered = heads.count { it.status != "OPEN" }
    val totalNilai = heads.sumOf { it.total }
    // Integer division truncates in the same way as the rows: 2 × 100 / 3 = 66.
    val konversiTotal = if (totalCount == 0) 0 else (totalDelivered * 100 / totalCount)

    // The eight footer cells line up with the eight headers, and the totals are taken from all
    // headers rather than from the summed buckets.
    return ListReportData(
        title = "REKAP SALES ORDER PER SALESMAN",
        subtitle = "Periode order: $dari s/d $sampai",
        headers = listOf(
            "Salesman", "Jumlah SO", "OPEN", "TERKIRIM",
            "Nilai OPEN", "Nilai TERKIRIM", "Total Nilai", "Konversi",
        ),
        rows = rows,
        footers = listOf(
            "TOTAL",
            totalCount.toString(),
            heads.count { it.status == "OPEN" }.toString(),
            totalDelivered.toString(),
            formatReportNumber(heads.filter { it.status == "OPEN" }.sumOf { it.total }),
            formatReportNumber(heads.filter { it.status != "OPEN" }.sumOf { it.total }),
            formatReportNumber(totalNilai),
            "$konversiTotal%",
        ),
        infoBlocks = listOf(
            "Konversi = persentase SO yang sudah difakturkan terhadap seluruh SO salesman tsb.",
            "Salesman masih berupa isian bebas di dokumen SO (belum ada master Salesman) \u2014 " +
                "pastikan penulisan nama konsisten agar rekap rapi.",
        ),
        columnWidths = listOf("22%", "9%", "8%", "10%", "14%", "15%", "14%", "8%"),
        landscape = true,
    )
}
