package snr.keikopos.feature.laporan.custom

import snr.keikopos.db.RepositoryHelper
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.BeliDetailEntity
import snr.keikopos.db.entities.BeliHeadEntity
import snr.keikopos.db.entities.JualDetailEntity
import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.db.entities.JualOrderHeadEntity
import snr.keikopos.db.entities.KasKeluarEntity
import snr.keikopos.db.entities.KasMasukEntity
import snr.keikopos.db.entities.StockEntity
import snr.keikopos.models.PecahStockHeadModel
import snr.keikopos.models.ReturBeliHeadModel
import snr.keikopos.models.ReturJualHeadModel
import snr.keikopos.models.StockOpnameModel
import snr.keikopos.models.TransferStockHeadModel
import snr.keikopos.models.v_BarangModel

// ── Master Customer ───────────────────────────────────────────
private suspend fun masterCustomer(dataset: DatasetDef): List<Map<String, String>> =
    RepositoryHelper.customerRepository.getCustomerList().filter { it.isDeleted == 0 }.sortedBy { it.kode }.map { c ->
        rakit(dataset, mapOf(
            "kode" to teks(c.kode),
            "nama" to teks(c.nama),
            "alamat" to teks(c.alamat),
            "region" to teks(c.region),
            "telepon" to teks(c.telepon),
            "email" to teks(c.email),
            "npwp" to teks(c.npwp),
            "tipeHarga" to teks(c.tipeHarga),
            "saldoAwal" to angka(c.saldoAwal),
            "saldo" to angka(c.saldo),
            "kurangBayar" to angka(c.kurangBayar),
            "bayar" to angka(c.bayar),
            "limitPiutang" to angka(c.limitPiutang),
            "point" to angka(c.point),
            "nonPoint" to bendera(c.nonPoint),
        ))
    }

// ── Master User ───────────────────────────────────────────────
private suspend fun masterUser(dataset: DatasetDef): List<Map<String, String>> =
    RepositoryHelper.userRepository.getActiveUsers().filter { it.isDeleted == 0 }.sortedBy { it.userId }.map { u ->
        rakit(dataset, mapOf("userId" to teks(u.userId), "userName" to teks(u.userName), "level" to teks(u.level)))
    }

// ── Selector pengurutan baris dataset ─────────────────────────
// Tanggal/kode yang null diurutkan sebagai string kosong.

private fun penjualanBarisTanggal(it: JualDetailEntity) = it.tanggal ?: ""

/**
 * Null tanggal becomes an empty string, and in ascending order "" comes before every non-empty
 * date string. So penjualan rows with no date sort first, not last.
 */
private fun penjualanBarisNoTrx(it: JualDetailEntity) = it.noTrx

/**
 * idx is meant as the last key after tanggal and noTrx. It keeps detail lines of one nota in a
 * fixed order when the first two keys tie.
 */
private fun penjualanBarisIdx(it: JualDetailEntity) = it.idx

private fun pembelianBarisTanggal(it: BeliDetailEntity) = it.tanggal ?: ""

private fun pembelianBarisNoTrx(it: BeliDetailEntity) = it.noTrx

private fun pembelianBarisIdx(it: BeliDetailEntity) = it.idx

/**
 * stokBarangKode returns kode as is, with no null fallback. Only lokasi gets the "" default.
 */
private fun stokBarangKode(it: v_BarangModel) = it.kode

private fun stokBarangLokasi(it: v_BarangModel) = it.lokasi ?: ""

private fun piutangCustomerTanggal(it: JualHeadEntity) = it.tanggal ?: ""

private fun piutangCustomerNoTrx(it: JualHeadEntity) = it.noTrx

private fun hutangSupplierTanggal(it: BeliHeadEntity) = it.tanggal ?: ""

private fun hutangSupplierNoTrx(it: BeliHeadEntity) = it.noTrx

/**
 * On StockEntity both kode and lokasi can be null, so both default to "". Rows missing both keys
 * tie and stay in their fetched order under a stable sort such as sortedBy/sortedWith.
 */
private fun mutasiStokKode(it: StockEntity) = it.kode ?: ""

private fun mutasiStokLokasi(it: StockEntity) = it.lokasi ?: ""

private fun kasMasukBarisTanggal(it: KasMasukEntity) = it.tanggal ?: ""

private fun kasMasukBarisNoTrx(it: KasMasukEntity) = it.noTrx

private fun kasKeluarBarisTanggal(it: KasKeluarEntity) = it.tanggal ?: ""

private fun kasKeluarBarisNoTrx(it: KasKeluarEntity) = it.noTrx

private fun returJualBarisTanggal(it: ReturJualHeadModel) = it.tanggal ?: ""

private fun returJualBarisNoTrx(it: ReturJualHeadModel) = it.noTrx

private fun returBeliBarisTanggal(it: ReturBeliHeadModel) = it.tanggal ?: ""

private fun returBeliBarisNoTrx(it: ReturBeliHeadModel) = it.noTrx

private fun transferStokBarisTanggal(it: TransferStockHeadModel) = it.tanggal ?: ""

private fun transferStokBarisNoTrx(it: TransferStockHeadModel) = it.noTrx

private fun stockOpnameBarisTanggal(it: StockOpnameModel) = it.tanggal ?: ""

private fun stockOpnameBarisNoTrx(it: StockOpnameModel) = it.noTrx

/**
 * kodeBarang defaults to "" so opname lines with no item code still sort. They come before coded
 * lines that share the same tanggal and noTrx.
 */
private fun stockOpnameBarisKodeBarang(it: StockOpnameModel) = it.kodeBarang ?: ""

/**
 * Unit rows sort by item code and then lokasi. id breaks ties between several units of one item at
 * one location.
 */
private fun unitBarangKodeBarang(it: BarangUnitEntity) = it.kodeBarang

private fun unitBarangLokasi(it: BarangUnitEntity) = it.lokasi ?: ""

private fun unitBarangId(it: BarangUnitEntity) = it.id

private fun penjualanNotaTanggal(it: JualHeadEntity) = it.tanggal ?: ""

private fun penjualanNotaNoTrx(it: JualHeadEntity) = it.noTrx

private fun pembelianNotaTanggal(it: BeliHeadEntity) = it.tanggal ?: ""

private fun pembelianNotaNoTrx(it: BeliHeadEntity) = it.noTrx

/**
 * Sales orders are keyed by noOrder, not noTrx. A new order selector should use the same field.
 */
private fun salesOrderBarisTanggal(it: JualOrderHeadEntity) = it.tanggal ?: ""

private fun salesOrderBarisNoOrder(it: JualOrderHeadEntity) = it.noOrder

/**
 * Each selector pairs a tanggal key, null mapped to "", with a noTrx key. The pair gives a
 * date-then-transaction order, and dates in one text format keep that order correct.
 */
private fun pecahStokBarisTanggal(it: PecahStockHeadModel) = it.tanggal ?: ""

private fun pecahStokBarisNoTrx(it: PecahStockHeadModel) = it.noTrx
