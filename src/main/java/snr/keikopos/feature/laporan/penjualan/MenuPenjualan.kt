/*
 * Declares the sales report entries for the report menu. Each MenuLaporan names its group and
 * title and the filter fields to show. It also supplies either a muat loader or separate html,
 * xlsx, pdf and csv builders, all reading the current IsianFilter. Suspend repository and DAO
 * calls are bridged with runBlocking, so they block the calling thread until they finish.
 */
package snr.keikopos.feature.laporan.penjualan

import kotlinx.coroutines.runBlocking
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.feature.laporan.FilterConfig
import snr.keikopos.feature.laporan.IsianFilter
import snr.keikopos.feature.laporan.MenuLaporan
import snr.keikopos.feature.laporan.generator.formatReportNumber
import snr.keikopos.feature.laporan.kartu.generateKartuPiutang
import snr.keikopos.feature.laporan.kartu.generateKartuPoint

/**
 * The base filter shows only the period; entries copy it and switch on the extra fields they read.
 */
private val periode = FilterConfig(showPeriode = true)
/**
 * The shared number formatter passed to the generate functions.
 */
private val fmt: (Double) -> String = ::formatReportNumber

/**
 * Reads the sales heads for the filter period while blocking. The per-customer entry also uses
 * them to fetch details per note number.
 */
private fun heads(f: IsianFilter) = runBlocking { RepositoryHelper.sumberDataLaporan.jualHeads(f.dari, f.sampai) }
/**
 * This is a getter, so DatabaseHelper.database is read again on each use.
 */
private val db get() = DatabaseHelper.database
/**
 * A blank sort falls back to BARANG. Any other text must match a SalesGroupBy name exactly, or
 * valueOf throws IllegalArgumentException; the entry's opsi offers exactly those names.
 */
private fun kelompok(f: IsianFilter) = muatSalesGroupReportData(f.dari, f.sampai, SalesGroupBy.valueOf(f.sort.ifBlank { "BARANG" }))
/**
 * The same rule applies to status against SalesSummaryLevel, with SUMMARY when blank. Each format
 * builder calls this itself, so every export loads the data anew.
 */
private fun ringkasan(f: IsianFilter) = muatSalesSummaryData(f.dari, f.sampai, SalesSummaryLevel.valueOf(f.status.ifBlank { "SUMMARY" }))

/** Entri menu laporan penjualan (grup "Penjualan") dan kartu customer (grup "Kartu"). */
val menuPenjualan: List<MenuLaporan> = listOf(
    MenuLaporan("Penjualan", "Penjualan Bulanan", periode, muat = { f -> generatePenjualanBulananReport(f.dari, f.sampai, fmt) }),
    MenuLaporan("Penjualan", "Penjualan per Customer", periode.copy(showCustomer = true, showLokasi = true, showBarang = true),
        muat = { f ->
            val h = heads(f)
            val detail = runBlocking { RepositoryHelper.sumberDataLaporan.jualDetailsPerNota(h.map { it.noTrx }) }
            generatePenjualanPerCustomer(f.dari, f.sampai, f.customer, f.lokasi, f.barang, h, detail, fmt)
        }),
    MenuLaporan("Penjualan", "Penjualan per Item", periode.copy(showBarang = true, showLokasi = true, showCustomer = true),
        muat = { f -> generatePenjualanPerItem(f.dari, f.sampai, f.barang, f.lokasi, f.customer, fmt) }),
    MenuLaporan("Penjualan", "Penjualan per Supplier", periode.copy(showSupplier = true, showLokasi = true, showBarang = true),
        muat = { f -> generatePenjualanPerSupplier(f.dari, f.sampai, f.supplier, f.lokasi, f.barang, fmt) }),
    MenuLaporan("Penjualan", "Penjualan per User", periode.copy(showUserId = true),
        muat = { f -> generatePenjualanPerUserGrouped(f.dari, f.sampai, f.userId, heads(f), fmt) }),
    MenuLaporan("Penjualan", "Sales Sumaries Item",
        periode.copy(showJenis = true, showLokasi = true, showCustomer = true, showBarang = true, showUserId = true),
        muat = { f -> generateSalesSumariesItem(f.dari, f.sampai, f.jenis, f.lokasi, f.customer, f.barang, f.userId, fmt) }),
    MenuLaporan("Penjualan", "Sales Order", periode,
        muat = { f -> runBlocking { salesOrderListReportData(db.jualOrderHeadDao(), db.jualOrderDetailDao(), f.dari, f.sampai) } }),
    MenuLaporan("Penjualan", "Sales Order masih OPEN", periode,
        muat = { f -> runBlocking { salesOrderOpenReportData(db.jualOrderHeadDao(), db.jualOrderDetailDao(), f.dari, f.sampai) } }),
    MenuLaporan("Penjualan", "Sales Order per Salesman", periode,
        muat = { f -> runBlocking { salesOrderPerSalesmanReportData(db.jualOrderHeadDao(), db.jualOrderDetailDao(), f.dari, f.sampai) } }),
    MenuLaporan("Penjualan", "Ringkasan Penjualan", periode.copy(showStatus = true),
        opsi = mapOf("status" to SalesSummaryLevel.entries.map { it.name }),
        html = { f -> buildSalesSummaryHtml(ringkasan(f)) },
        xlsx = { f, path -> SalesSummaryGenerator().generateXlsx(ringkasan(f), path) },
        pdf = { f, path -> SalesSummaryGenerator().generatePdf(ringkasan(f), path) },
        csv = { f, path -> SalesSummaryGenerator().generateCsv(ringkasan(f), path) }),
    MenuLaporan("Penjualan", "Penjualan per Kelompok", periode.copy(showSort = true),
        opsi = mapOf("sort" to SalesGroupBy.entries.map { it.name }),
        html = { f -> SalesGroupedReportGenerator().buildSalesGroupedHtml(kelompok(f)) },
        xlsx = { f, path -> SalesGroupedReportGenerator().generateXlsx(kelompok(f), path) },
        pdf = { f, path -> SalesGroupedReportGenerator().generatePdf(kelompok(f), path) },
        csv = { f, path -> SalesGroupedReportGenerator().generateCsv(kelompok(f), path) }),
    MenuLaporan("Kartu", "Kartu Piutang", periode.copy(showCustomer = true),
        muat = { f -> generateKartuPiutang(f.customer, f.dari, f.sampai, fmt) }),
    MenuLaporan("Kartu", "Kartu Point", periode.copy(showCustomer = true),
        muat = { f -> generateKartuPoint(f.customer, f.dari, f.sampai, fmt) }),
)
