package snr.keikopos.feature.laporan.penjualan

import kotlinx.coroutines.runBlocking
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.laporan.generator.ReportGroup
import snr.keikopos.feature.laporan.generator.ReportPaper

// --- Laporan Penjualan Item & Kategori (Sales Sumaries) ---
// Meringkas penjualan per Kategori → per Item (kode):
//   KATEGORI → item (qty, sub total, disc, HPP, margin R/L, margin %).
// Margin (Rugi/Laba) = Sub Total − Disc − HPP.
//
// Pure logic (agregasi & susun) dipisah dari akses data;
// generator membaca dari sumber data laporan.

const val SALES_SUMARIES_ITEM_TITLE = "LAPORAN SALES SUMARIES (ITEM & KATEGORI)"

/**
 * Nine headers. Every detail row and the subtotal row must also have nine cells, and
 * SUMARIES_DETAIL_WIDTHS nine widths.
 */
private val SUMARIES_HEADERS = listOf(
    "Kode", "Nama Barang", "Sat", "Qty", "Sub Total", "Disc", "HPP", "Margin (R/L)", "%",
)
/**
 * Each width list must have one entry per column of its table.
 */
private val SUMARIES_DETAIL_WIDTHS = listOf("10%", "24%", "5%", "7%", "13%", "10%", "12%", "13%", "6%")
private val SUMARIES_RINGKASAN_WIDTHS = listOf("14%", "10%", "10%", "8%", "13%", "10%", "10%", "11%", "7%", "7%")

/**
 * Agregasi detail penjualan → grup kategori → item per kode.
 * Urutan: kategori tampil terpisah, item di dalam kategori di-sort dari Sub Total terbesar.
 * Kategori diurutkan berdasarkan nama kategori (`"~"` menempatkan "(TANPA JENIS)").
 */
fun agregasiSumariesItem(baris: List<BarisSumariesItem>): List<GrupSumaries> {
    // Grouping uses the code and name pair, so one code mapped to two names would appear as two
    // groups.
    val perKategori = baris.groupBy { it.jenisKode to it.jenisNama }
    // Categories are sorted by name. A blank name, or one starting with "(", sorts as "~", which
    // places it after names made of ASCII letters and digits. Ties are broken by jenisKode.
    return perKategori.map { (jenis, rows) ->
        val perItem = rows.groupBy { it.kode }
        // Nama and satuan come from the first line of each kode. Items with equal subTotal are
        // ordered by nama.
        val items = perItem.map { (kode, b) ->
            ItemSumaries(
                kode = kode,
                nama = b.first().nama,
                satuan = b.first().satuan,
                qty = b.sumOf { it.qty },
                subTotal = b.sumOf { it.subTotalBruto },
                disc = b.sumOf { it.disc },
                hpp = b.sumOf { it.hpp },
            )
        }.sortedWith(compareByDescending<ItemSumaries> { it.subTotal }.thenBy { it.nama })
        GrupSumaries(jenis.first, jenis.second, items)
    }.sortedWith(
        compareBy({ g -> if (g.jenisNama.isBlank() || g.jenisNama.startsWith("(")) "~" else g.jenisNama }, { it.jenisKode }),
    )
}

/**
 * Rakit [ListReportData] dari agregasi sales sumaries — satu tabel per kategori
 * (item di dalamnya) + blok RINGKASAN di bawahnya.
 */
fun susunSumariesItem(
    grup: List<GrupSumaries>,
    dari: String,
    sampai: String,
    fmt: (Double) -> String,
    discAkhir: Double = 0.0,
    jumlahNota: Int = 0,
): ListReportData {
    val groups = grup.map { g ->
        val rows = g.items.map {
            listOf(
                it.kode, it.nama, it.satuan,
                fmt(it.qty), fmt(it.subTotal), fmt(it.disc), fmt(it.hpp),
                fmt(it.margin), fmt(it.marginPersen),
            )
        }
        // "SUBTOTAL n item" sits in the third cell (Sat), so the numbers line up with the nine
        // detail columns.
        val subRow = mutableListOf(
            "", "", "SUBTOTAL ${g.items.size} item",
            fmt(g.qty), fmt(g.subTotal), fmt(g.disc), fmt(g.hpp),
            fmt(g.margin), fmt(g.marginPersen),
        )
        // The category head shows the name, plus the code in brackets when there is one. For
        // example, "(TANPA JENIS)" has no code.
        ReportGroup(
            headData = listOf(
                g.jenisNama + if (g.jenisKode.isNotBlank()) " (${g.jenisKode})" else "",
            ),
            detailHeaders = SUMARIES_HEADERS,
            detailRows = rows,
            subtotalRow = subRow,
            detailColumnWidths = SUMARIES_DETAIL_WIDTHS,
        )
    }.toMutableList()

    val totalQty = grup.sumOf { it.qty }
    val totalSub = grup.sumOf { it.subTotal }
    val totalDisc = grup.sumOf { it.disc }
    val totalHpp = grup.sumOf { it.hpp }
    // The margin is taken from the summed totals, the same formula as Margin (R/L) per item.
    val totalMargin = totalSub - totalDisc - totalHpp
    // Margin % is taken from the summed totals, not averaged over groups. For example, sub 1000,
    // disc 100, HPP 600 gives margin 300, which is 30%. A sub total of zero or below gives 0 to
    // avoid dividing by it.
    val totalMarginPersen = if (totalSub > 0) (totalMargin / totalSub) * 100 else 0.0

    val ringkasanHeaders = mutableListOf(
        "Jumlah Kategori", "Jumlah Item", "Jumlah Nota", "Qty", "Sub Total", "Disc", "HPP", "Margin (R/L)", "Margin %",
    )
    // Jumlah Item adds the items of each category, so a kode listed in two categories is counted
    // twice.
    val ringkasanValues = mutableListOf(
        grup.size.toString(),
        grup.sumOf { it.items.size }.toString(),
        jumlahNota.toString(),
        fmt(totalQty), fmt(totalSub), fmt(totalDisc), fmt(totalHpp),
        fmt(totalMargin), fmt(totalMarginPersen),
    )
    // The extra column is added only for a non-zero discAkhir, so the summary has nine or ten
    // columns. SUMARIES_RINGKASAN_WIDTHS lists ten widths, cut to the columns actually shown.
    if (discAkhir != 0.0) {
        ringkasanHeaders.add("Disc Akhir Nota")
        ringkasanValues.add(fmt(discAkhir))
    }
    // RINGKASAN is always the last group. It has no detail rows, only the value row.
    groups.add(
        ReportGroup(
            headData = listOf("RINGKASAN"),
            detailHeaders = ringkasanHeaders,
            subtotalRow = ringkasanValues,
            detailColumnWidths = SUMARIES_RINGKASAN_WIDTHS.take(ringkasanHeaders.size),
        ),
    )

    return ListReportData(
        title = SALES_SUMARIES_ITEM_TITLE,
        subtitle = "Periode: $dari s/d $sampai — Margin (R/L) = Sub Total − Disc − HPP",
        groups = groups,
        paper = ReportPaper.A4_PORTRAIT,
    )
}

/**
 * Generator mandiri Laporan Sales Sumaries (item & kategori) — baca dari sumber data laporan.
 */
fun generateSalesSumariesItem(
    dari: String,
    sampai: String,
    selectedJenis: String,
    selectedLokasi: String,
    selectedCustomer: String,
    selectedBarang: String,
    selectedUserId: String,
    fmt: (Double) -> String,
): ListReportData {
    val sumber = RepositoryHelper.sumberDataLaporan
    // These calls block the calling thread until the data source returns.
    val heads = runBlocking { sumber.jualHeads(dari, sampai) }
    val details = runBlocking { sumber.jualDetailsRentang(dari, sampai) }
    // A jenis with a null nama is shown by its kode.
    val namaJenis = runBlocking {
        RepositoryHelper.jenisRepository.getJenisList()
    }.associate { it.kode to (it.nama ?: it.kode) }

    // Header filters apply only when a customer or user is chosen; an empty selection keeps every
    // head. A null userId is compared as "", so it never matches a non-empty selection.
    val fHeads = heads.filter { h ->
        (selectedCustomer.isEmpty() || h.customer == selectedCustomer) &&
            (selectedUserId.isEmpty() || (h.userId ?: "") == selectedUserId)
    }
    val validNotas = fHeads.map { it.noTrx }.toSet()
    // Details are checked against validNotas only when a head filter is active. Without this flag,
    // an unfiltered run would still depend on every detail having a matching head.
    val filterHead = selectedCustomer.isNotEmpty() || selectedUserId.isNotEmpty()

    // Each detail filter is off while its selection is empty. A null jenis is compared as "". A
    // null kodeBarang or lokasi never matches a non-empty selection.
    val baris = details.filter { d ->
        !((selectedBarang.isNotEmpty() && d.kodeBarang != selectedBarang) ||
            (selectedLokasi.isNotEmpty() && d.lokasi != selectedLokasi) ||
            (selectedJenis.isNotEmpty() && (d.jenis ?: "") != selectedJenis) ||
            (filterHead && d.noTrx !in validNotas))
    }.map { d ->
        val jk = d.jenis ?: ""
        // Satuan prefers satuan2. subTotal is already net of subDiscount, while disc keeps that
        // discount separately.
        BarisSumariesItem(
            jenisKode = jk,
            jenisNama = if (jk.isBlank()) "(TANPA JENIS)" else (namaJenis[jk] ?: jk),
            kode = d.kodeBarang ?: "",
            nama = d.namaBarang ?: "",
            satuan = d.satuan2 ?: d.satuan ?: "",
            lokasi = d.lokasi ?: "",
            subTotal = (d.subTotal ?: 0.0) - (d.subDiscount ?: 0.0),
            disc = d.subDiscount ?: 0.0,
            hpp = d.subHpp ?: 0.0,
            qty = d.qty ?: 0.0,
        )
    }

    val grup = agregasiSumariesItem(baris)
    // Disc Akhir and Jumlah Nota come from the filtered heads, not from the detail filters.
    // Selecting a barang, lokasi or jenis therefore leaves both counting every note that passed
    // the head filter.
    val discAkhir = fHeads.sumOf { it.discAkhir ?: 0.0 }
    // Jumlah Nota is the number of heads that passed the head filter.
    return susunSumariesItem(grup, dari, sampai, fmt, discAkhir, fHeads.size)
}
