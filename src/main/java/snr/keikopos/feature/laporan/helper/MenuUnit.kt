/*
 * Defines the unit and production menu entries, each of whose muat passes the filter values to a
 * generator function. Some entries widen their period through batasDari and batasSampai, while
 * Penjualan Unit and HPP Produk Jadi pass the dates unchanged. Entries without a FilterConfig show
 * no filter fields. Aging Unit reads minAge with toIntOrNull, so a blank or non-numeric value
 * means 0. The production entries limit status to a dropdown whose first choice is blank, and pass
 * the shared labels to their builders.
 */
package snr.keikopos.feature.laporan.helper

import snr.keikopos.db.batasDari
import snr.keikopos.db.batasSampai
import snr.keikopos.feature.laporan.FilterConfig
import snr.keikopos.feature.laporan.MenuLaporan
import snr.keikopos.feature.laporan.generator.formatReportNumber
import snr.keikopos.feature.laporan.produksi.buildLaporanRekananLengkap
import snr.keikopos.feature.laporan.produksi.buildLaporanSpk
import snr.keikopos.feature.laporan.produksi.buildLaporanUtangRekanan
import snr.keikopos.feature.laporan.produksi.generateSelisihSerahTerima
import snr.keikopos.feature.produksi.ProductionLabels

/**
 * One shared instance: its spk text is fixed into the SPK entry title when the list is built, and
 * the same labels go to the production builders.
 */
private val labelProduksi = ProductionLabels()
/**
 * The base period config; entries copy it to add fields, leaving this instance unchanged.
 */
private val periode = FilterConfig(showPeriode = true)

// The reports compare dates as text, so a date-only "sampai" is widened to the end of that day.

/** Entri menu laporan unit (grup "Unit") dan produksi (grup "Produksi"). */
val menuUnit: List<MenuLaporan> = listOf(
    MenuLaporan("Unit", "Stok Unit per Kode Produksi", FilterConfig(showBarang = true, showStatus = true),
        muat = { f -> generateStokUnitPerKodeProduksi(f.barang, f.status) }),
    MenuLaporan("Unit", "Mutasi Stok per Unit", periode.copy(showBarang = true, showUnit = true),
        muat = { f -> generateMutasiStockPerUnit(batasDari(f.dari), batasSampai(f.sampai), f.barang, f.unit) }),
    MenuLaporan("Unit", "Kartu Stok per Unit", periode.copy(showBarang = true, showUnit = true),
        muat = { f -> generateKartuStockPerUnit(f.barang, batasDari(f.dari), batasSampai(f.sampai), f.unit) }),
    MenuLaporan("Unit", "Penjualan Unit", periode, muat = { f -> generatePenjualanUnit(f.dari, f.sampai) }),
    MenuLaporan("Unit", "Stok per Varian", muat = { generateStokPerVarian() }),
    MenuLaporan("Unit", "Unit WIP", muat = { generateUnitWip() }),
    MenuLaporan("Unit", "HPP Produk Jadi", periode, muat = { f -> generateHppProdukJadi(f.dari, f.sampai) }),
    MenuLaporan("Unit", "Pembelian Unit", periode.copy(showBarang = true, showUnit = true),
        muat = { f -> generatePembelianUnit(batasDari(f.dari), batasSampai(f.sampai), f.barang, f.unit) }),
    MenuLaporan("Unit", "Aging Unit", FilterConfig(showStatus = true, showBarang = true, showMinAge = true),
        muat = { f -> generateAgingUnit(f.status, f.barang, f.minAge.toIntOrNull() ?: 0) }),
    MenuLaporan("Unit", "Stok Unit per Lokasi", FilterConfig(showLokasi = true, showBarang = true),
        muat = { f -> generateStokUnitPerLokasi(f.lokasi, f.barang) }),
    MenuLaporan("Unit", "Kartu Riwayat Unit", FilterConfig(showBarcode = true), muat = { f -> generateKartuRiwayatUnit(f.barcode) }),
    MenuLaporan("Produksi", "Laporan ${labelProduksi.spk}", periode.copy(showStatus = true, showBarang = true, showLokasi = true, showTipeProduksi = true),
        opsi = mapOf("status" to listOf("", "OPEN", "IN_PROGRESS", "COMPLETED", "CANCELLED")),
        muat = { f -> buildLaporanSpk(f.status, f.barang, f.lokasi, f.tipeProduksi, batasDari(f.dari), batasSampai(f.sampai), labelProduksi) }),
    MenuLaporan("Produksi", "Utang Rekanan", periode.copy(showStatus = true), opsi = mapOf("status" to listOf("", "LUNAS", "BELUM LUNAS")),
        muat = { f -> buildLaporanUtangRekanan(batasDari(f.dari), batasSampai(f.sampai), f.status, labelProduksi) }),
    MenuLaporan("Produksi", "Rekanan Lengkap", periode.copy(showStatus = true),
        opsi = mapOf("status" to listOf("", "LUNAS", "SEBAGIAN", "BELUM BAYAR")),
        muat = { f -> buildLaporanRekananLengkap(batasDari(f.dari), batasSampai(f.sampai), f.status, labelProduksi) }),
    MenuLaporan("Produksi", "Selisih Serah Terima", periode,
        muat = { f -> generateSelisihSerahTerima(batasDari(f.dari), batasSampai(f.sampai), ::formatReportNumber) }),
)
