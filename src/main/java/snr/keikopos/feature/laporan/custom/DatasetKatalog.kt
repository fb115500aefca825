/*
 * Builds report datasets: each one is declared as a column catalogue, and its rows can be loaded
 * as ordered maps from column key to display text. muatBaris finds the DatasetDef with
 * datasetKatalog, widens or completes the period bounds, and hands off to one loader per dataset
 * id. Each loader reads from a RepositoryHelper source, drops deleted or out-of-range records,
 * sorts, and passes a loose map of values to rakit. rakit reorders that map to the dataset's
 * columns and fills any key it lacks with an empty string. Detail loaders copy header values onto
 * every line, so nota-level amounts repeat per row. No state is kept between calls.
 */
package snr.keikopos.feature.laporan.custom

import kotlin.comparisons.compareBy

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
import snr.keikopos.shared.penjualan.lunasDariSisa

// ============================================================================
//  DEFINISI DATASET  →  tambah entri baru mengikuti pola yang sama.
// ============================================================================

/** Batas periode bawaan: ujung bawah dan ujung atas rentang tanggal. */
private const val BATAS_AWAL = "0000-01-01 00:00:00"
/**
 * Both bounds use the same "yyyy-MM-dd HH:mm:ss" layout that the loaders compare as plain strings,
 * so ordering by text matches ordering by time. When a caller passes null for a bound, muatBaris
 * uses these as the lowest and highest possible values, which covers the widest range.
 */
private const val BATAS_AKHIR = "9999-12-31 23:59:59"

// ─── 1. PenjualanBaris ───────────────────────────────────────────────────────
private val PENJUALAN_BARIS = DatasetDef(
    id = "PenjualanBaris",
    judul = "Penjualan (baris rincian)",
    keterangan = "Satu baris per item faktur jual pada periode; tanpa nota void. " +
        "Total/Sisa Nota berulang di tiap baris — jangan dijumlahkan.",
    kolom = listOf(
        KolomDef("tanggal", "Tanggal", KolomTipe.TANGGAL, true),
        KolomDef("noTrx", "No. Nota", KolomTipe.TEKS, false),
        KolomDef("idx", "Idx", KolomTipe.QTY, false),
        KolomDef("kodeBarang", "Kode Barang", KolomTipe.TEKS, false),
        KolomDef("namaBarang", "Nama Barang", KolomTipe.TEKS, false),
        KolomDef("satuan", "Satuan", KolomTipe.TEKS, false),
        KolomDef("lokasi", "Lokasi", KolomTipe.TEKS, false),
        KolomDef("qty", "Qty", KolomTipe.QTY, true),
        KolomDef("harga", "Harga", KolomTipe.UANG, true),
        KolomDef("subDiscount", "Disc", KolomTipe.UANG, true),
        KolomDef("subTotal", "SubTotal", KolomTipe.UANG, true),
        KolomDef("hpp", "HPP", KolomTipe.UANG, true),
        KolomDef("subHpp", "SubHPP", KolomTipe.UANG, true),
        // ── atribut baris rincian
        KolomDef("customer", "Kode Customer", KolomTipe.TEKS, false),
        KolomDef("namaCustomer", "Customer", KolomTipe.TEKS, false),
        KolomDef("salesman", "Sales", KolomTipe.TEKS, false),
        KolomDef("metodeBayar", "Metode Bayar", KolomTipe.TEKS, false),
        KolomDef("userId", "User", KolomTipe.TEKS, false),
        // Angka tingkat nota: berulang di tiap baris, jangan dijumlahkan.
        KolomDef("totalNota", "Total Nota", KolomTipe.UANG, false),
        KolomDef("sisaNota", "Sisa Nota", KolomTipe.UANG, false),
    ),
)

// ─── 2. PembelianBaris ───────────────────────────────────────────────────────
private val PEMBELIAN_BARIS = DatasetDef(
    id = "PembelianBaris",
    judul = "Pembelian (baris rincian)",
    keterangan = "Satu baris per item faktur beli pada periode. " +
        "SubTotal = BRUTO (diskon terpisah); Total/Sisa Nota berulang di tiap baris — jangan dijumlahkan.",
    kolom = listOf(
        KolomDef("tanggal", "Tanggal", KolomTipe.TANGGAL, true),
        KolomDef("noTrx", "No. Nota", KolomTipe.TEKS, false),
        KolomDef("idx", "Idx", KolomTipe.QTY, false),
        KolomDef("kodeBarang", "Kode Barang", KolomTipe.TEKS, false),
        KolomDef("namaBarang", "Nama Barang", KolomTipe.TEKS, false),
        KolomDef("satuan", "Satuan", KolomTipe.TEKS, false),
        KolomDef("lokasi", "Lokasi", KolomTipe.TEKS, false),
        KolomDef("qty", "Qty", KolomTipe.QTY, true),
        KolomDef("hpp", "HPP", KolomTipe.UANG, true),
        KolomDef("subDiscount", "Disc", KolomTipe.UANG, true),
        // SubTotal BRUTO (diskon terpisah).
        KolomDef("subTotal", "SubTotal", KolomTipe.UANG, true),
        KolomDef("biayaPerolehan", "Biaya Perolehan", KolomTipe.UANG, true),
        // ── atribut baris rincian (total/sisa nota berulang di tiap baris — jangan dijumlahkan)
        KolomDef("supplier", "Kode Supplier", KolomTipe.TEKS, false),
        KolomDef("namaSupplier", "Supplier", KolomTipe.TEKS, false),
        KolomDef("noDo", "No. DO", KolomTipe.TEKS, false),
        KolomDef("totalNota", "Total Nota", KolomTipe.UANG, false),
        KolomDef("sisaNota", "Sisa Nota", KolomTipe.UANG, false),
        KolomDef("userId", "User", KolomTipe.TEKS, false),
    ),
)

// ─── 3. StokBarang ───────────────────────────────────────────────────────────
private val STOK_BARANG = DatasetDef(
    id = "StokBarang",
    judul = "Stok Barang",
    keterangan = "Satu baris per kode × lokasi (view v_Barang), lengkap dengan harga & HPP. " +
        "Tanpa tanggal — bukan mutasi periode. Nilai stok = kolom turunan `stok * hpp`.",
    kolom = listOf(
        KolomDef("kode", "Kode", KolomTipe.TEKS, false),
        KolomDef("nama", "Nama Barang", KolomTipe.TEKS, false),
        KolomDef("jenis", "Jenis", KolomTipe.TEKS, false),
        KolomDef("satuan", "Satuan", KolomTipe.TEKS, false),
        KolomDef("lokasi", "Lokasi", KolomTipe.TEKS, false),
        KolomDef("stok", "Stok", KolomTipe.QTY, true),
        KolomDef("hpp", "HPP", KolomTipe.UANG, true),
        KolomDef("lastHpp", "Last HPP", KolomTipe.UANG, true),
        KolomDef("harga", "Harga", KolomTipe.UANG, true),
        KolomDef("disc", "Disc", KolomTipe.UANG, true),
        KolomDef("supplier", "Supplier", KolomTipe.TEKS, false),
        KolomDef("status", "Status", KolomTipe.TEKS, false),
        KolomDef("tipeProduk", "Tipe Produk", KolomTipe.TEKS, false),
    ),
)

// ─── 4. PiutangCustomer (nota aktif per customer) ────────────────────────────
private val PIUTANG_CUSTOMER = DatasetDef(
    id = "PiutangCustomer",
    judul = "Piutang Customer",
    keterangan = "Nota jual yang masih menyisakan sisa, per customer. Diurutkan tanggal nota.",
    kolom = listOf(
        KolomDef("tanggal", "Tanggal", KolomTipe.TANGGAL, true),
        KolomDef("noTrx", "No. Nota", KolomTipe.TEKS, false),
        KolomDef("customer", "Kode Customer", KolomTipe.TEKS, false),
        KolomDef("namaCustomer", "Customer", KolomTipe.TEKS, false),
        KolomDef("jTempo", "J. Tempo", KolomTipe.TANGGAL, true),
        KolomDef("total", "Total", KolomTipe.UANG, true),
        KolomDef("discount", "Disc", KolomTipe.UANG, true),
        KolomDef("discAkhir", "Disc Akhir", KolomTipe.UANG, true),
        KolomDef("charge", "Charge", KolomTipe.UANG, true),
        KolomDef("bayar", "Bayar", KolomTipe.UANG, true),
        KolomDef("sisa", "Sisa", KolomTipe.UANG, true),
        KolomDef("sisaFaktur", "Sisa Faktur", KolomTipe.UANG, true),
        KolomDef("lunas", "Lunas", KolomTipe.QTY, false),
        KolomDef("metodeBayar", "Metode Bayar", KolomTipe.TEKS, false),
        KolomDef("bank", "Bank", KolomTipe.TEKS, false),
        KolomDef("userId", "User", KolomTipe.TEKS, false),
    ),
)

// ─── 5. HutangSupplier (nota aktif per supplier) ─────────────────────────────
private val HUTANG_SUPPLIER = DatasetDef(
    id = "HutangSupplier",
    judul = "Hutang Supplier",
    keterangan = "Nota beli yang masih menyisakan sisa, per supplier. Diurutkan tanggal nota.",
    kolom = listOf(
        KolomDef("tanggal", "Tanggal", KolomTipe.TANGGAL, true),
        KolomDef("noTrx", "No. Nota", KolomTipe.TEKS, false),
        KolomDef("supplier", "Kode Supplier", KolomTipe.TEKS, false),
        KolomDef("namaSupplier", "Supplier", KolomTipe.TEKS, false),
        KolomDef("jTempo", "J. Tempo", KolomTipe.TANGGAL, true),
        KolomDef("totalNota", "Total Nota", KolomTipe.UANG, false),
        KolomDef("discount", "Disc", KolomTipe.UANG, true),
        KolomDef("discAkhir", "Disc Akhir", KolomTipe.UANG, true),
        KolomDef("bayar", "Bayar", KolomTipe.UANG, true),
        KolomDef("sisa", "Sisa", KolomTipe.UANG, true),
        KolomDef("sisaFaktur", "Sisa Faktur", KolomTipe.UANG, true),
        KolomDef("lunas", "Lunas", KolomTipe.QTY, false),
        KolomDef("noDo", "No. DO", KolomTipe.TEKS, false),
        KolomDef("metodeBayar", "Metode Bayar", KolomTipe.TEKS, false),
        KolomDef("userId", "User", KolomTipe.TEKS, false),
    ),
)

// ─── 6. MutasiStok (kumulatif) ───────────────────────────────────────────────
private val MUTASI_STOK = DatasetDef(
    id = "MutasiStok",
    judul = "Mutasi Stok (kumulatif)",
    keterangan = "Gerakan stok kumulatif per kode × lokasi sejak reset/hitung ulang terakhir, " +
        "bukan per periode. Kolom turunan `mutasiBersih` = masuk − keluar.",
    kolom = listOf(
        KolomDef("kode", "Kode", KolomTipe.TEKS, false),
        KolomDef("nama", "Nama Barang", KolomTipe.TEKS, false),
        KolomDef("jenis", "Jenis", KolomTipe.TEKS, false),
        KolomDef("satuan", "Satuan", KolomTipe.TEKS, false),
        KolomDef("lokasi", "Lokasi", KolomTipe.TEKS, false),
        KolomDef("hpp", "HPP", KolomTipe.UANG, true),
        KolomDef("awal", "Awal", KolomTipe.QTY, true),
        KolomDef("beli", "Pembelian", KolomTipe.QTY, true),
        KolomDef("jual", "Penjualan", KolomTipe.QTY, true),
        KolomDef("used", "Penggunaan", KolomTipe.QTY, true),
        KolomDef("returBeli", "Retur Beli", KolomTipe.QTY, true),
        KolomDef("returJual", "Retur Jual", KolomTipe.QTY, true),
        KolomDef("transferIn", "Transfer Masuk", KolomTipe.QTY, true),
        KolomDef("transferOut", "Transfer Keluar", KolomTipe.QTY, true),
        KolomDef("opname", "Opname", KolomTipe.QTY, true),
        KolomDef("pecahMasuk", "Pecah Masuk", KolomTipe.QTY, true),
        KolomDef("pecahKeluar", "Pecah Keluar", KolomTipe.QTY, true),
        KolomDef("produksi", "Produksi", KolomTipe.QTY, true),
        KolomDef("stok", "Stok", KolomTipe.QTY, true),
    ),
)

// ─── 7. KasMasukBaris ────────────────────────────────────────────────────────
private val KAS_MASUK = DatasetDef(
    id = "KasMasukBaris",
    judul = "Kas Masuk",
    keterangan = "Satu baris per nota kas masuk pada periode. " +
        "`jumlah` = uang masuk; kolom Kode Akun menyebut akun penerima.",
    kolom = listOf(
        KolomDef("tanggal", "Tanggal", KolomTipe.TANGGAL, true),
        KolomDef("noTrx", "No. Nota", KolomTipe.TEKS, false),
        KolomDef("kodeAkun", "Kode Akun", KolomTipe.TEKS, false),
        KolomDef("jumlah", "Jumlah", KolomTipe.UANG, true),
        KolomDef("keterangan", "Keterangan", KolomTipe.TEKS, false),
        KolomDef("lokasi", "Lokasi", KolomTipe.TEKS, false),
        KolomDef("userId", "User", KolomTipe.TEKS, false),
    ),
)

// ─── 8. KasKeluarBaris ───────────────────────────────────────────────────────
private val KAS_KELUAR = DatasetDef(
    id = "KasKeluarBaris",
    judul = "Kas Keluar",
    keterangan = "Satu baris per nota kas keluar pada periode. " +
        "`jumlah` = uang keluar; kolom Kode Akun menyebut akun yang didebet.",
    kolom = listOf(
        KolomDef("tanggal", "Tanggal", KolomTipe.TANGGAL, true),
        KolomDef("noTrx", "No. Nota", KolomTipe.TEKS, false),
        KolomDef("kodeAkun", "Kode Akun", KolomTipe.TEKS, false),
        KolomDef("jumlah", "Jumlah", KolomTipe.UANG, true),
        KolomDef("keterangan", "Keterangan", KolomTipe.TEKS, false),
        KolomDef("lokasi", "Lokasi", KolomTipe.TEKS, false),
        KolomDef("userId", "User", KolomTipe.TEKS, false),
    ),
)

// ─── 9. ReturJualBaris (retur penjualan per item) ────────────────────────────
private val RETUR_JUAL = DatasetDef(
    id = "ReturJualBaris",
    judul = "Retur Jual (baris rincian)",
    keterangan = "Satu baris per item retur jual pada periode. " +
        "Nominal Nota berulang di tiap baris — jangan dijumlahkan.",
    kolom = listOf(
        KolomDef("tanggal", "Tanggal", KolomTipe.TANGGAL, true),
        KolomDef("noTrx", "No. Nota", KolomTipe.TEKS, false),
        KolomDef("idx", "Idx", KolomTipe.QTY, false),
        KolomDef("kodeBarang", "Kode Barang", KolomTipe.TEKS, false),
        KolomDef("namaBarang", "Nama Barang", KolomTipe.TEKS, false),
        KolomDef("satuan", "Satuan", KolomTipe.TEKS, false),
        KolomDef("lokasi", "Lokasi", KolomTipe.TEKS, false),
        KolomDef("qty", "Qty", KolomTipe.QTY, true),
        KolomDef("harga", "Harga", KolomTipe.UANG, true),
        KolomDef("subHarga", "SubTotal", KolomTipe.UANG, true),
        KolomDef("customer", "Kode Customer", KolomTipe.TEKS, false),
        KolomDef("namaCustomer", "Customer", KolomTipe.TEKS, false),
        KolomDef("metodeBayar", "Metode Bayar", KolomTipe.TEKS, false),
        KolomDef("nominal", "Nominal Nota", KolomTipe.UANG, false),
        KolomDef("userId", "User", KolomTipe.TEKS, false),
    ),
)

// ─── 10. ReturBeliBaris (retur pembelian per item) ───────────────────────────
private val RETUR_BELI = DatasetDef(
    id = "ReturBeliBaris",
    judul = "Retur Beli (baris rincian)",
    keterangan = "Satu baris per item retur beli pada periode. " +
        "Nominal Nota berulang di tiap baris — jangan dijumlahkan.",
    kolom = listOf(
        KolomDef("tanggal", "Tanggal", KolomTipe.TANGGAL, true),
        KolomDef("noTrx", "No. Nota", KolomTipe.TEKS, false),
        KolomDef("idx", "Idx", KolomTipe.QTY, false),
        KolomDef("kodeBarang", "Kode Barang", KolomTipe.TEKS, false),
        KolomDef("namaBarang", "Nama Barang", KolomTipe.TEKS, false),
        KolomDef("satuan", "Satuan", KolomTipe.TEKS, false),
        KolomDef("lokasi", "Lokasi", KolomTipe.TEKS, false),
        KolomDef("qty", "Qty", KolomTipe.QTY, true),
        KolomDef("harga", "Harga", KolomTipe.UANG, true),
        KolomDef("subHarga", "SubTotal", KolomTipe.UANG, true),
        KolomDef("hpp", "HPP", KolomTipe.UANG, true),
        KolomDef("supplier", "Kode Supplier", KolomTipe.TEKS, false),
        KolomDef("namaSupplier", "Supplier", KolomTipe.TEKS, false),
        KolomDef("metodeBayar", "Metode Bayar", KolomTipe.TEKS, false),
        KolomDef("nominal", "Nominal Nota", KolomTipe.UANG, false),
        KolomDef("userId", "User", KolomTipe.TEKS, false),
    ),
)

// ─── 11. TransferStokBaris (mutasi antar lokasi per item) ────────────────────
//  Lokasi Asal/Tujuan diambil dari baris rincian.
private val TRANSFER_STOK = DatasetDef(
    id = "TransferStokBaris",
    judul = "Transfer Stok (baris rincian)",
    keterangan = "Satu baris per item transfer antar lokasi pada periode; " +
        "Lokasi Asal/Tujuan diambil dari baris rincian.",
    kolom = listOf(
        KolomDef("tanggal", "Tanggal", KolomTipe.TANGGAL, true),
        KolomDef("noTrx", "No. Nota", KolomTipe.TEKS, false),
        KolomDef("idx", "Idx", KolomTipe.QTY, false),
        KolomDef("kodeBarang", "Kode Barang", KolomTipe.TEKS, false),
        KolomDef("namaBarang", "Nama Barang", KolomTipe.TEKS, false),
        KolomDef("satuan", "Satuan", KolomTipe.TEKS, false),
        KolomDef("lokasiAsal", "Lokasi Asal", KolomTipe.TEKS, false),
        KolomDef("lokasiTujuan", "Lokasi Tujuan", KolomTipe.TEKS, false),
        KolomDef("qty", "Qty", KolomTipe.QTY, true),
        KolomDef("hpp", "HPP", KolomTipe.UANG, true),
        KolomDef("keterangan", "Keterangan", KolomTipe.TEKS, false),
        KolomDef("userId", "User", KolomTipe.TEKS, false),
    ),
)

// ─── 12. StockOpnameBaris (koreksi stok per item) ────────────────────────────
//  Stok sebelum, hitung fisik, dan selisihnya; subTotal = selisih × HPP.
private val STOCK_OPNAME = DatasetDef(
    id = "StockOpnameBaris",
    judul = "Stock Opname",
    keterangan = "Satu baris per item opname pada periode: stok sebelum, hitung fisik, " +
        "dan selisihnya. `subTotal` = selisih × HPP.",
    kolom = listOf(
        KolomDef("tanggal", "Tanggal", KolomTipe.TANGGAL, true),
        KolomDef("noTrx", "No. Nota", KolomTipe.TEKS, false),
        KolomDef("kodeBarang", "Kode Barang", KolomTipe.TEKS, false),
        KolomDef("namaBarang", "Nama Barang", KolomTipe.TEKS, false),
        KolomDef("lokasi", "Lokasi", KolomTipe.TEKS, false),
        KolomDef("sebelum", "Sebelum", KolomTipe.QTY, true),
        KolomDef("sekarang", "Fisik", KolomTipe.QTY, true),
        KolomDef("selisih", "Selisih", KolomTipe.QTY, true),
        KolomDef("hpp", "HPP", KolomTipe.UANG, true),
        KolomDef("subTotal", "Nilai Selisih", KolomTipe.UANG, true),
        KolomDef("keterangan", "Keterangan", KolomTipe.TEKS, false),
        KolomDef("userId", "User", KolomTipe.TEKS, false),
    ),
)

// ─── 13. UnitBarang (instance unit/roll, status, biaya perolehan) ────────────
//  Granularitas UNIT, bukan nota. Bukan mutasi periode → tanpa kolom tanggal.
private val UNIT_BARANG = DatasetDef(
    id = "UnitBarang",
    judul = "Unit / Roll (BarangUnit)",
    keterangan = "Satu baris per unit/roll: status, kode produksi, lokasi, harga & HPP. " +
        "Tanpa tanggal — bukan mutasi periode. Saring Status `WIP` untuk roll berjalan, " +
        "isi Nota Beli untuk melihat perolehan per pembelian, Status `TERJUAL` untuk unit terjual.",
    kolom = listOf(
        KolomDef("kodeBarang", "Kode Barang", KolomTipe.TEKS, false),
        KolomDef("nama", "Nama", KolomTipe.TEKS, false),
        KolomDef("barcode", "Barcode", KolomTipe.TEKS, false),
        KolomDef("lokasi", "Lokasi", KolomTipe.TEKS, false),
        KolomDef("status", "Status", KolomTipe.TEKS, false),
        KolomDef("kodeProduksi", "Kode Produksi", KolomTipe.TEKS, false),
        KolomDef("stok", "Stok", KolomTipe.QTY, true),
        KolomDef("hpp", "HPP", KolomTipe.UANG, true),
        KolomDef("harga", "Harga", KolomTipe.UANG, true),
        KolomDef("rekananWip", "Rekanan WIP", KolomTipe.TEKS, false),
        // Nota pembelian asal unit (perolehan per pembelian).
        KolomDef("noTrxBeli", "Nota Beli", KolomTipe.TEKS, false),
    ),
)

// ─── 14. PenjualanNota (per nota — angka nota aman di-SUM) ───────────────────
private val PENJUALAN_NOTA = DatasetDef(
    id = "PenjualanNota",
    judul = "Penjualan per Nota",
    keterangan = "Satu baris per nota faktur jual pada periode (tanpa void) — angka nota " +
        "boleh di-SUM karena tidak berulang. Sales diambil dari Sales Order asal (kolom No. SO).",
    kolom = listOf(
        KolomDef("tanggal", "Tanggal", KolomTipe.TANGGAL, true),
        KolomDef("noTrx", "No. Nota", KolomTipe.TEKS, false),
        KolomDef("customer", "Kode Customer", KolomTipe.TEKS, false),
        KolomDef("namaCustomer", "Customer", KolomTipe.TEKS, false),
        // Sales diambil dari Sales Order asal (kolom No. SO).
        KolomDef("salesman", "Sales", KolomTipe.TEKS, false),
        // Sales Order asal nota.
        KolomDef("noOrder", "No. SO", KolomTipe.TEKS, false),
        KolomDef("metodeBayar", "Metode Bayar", KolomTipe.TEKS, false),
        KolomDef("jTempo", "Jatuh Tempo", KolomTipe.TEKS, false),
        KolomDef("total", "Total", KolomTipe.UANG, true),
        KolomDef("discount", "Diskon", KolomTipe.UANG, true),
        KolomDef("discAkhir", "Disc Akhir", KolomTipe.UANG, true),
        KolomDef("charge", "Charge", KolomTipe.UANG, true),
        KolomDef("bayar", "Bayar", KolomTipe.UANG, true),
        KolomDef("sisa", "Sisa", KolomTipe.UANG, true),
        KolomDef("lunas", "Lunas", KolomTipe.TEKS, false),
        KolomDef("userId", "User", KolomTipe.TEKS, false),
    ),
)

// ─── 15. PembelianNota (per nota — angka nota aman di-SUM) ───────────────────
private val PEMBELIAN_NOTA = DatasetDef(
    id = "PembelianNota",
    judul = "Pembelian per Nota",
    keterangan = "Satu baris per nota faktur beli pada periode — angka nota " +
        "boleh di-SUM karena tidak berulang. `biayaPerolehan` = ongkir/biaya lain tingkat nota (PSAK 14).",
    kolom = listOf(
        KolomDef("tanggal", "Tanggal", KolomTipe.TANGGAL, true),
        KolomDef("noTrx", "No. Nota", KolomTipe.TEKS, false),
        KolomDef("supplier", "Kode Supplier", KolomTipe.TEKS, false),
        KolomDef("namaSupplier", "Supplier", KolomTipe.TEKS, false),
        KolomDef("noDo", "No. DO", KolomTipe.TEKS, false),
        KolomDef("metodeBayar", "Metode Bayar", KolomTipe.TEKS, false),
        KolomDef("jTempo", "Jatuh Tempo", KolomTipe.TEKS, false),
        KolomDef("total", "Total", KolomTipe.UANG, true),
        KolomDef("discount", "Diskon", KolomTipe.UANG, true),
        KolomDef("discAkhir", "Disc Akhir", KolomTipe.UANG, true),
        KolomDef("sisa", "Sisa", KolomTipe.UANG, true),
        KolomDef("lunas", "Lunas", KolomTipe.TEKS, false),
        // Biaya perolehan tingkat nota (ongkir/biaya lain), disajikan sebagai rincian (PSAK 14).
        KolomDef("biayaPerolehan", "Biaya Perolehan", KolomTipe.UANG, true),
        KolomDef("tipePpn", "Tipe PPN", KolomTipe.TEKS, false),
        KolomDef("userId", "User", KolomTipe.TEKS, false),
    ),
)

// ─── 16. SalesOrder (header SO + status) ─────────────────────────────────────
private val SALES_ORDER = DatasetDef(
    id = "SalesOrder",
    judul = "Sales Order",
    keterangan = "Satu baris per Sales Order pada periode, semua status. " +
        "Saring kolom Status dengan `OPEN` untuk pesanan belum difakturkan; kolom Faktur " +
        "terisi = SO sudah difakturkan.",
    kolom = listOf(
        KolomDef("tanggal", "Tanggal", KolomTipe.TANGGAL, true),
        KolomDef("noOrder", "No. SO", KolomTipe.TEKS, false),
        KolomDef("tglKirim", "Tgl Kirim", KolomTipe.TEKS, false),
        KolomDef("customer", "Kode Customer", KolomTipe.TEKS, false),
        KolomDef("namaCustomer", "Customer", KolomTipe.TEKS, false),
        KolomDef("salesman", "Sales", KolomTipe.TEKS, false),
        // OPEN = pesanan belum difakturkan.
        KolomDef("status", "Status", KolomTipe.TEKS, false),
        // Terisi untuk SO yang sudah difakturkan.
        KolomDef("noTrx", "Faktur", KolomTipe.TEKS, false),
        KolomDef("lokasi", "Lokasi", KolomTipe.TEKS, false),
        KolomDef("catatan", "Catatan", KolomTipe.TEKS, false),
        KolomDef("total", "Total", KolomTipe.UANG, true),
        KolomDef("discount", "Diskon", KolomTipe.UANG, true),
        KolomDef("discAkhir", "Disc Akhir", KolomTipe.UANG, true),
        KolomDef("userId", "User", KolomTipe.TEKS, false),
    ),
)

// ─── 17. PecahStokBaris (mutasi pecah stok: sumber → hasil) ──────────────────
private val PECAH_STOK = DatasetDef(
    id = "PecahStokBaris",
    judul = "Pecah Stock (baris rincian)",
    keterangan = "Satu baris per baris pecah stock pada periode: `jenis` = SUMBER " +
        "(stok yang dipecah) atau HASIL (barang hasil pecah). Nilai dialokasikan proporsional, bukan laba.",
    kolom = listOf(
        KolomDef("tanggal", "Tanggal", KolomTipe.TANGGAL, true),
        KolomDef("noTrx", "No. Nota", KolomTipe.TEKS, false),
        KolomDef("idx", "Idx", KolomTipe.QTY, false),
        // SUMBER = stok yang dipecah, HASIL = barang hasil pecah.
        KolomDef("jenis", "Jenis", KolomTipe.TEKS, false),
        KolomDef("kodeBarang", "Kode Barang", KolomTipe.TEKS, false),
        KolomDef("namaBarang", "Nama Barang", KolomTipe.TEKS, false),
        KolomDef("satuan", "Satuan", KolomTipe.TEKS, false),
        KolomDef("lokasi", "Lokasi", KolomTipe.TEKS, false),
        KolomDef("qty", "Qty", KolomTipe.QTY, true),
        KolomDef("hpp", "HPP", KolomTipe.UANG, true),
        // Nilai dialokasikan proporsional — BUKAN laba.
        KolomDef("subTotal", "SubTotal", KolomTipe.UANG, true),
        KolomDef("keterangan", "Keterangan", KolomTipe.TEKS, false),
        KolomDef("userId", "User", KolomTipe.TEKS, false),
    ),
)

// ─── 18. MasterBarang (katalog barang per kode — atribut, bukan stok) ────────
private val MASTER_BARANG = DatasetDef(
    id = "MasterBarang",
    judul = "Master Barang",
    keterangan = "Satu baris per KODE barang (tanpa lokasi, tanpa stok). Sumber atribut " +
        "barang: nama, jenis, satuan, supplier, harga, HPP. Join ke sini per `kode`.",
    kolom = listOf(
        KolomDef("kode", "Kode", KolomTipe.TEKS, false),
        KolomDef("nama", "Nama Barang", KolomTipe.TEKS, false),
        KolomDef("jenis", "Jenis", KolomTipe.TEKS, false),
        KolomDef("satuan", "Satuan", KolomTipe.TEKS, false),
        KolomDef("supplier", "Kode Supplier", KolomTipe.TEKS, false),
        KolomDef("harga", "Harga", KolomTipe.UANG, true),
        KolomDef("hpp", "HPP", KolomTipe.UANG, true),
        KolomDef("lastHpp", "Last HPP", KolomTipe.UANG, true),
        KolomDef("disc", "Disc", KolomTipe.UANG, true),
        KolomDef("bkp", "BKP", KolomTipe.TEKS, false),
        KolomDef("status", "Status", KolomTipe.TEKS, false),
        KolomDef("tipeProduk", "Tipe Produk", KolomTipe.TEKS, false),
    ),
    kunciUnik = setOf("kode"),
)

// ─── 19. MasterSupplier (kartu supplier terkini — kontak, NPWP, saldo hutang) ─
//  Saldo = saldo hutang terkini, bukan saldo periode.
private val MASTER_SUPPLIER = DatasetDef(
    id = "MasterSupplier",
    judul = "Master Supplier",
    keterangan = "Satu baris per supplier. Join ke sini per `kode` (mis. dari kolom " +
        "`supplier` pada Master Barang atau Pembelian). Saldo = saldo hutang terkini, bukan saldo periode.",
    kolom = listOf(
        KolomDef("kode", "Kode", KolomTipe.TEKS, false),
        KolomDef("nama", "Supplier", KolomTipe.TEKS, false),
        KolomDef("alamat", "Alamat", KolomTipe.TEKS, false),
        KolomDef("telepon", "Telepon", KolomTipe.TEKS, false),
        KolomDef("email", "Email", KolomTipe.TEKS, false),
        KolomDef("npwp", "NPWP", KolomTipe.TEKS, false),
        KolomDef("kontak", "Kontak", KolomTipe.TEKS, false),
        KolomDef("saldoAwal", "Saldo Awal", KolomTipe.UANG, true),
        KolomDef("saldo", "Saldo", KolomTipe.UANG, true),
        KolomDef("kurangBayar", "Kurang Bayar", KolomTipe.UANG, true),
        KolomDef("bayar", "Bayar", KolomTipe.UANG, true),
    ),
    kunciUnik = setOf("kode"),
)

// ─── 20. MasterCustomer (kartu customer terkini — kontak, NPWP, saldo, point) ─
//  Saldo & point = nilai terkini, bukan mutasi periode.
private val MASTER_CUSTOMER = DatasetDef(
    id = "MasterCustomer",
    judul = "Master Customer",
    keterangan = "Satu baris per pelanggan. Join ke sini per `kode` (mis. dari " +
        "`customer` pada Penjualan). Saldo & point = nilai terkini, bukan mutasi periode.",
    kolom = listOf(
        KolomDef("kode", "Kode", KolomTipe.TEKS, false),
        KolomDef("nama", "Customer", KolomTipe.TEKS, false),
        KolomDef("alamat", "Alamat", KolomTipe.TEKS, false),
        KolomDef("region", "Region", KolomTipe.TEKS, false),
        KolomDef("telepon", "Telepon", KolomTipe.TEKS, false),
        KolomDef("email", "Email", KolomTipe.TEKS, false),
        KolomDef("npwp", "NPWP", KolomTipe.TEKS, false),
        KolomDef("tipeHarga", "Tipe Harga", KolomTipe.TEKS, false),
        KolomDef("saldoAwal", "Saldo Awal", KolomTipe.UANG, true),
        KolomDef("saldo", "Saldo", KolomTipe.UANG, true),
        KolomDef("kurangBayar", "Kurang Bayar", KolomTipe.UANG, true),
        KolomDef("bayar", "Bayar", KolomTipe.UANG, true),
        KolomDef("limitPiutang", "Limit Piutang", KolomTipe.UANG, true),
        KolomDef("point", "Point", KolomTipe.QTY, true),
        KolomDef("nonPoint", "Non Point", KolomTipe.TEKS, false),
    ),
    kunciUnik = setOf("kode"),
)

// ─── 21. MasterUser (pengguna aktif — untuk decode userId di transaksi) ───────
private val MASTER_USER = DatasetDef(
    id = "MasterUser",
    judul = "Master User",
    keterangan = "Satu baris per pengguna aktif: userId, nama login, dan level. " +
        "Join ke sini per `userId`. Password tidak disertakan.",
    kolom = listOf(
        KolomDef("userId", "User ID", KolomTipe.TEKS, false),
        KolomDef("userName", "Nama User", KolomTipe.TEKS, false),
        KolomDef("level", "Level", KolomTipe.TEKS, false),
    ),
    kunciUnik = setOf("userId"),
)

// ─── Registry ────────────────────────────────────────────────────────────────
val DAFTAR_DATASET = listOf(
    PENJUALAN_BARIS, PEMBELIAN_BARIS, STOK_BARANG,
    PIUTANG_CUSTOMER, HUTANG_SUPPLIER, MUTASI_STOK,
    KAS_MASUK, KAS_KELUAR,
    RETUR_JUAL, RETUR_BELI, TRANSFER_STOK, STOCK_OPNAME,
    UNIT_BARANG, PENJUALAN_NOTA, PEMBELIAN_NOTA, SALES_ORDER,
    PECAH_STOK,
    // referensi master (sumber join)
    MASTER_BARANG, MASTER_SUPPLIER, MASTER_CUSTOMER, MASTER_USER,
)

// ═════════════════════════════════════════════════════════════════════
// Pratinjau data — bind dataset & kolom → LIST BARIS. Mengembalikan baris
// murni (Map kolom→nilai string) dalam urutan kolom dataset.
// ═════════════════════════════════════════════════════════════════════

private fun angka(v: Double?): String = v?.toString() ?: ""
/**
 * Turns null text into an empty string, so a missing value shows as a blank cell and never as the
 * word "null".
 */
private fun teks(v: String?): String = v ?: ""
/**
 * Turns integer flags and indexes into text with Int.toString. For example, 1 becomes "1" and null
 * becomes "". Status, bkp, nonPoint, idx and the result of lunasDariSisa all go through here.
 */
private fun bendera(v: Int?): String = v?.toString() ?: ""

/** Rakit satu baris dalam urutan kolom dataset (kunci = kolom.key). */
private fun rakit(dataset: DatasetDef, isi: Map<String, String>): Map<String, String> =
    dataset.kolom.associate { it.key to (isi[it.key] ?: "") }

/**
 * Does a linear search of DAFTAR_DATASET and returns the first entry whose id matches, or null
 * when none does. If two entries shared an id, the later one could never be found, so ids must
 * stay unique.
 */
fun datasetKatalog(id: String): DatasetDef? = DAFTAR_DATASET.firstOrNull { it.id == id }

/** True bila dataset punya setidaknya satu kolom bertipe TANGGAL. */
fun DatasetDef.punyaKolomPeriode(): Boolean = kolom.any { it.tipe == KolomTipe.TANGGAL }

/**
 * Lengkapi jam default bila `dari`/`sampai` hanya tanggal (atau pakai batas terlebar
 * bila kosong), lalu muat baris dataset. Id tak dikenal menghasilkan daftar kosong.
 */
suspend fun muatBaris(datasetId: String, dari: String?, sampai: String?): List<Map<String, String>> {
    // An unknown id returns an empty list before any repository is touched, so callers cannot tell
    // "no data" apart from "no such dataset".
    val ds = datasetKatalog(datasetId) ?: return emptyList()
    // Only a value of exactly ten characters, the bare "yyyy-MM-dd" form, gets the start-of-day
    // time added. Any other length, including a full timestamp or an empty string, passes through
    // unchanged. Only null is replaced by BATAS_AWAL.
    val d = dari?.let { if (it.length == 10) "$it 00:00:00" else it } ?: BATAS_AWAL
    // The upper bound gets 23:59:59 rather than midnight, so records from anywhere on the last day
    // still satisfy the string comparison tanggal <= s.
    val s = sampai?.let { if (it.length == 10) "$it 23:59:59" else it } ?: BATAS_AKHIR
    // The dispatch is on the raw id, which equals ds.id because the lookup above matched. A new
    // entry added to DAFTAR_DATASET also needs a branch here. Without one it falls into else and
    // always loads as empty.
    return when (datasetId) {
        // Item-level sales: lines in the period, each enriched with its nota header.
        PENJUALAN_BARIS.id   -> penjualanBaris(ds, d, s)
        PEMBELIAN_BARIS.id   -> pembelianBaris(ds, d, s)
        // Stock position has no period, so d and s are not passed, and the dataset has no TANGGAL
        // column.
        STOK_BARANG.id       -> stokBarang(ds)
        // The period applies to the nota date through jualHeads. Only notas with a remaining
        // balance survive the filter in piutangCustomer.
        PIUTANG_CUSTOMER.id  -> piutangCustomer(ds, d, s)
        HUTANG_SUPPLIER.id   -> hutangSupplier(ds, d, s)
        // This is the cumulative movement per stock record. It ignores the period entirely, as its
        // keterangan says.
        MUTASI_STOK.id       -> mutasiStok(ds)
        KAS_MASUK.id         -> kasMasukBaris(ds, d, s)
        KAS_KELUAR.id        -> kasKeluarBaris(ds, d, s)
        RETUR_JUAL.id        -> returJualBaris(ds, d, s)
        RETUR_BELI.id        -> returBeliBaris(ds, d, s)
        TRANSFER_STOK.id     -> transferStokBaris(ds, d, s)
        STOCK_OPNAME.id      -> stockOpnameBaris(ds, d, s)
        // Unit and roll rows come from the whole unit table, with no date bounds.
        UNIT_BARANG.id       -> unitBarang(ds)
        PENJUALAN_NOTA.id    -> penjualanNota(ds, d, s)
        PEMBELIAN_NOTA.id    -> pembelianNota(ds, d, s)
        SALES_ORDER.id       -> salesOrderBaris(ds, d, s)
        PECAH_STOK.id        -> pecahStokBaris(ds, d, s)
        // Master datasets from here down ignore d and s. Each one declares kunciUnik so it can
        // serve as a join target.
        MASTER_BARANG.id     -> masterBarang(ds)
        MASTER_SUPPLIER.id   -> masterSupplier(ds)
        MASTER_CUSTOMER.id   -> masterCustomer(ds)
        MASTER_USER.id       -> masterUser(ds)
        else -> emptyList()
    }
}

// ── Penjualan: baris ─────────────────────────────────────────────────
private suspend fun penjualanBaris(dataset: DatasetDef, dari: String, sampai: String): List<Map<String, String>> {
    // Both the headers and the detail lines come from the same report source, using the same
    // bounds.
    val sumber = RepositoryHelper.sumberDataLaporan
    // Header transaksi per rentang (salesman lewat noOrder; user/metode/total/sisa).
    val heads = sumber.jualHeads(dari, sampai)
    // Collects the order numbers of all headers in range. salesmanPerOrder then makes one
    // repository lookup per distinct, non-blank number, so the cost grows with the number of
    // distinct orders, not with the number of lines.
    val salesman = salesmanPerOrder(heads.mapNotNull { h -> h.noOrder })
    // Indexes headers by nota number for the per-line join. If two headers shared a noTrx, the
    // last one in the list would win.
    val headPerNota = heads.associateBy { it.noTrx }
    // Detail lines are fetched with their own date filter. A line whose header is not in heads
    // gets blank customer, salesman, user and nota amounts. The sort is by date, then nota, then
    // idx. A null date counts as "" and a null idx as 0, so such lines come first.
    return sumber.jualDetailsRentang(dari, sampai)
        .sortedWith(
            compareBy({ it.tanggal ?: "" }, { it.noTrx ?: "" }, { it.idx ?: 0 })
        )
        .map { x ->
            val h = headPerNota[x.noTrx]
            // totalNota and sisaNota are copied from the header onto every line of that nota. For
            // example, a nota with three items and a total of 300000.0 shows 300000.0 on all three
            // rows, and summing that column gives 900000.0, three times the real amount.
            rakit(dataset, mapOf(
                "tanggal" to teks(x.tanggal),
                "noTrx" to x.noTrx,
                "idx" to bendera(x.idx),
                "kodeBarang" to teks(x.kodeBarang),
                "namaBarang" to teks(x.namaBarang),
                "satuan" to teks(x.satuan),
                "lokasi" to teks(x.lokasi),
                "qty" to angka(x.qty),
                "harga" to angka(x.harga),
                "subDiscount" to angka(x.subDiscount),
                "subTotal" to angka(x.subTotal),
                "hpp" to angka(x.hpp),
                "subHpp" to angka(x.subHpp),
                "customer" to teks(h?.customer),
                "namaCustomer" to teks(h?.namaCustomer),
                "salesman" to teks(h?.noOrder?.let { salesman[it] }),
                "metodeBayar" to teks(h?.metodeBayar),
                "userId" to teks(h?.userId),
                "totalNota" to angka(h?.total),
                "sisaNota" to angka(h?.sisa)
            ))
        }
}

// ===== Baris Pembelian — Beli_Detail diperkaya kepala nota beli (Beli_Head) =====
private suspend fun pembelianBaris(dataset: DatasetDef, dari: String, sampai: String): List<Map<String, String>> {
    // Purchases follow the same header-plus-detail join as penjualanBaris, but without a salesman
    // lookup.
    val sumber = RepositoryHelper.sumberDataLaporan
    // Purchase headers in range, keyed by nota number. A duplicate noTrx keeps the last header.
    val headPerNota = sumber.beliHeads(dari, sampai).associateBy { it.noTrx }
    // This sort passes the nullable fields straight to compareBy, which uses compareValues. A null
    // tanggal, noTrx or idx therefore sorts before any non-null value, the same as the "" and 0
    // fallbacks used in penjualanBaris.
    return sumber.beliDetailsRentang(dari, sampai)
        .sortedWith(compareBy({ it.tanggal }, { it.noTrx }, { it.idx }))
        .map { d ->
            val h = headPerNota[d.noTrx]
            // subTotal is copied as stored on the detail and discount stays in its own column. The
            // header columns supplier, noDo, totalNota, sisaNota and userId repeat on each line of
            // the nota, so their amounts must not be summed.
            rakit(dataset, mapOf(
                "tanggal" to teks(d.tanggal),
                "noTrx" to d.noTrx,
                "idx" to bendera(d.idx),
                "kodeBarang" to teks(d.kodeBarang),
                "namaBarang" to teks(d.namaBarang),
                "satuan" to teks(d.satuan),
                "lokasi" to teks(d.lokasi),
                "qty" to angka(d.qty),
                "hpp" to angka(d.hpp),
                "subDiscount" to angka(d.subDiscount),
                "subTotal" to angka(d.subTotal),
                "biayaPerolehan" to angka(d.biayaPerolehan),
                // Kolom kepala — dibawa ke tiap baris agar satu tabel memuat header+detil
                "supplier" to teks(h?.supplier),
                "namaSupplier" to teks(h?.namaSupplier),
                "noDo" to teks(h?.noDo),
                "totalNota" to angka(h?.total),
                "sisaNota" to angka(h?.sisa),
                "userId" to teks(h?.userId)
            ))
        }
}

// ===== Posisi Stok — barang yang tidak dihapus dari v_Barang =====
private suspend fun stokBarang(dataset: DatasetDef): List<Map<String, String>> {
    // Reads the barang repository directly rather than the report source, because stock has no
    // period.
    val barang = RepositoryHelper.barangRepository
    // Keeps only rows whose isDeleted is 0 and sorts by name, then code. A null name sorts first.
    // The same code appears once per location, so it can produce several rows.
    return barang.getVBarangList()
        .filter { it.isDeleted == 0 }
        .sortedWith(compareBy({ it.nama }, { it.kode }))
        .map { b ->
            rakit(dataset, mapOf(
                "kode" to b.kode,
                "nama" to teks(b.nama),
                "jenis" to teks(b.jenis),
                "satuan" to teks(b.satuan),
                "lokasi" to teks(b.lokasi),
                "stok" to angka(b.stok),
                "hpp" to angka(b.hpp),
                "lastHpp" to angka(b.lastHpp),
                "harga" to angka(b.harga),
                "disc" to angka(b.disc),
                "supplier" to teks(b.supplier),
                "status" to bendera(b.status),
                "tipeProduk" to teks(b.tipeProduk)
            ))
        }
}

// ===== Piutang Customer — Jual_Head bersisa (sisa > 0), jatuh tempo ikut =====
private suspend fun piutangCustomer(dataset: DatasetDef, dari: String, sampai: String): List<Map<String, String>> {
    // A header is kept only if its sisa is above zero, and a null sisa counts as 0, so it is
    // dropped. lunas is computed from sisaFaktur when that is present and from sisa otherwise.
    // Because it uses that fallback, a row's lunas can reflect a different field than the sisa
    // column next to it.
    return RepositoryHelper.sumberDataLaporan.jualHeads(dari, sampai)
        .filter { (it.sisa ?: 0.0) > 0.0 }
        .sortedWith(compareBy({ it.tanggal }, { it.noTrx }))
        .map { h ->
            rakit(dataset, mapOf(
                "tanggal" to teks(h.tanggal),
                "noTrx" to h.noTrx,
                "customer" to teks(h.customer),
                "namaCustomer" to teks(h.namaCustomer),
                "jTempo" to teks(h.jTempo),
                "total" to angka(h.total),
                "discount" to angka(h.discount),
                "discAkhir" to angka(h.discAkhir),
                "charge" to angka(h.charge),
                "bayar" to angka(h.bayar),
                "sisa" to angka(h.sisa),
                "sisaFaktur" to angka(h.sisaFaktur),
                "lunas" to bendera(lunasDariSisa(h.sisaFaktur ?: h.sisa)),
                "metodeBayar" to teks(h.metodeBayar),
                "bank" to teks(h.bank),
                "userId" to teks(h.userId)
            ))
        }
}

// Builds the rows for stock-split history, the item master and the supplier master from
// repository data.

// ── MASTER: Barang ────────────────────────────────────────────────────────────

private suspend fun masterBarang(dataset: DatasetDef): List<Map<String, String>> {
    // Lists items from getBarangList, not from the per-location view, so there is one row per
    // stored item record. Rows are sorted by kode. The dataset declares kode as kunciUnik, which
    // other datasets rely on when joining item attributes.
    return RepositoryHelper.barangRepository.getBarangList()
        .filter { it.isDeleted == 0 }
        .sortedBy { it.kode }
        .map { m ->
            rakit(dataset, mapOf(
                "kode"       to teks(m.kode),
                "nama"       to teks(m.nama),
                "jenis"      to teks(m.jenis),
                "satuan"     to teks(m.satuan),
                "supplier"   to teks(m.supplier),
                "harga"      to angka(m.harga),
                "hpp"        to angka(m.hpp),
                "lastHpp"    to angka(m.lastHpp),
                "disc"       to angka(m.disc),
                "bkp"        to bendera(m.bkp),
                "status"     to bendera(m.status),
                "tipeProduk" to teks(m.tipeProduk),
            ))
        }
}

// ── MASTER: Supplier ──────────────────────────────────────────────────────────

private suspend fun masterSupplier(dataset: DatasetDef): List<Map<String, String>> {
    // Suppliers that are not deleted, sorted by kode. The dataset's kontak column is filled from
    // the cp field. Balances are the current stored values, not figures for a period.
    return RepositoryHelper.supplierRepository.getSupplierList()
        .filter { it.isDeleted == 0 }
        .sortedBy { it.kode }
        .map { m ->
            rakit(dataset, mapOf(
                "kode"        to teks(m.kode),
                "nama"        to teks(m.nama),
                "alamat"      to teks(m.alamat),
                "telepon"     to teks(m.telepon),
                "email"       to teks(m.email),
                "npwp"        to teks(m.npwp),
                "kontak"      to teks(m.cp),
                "saldoAwal"   to angka(m.saldoAwal),
                "saldo"       to angka(m.saldo),
                "kurangBayar" to angka(m.kurangBayar),
                "bayar"       to angka(m.bayar),
            ))
        }
}

// ── TRANSAKSI: Pecah Stok (head + detail filter) ──────────────────────────────

private suspend fun pecahStokBaris(
    dataset: DatasetDef, d: String, s: String
): List<Map<String, String>> {
    // Stock-split history and its details come from the same repository.
    val repo = RepositoryHelper.pecahStockRepository
    // A null history result is treated as no headers rather than an error.
    val heads = (repo.getRecentHistory(null, 0, 20_000, d, s, false)?.items ?: emptyList())
        .filter {
            // A header with no date becomes "", which is below any non-empty bound. Such headers
            // are therefore always dropped, because d is never null after muatBaris.
            val t = it.tanggal ?: ""
            // The range is checked again here on the text form, on top of whatever the repository
            // already did. Both ends are inclusive.
            it.isDeleted == 0 && t >= d && t <= s
        }
        .sortedWith(compareBy({ it.tanggal ?: "" }, { it.noTrx }))

    // Rows are collected here because one header can produce any number of output rows.
    val out = mutableListOf<Map<String, String>>()
    // Headers are already sorted, so rows appear ordered by header first and then by detail idx.
    for (head in heads) {
        // Makes one getDetails call per header. Detail lines with isDeleted other than 0 are
        // dropped. A null idx sorts as 0, ahead of idx 1 and above.
        val detail = repo.getDetails(head.noTrx).filter { it.isDeleted == 0 }.sortedBy { it.idx ?: 0 }
        // A header whose details are all deleted or absent still gives exactly one row. That row
        // carries only the date, nota, keterangan and user, and its item columns are left blank.
        if (detail.isEmpty()) {
            // Head tanpa baris detail tetap muncul lewat bidang header.
            out += rakit(dataset, mapOf(
                "tanggal" to teks(head.tanggal), "noTrx" to head.noTrx,
                "keterangan" to teks(head.keterangan), "userId" to teks(head.userId),
            ))
            // Skips the detail loop so the header-only row is not followed by anything for this
            // header.
            continue
        }
        // On each detail, a null date, nota or location falls back to the header's value. jenis is
        // taken as stored, and that field tells SUMBER (source) lines apart from HASIL (result)
        // lines.
        detail.forEach { dt ->
            out += rakit(dataset, mapOf(
                "tanggal" to teks(dt.tanggal ?: head.tanggal), "noTrx" to teks(dt.noTrx ?: head.noTrx),
                "idx" to bendera(dt.idx), "jenis" to dt.jenis,
                "kodeBarang" to teks(dt.kodeBarang), "namaBarang" to teks(dt.namaBarang),
                "satuan" to teks(dt.satuan), "lokasi" to teks(dt.lokasi ?: head.lokasi),
                "qty" to angka(dt.qty), "hpp" to angka(dt.hpp), "subTotal" to angka(dt.subTotal),
                "keterangan" to teks(head.keterangan), "userId" to teks(head.userId),
            ))
        }
    }
    // Output keeps header order, then detail order within each header.
    return out
}

// Builds the debt-to-supplier, stock movement, and cash-in and cash-out rows as maps of text values.
private suspend fun hutangSupplier(dataset: DatasetDef, dari: String, sampai: String) =
    RepositoryHelper.sumberDataLaporan.beliHeads(dari, sampai)
        .filter { (it.sisa ?: 0.0) > 0.0 }
        .sortedWith(compareBy({ it.namaSupplier }, { it.tanggal ?: "" }))
        .map { h ->
            rakit(dataset, mapOf(
                "tanggal" to teks(h.tanggal), "noTrx" to h.noTrx, "supplier" to teks(h.supplier),
                "namaSupplier" to teks(h.namaSupplier), "jTempo" to teks(h.jTempo),
                "totalNota" to angka(h.total), "discount" to angka(h.discount),
                "discAkhir" to angka(h.discAkhir),
                "bayar" to angka((h.tunai ?: 0.0) + (h.nonTunai ?: 0.0)),
                "sisa" to angka(h.sisa), "sisaFaktur" to angka(h.sisaFaktur),
                "lunas" to bendera(lunasDariSisa(h.sisaFaktur ?: h.sisa)),
                "noDo" to teks(h.noDo), "metodeBayar" to teks(h.metodeBayar),
                "userId" to teks(h.userId)
            ))
        }

// =====================================================================================
// Stok
// =====================================================================================

private suspend fun mutasiStok(dataset: DatasetDef) =
    RepositoryHelper.sumberDataStok.stockSemua()
        .filter { it.isDeleted == 0 }
        .sortedWith(compareBy({ it.jenis }, { it.nama }))
        .map { s -> rakit(dataset, mapOf(
            "kode" to teks(s.kode), "nama" to teks(s.nama), "jenis" to teks(s.jenis),
            "satuan" to teks(s.satuan), "lokasi" to teks(s.lokasi), "hpp" to angka(s.hpp),
            "awal" to angka(s.awal), "beli" to angka(s.beli), "jual" to angka(s.jual),
            "used" to angka(s.used), "returBeli" to angka(s.returBeli),
            "returJual" to angka(s.returJual), "transferIn" to angka(s.transferIn),
            "transferOut" to angka(s.transferOut), "opname" to angka(s.opname),
            "pecahMasuk" to angka(s.pecahMasuk), "pecahKeluar" to angka(s.pecahKeluar),
            "produksi" to angka(s.produksi), "stok" to angka(s.stok)
        )) }

// =====================================================================================
// Kas
// =====================================================================================

private suspend fun kasMasukBaris(dataset: DatasetDef, d: String, s: String) =
    RepositoryHelper.sumberDataLaporan.kasMasuk(d, s)
        .sortedWith(compareBy({ it.tanggal ?: "" }, { it.noTrx }))
        .map { k -> rakit(dataset, mapOf(
            "tanggal" to teks(k.tanggal), "noTrx" to teks(k.noTrx),
            "kodeAkun" to teks(k.kodeAkun), "jumlah" to angka(k.jumlah),
            "keterangan" to teks(k.keterangan), "lokasi" to teks(k.lokasi),
            "userId" to teks(k.userId)
        )) }

/**
 * Builds the same row shape as kasMasukBaris, but from the kas keluar source. Rows are sorted by
 * date, with a null date treated as "", and then by nota number. Nothing is filtered here beyond
 * what kasKeluar returns for the bounds.
 */
private suspend fun kasKeluarBaris(dataset: DatasetDef, d: String, s: String) =
    RepositoryHelper.sumberDataLaporan.kasKeluar(d, s)
        .sortedWith(compareBy({ it.tanggal ?: "" }, { it.noTrx }))
        .map { k -> rakit(dataset, mapOf(
            "tanggal" to teks(k.tanggal), "noTrx" to teks(k.noTrx),
            "kodeAkun" to teks(k.kodeAkun), "jumlah" to angka(k.jumlah),
            "keterangan" to teks(k.keterangan), "lokasi" to teks(k.lokasi),
            "userId" to teks(k.userId)
        )) }

/**
 * Retur penjualan per baris (per detail barang). Kalau header tanpa detail, keluar satu
 * baris kosong-barang agar retur tetap terlihat dalam laporan.
 */
private suspend fun returJualBaris(
    dataset: DatasetDef,
    d: String,
    s: String,
): List<Map<String, String>> {
    // Sales returns: headers come from paged history, and details are fetched per header.
    val repo = RepositoryHelper.returJualRepository
    // Asks for a single page with pageSize 20000. A null result becomes an empty list.
    val riwayat = repo
        .getPagedHistory(pageSize = 20000, dateStart = d, dateEnd = s)
        ?.items ?: emptyList()
    // For returns, isDeleted is a Boolean, unlike the Int flags elsewhere. The date is checked
    // again on the text form with inclusive bounds, and a null date is never inside them.
    val heads = riwayat
        .filter { !it.isDeleted && (it.tanggal ?: "") >= d && (it.tanggal ?: "") <= s }
        .sortedWith(compareBy<ReturJualHeadModel>({ it.tanggal }, { it.noTrx }))
    // Collects rows because each header produces one or more of them.
    val out = mutableListOf<Map<String, String>>()
    // Headers are ordered by date, then nota, so the output follows that order.
    for (head in heads) {
        // getDetails can return null, so orEmpty turns null into an empty list. That list then
        // goes through the deleted filter and is sorted by idx, with null counting as 0.
        val details = repo.getDetails(head.noTrx)
            .orEmpty().filter { !it.isDeleted }.sortedBy { it.idx ?: 0 }
        // If no live details remain, a single row still shows the return so it is not lost from
        // the report.
        if (details.isEmpty()) {
            // This header-only row fills in customer, payment method, nominal and user, and leaves
            // the item columns blank.
            out.add(
                rakit(
                    dataset,
                    mapOf(
                        "tanggal" to teks(head.tanggal), "noTrx" to head.noTrx,
                        "customer" to teks(head.customer), "namaCustomer" to teks(head.namaCustomer),
                        "metodeBayar" to teks(head.metodeBayar), "nominal" to angka(head.nominal),
                        "userId" to teks(head.userId),
                    ),
                ),
            )
        } else {
            // One row per detail. A null date or nota on the detail falls back to the header's
            // value. The header's nominal repeats on every row of that return.
            details.forEach { det ->
                out.add(
                    rakit(
                        dataset,
                        mapOf(
                            "tanggal" to teks(det.tanggal ?: head.tanggal),
                            "noTrx" to teks(det.noTrx ?: head.noTrx),
                            "idx" to bendera(det.idx),
                            "kodeBarang" to teks(det.kodeBarang), "namaBarang" to teks(det.namaBarang),
                            "satuan" to teks(det.satuan), "lokasi" to teks(det.lokasi),
                            "qty" to angka(det.qty), "harga" to angka(det.harga),
                            "subHarga" to angka(det.subHarga),
                            "customer" to teks(head.customer), "namaCustomer" to teks(head.namaCustomer),
                            "metodeBayar" to teks(head.metodeBayar), "nominal" to angka(head.nominal),
                            "userId" to teks(head.userId),
                        ),
                    ),
                )
            }
        }
    }
    // Returns rows in header order, then idx order.
    return out
}

/** Retur pembelian per baris (per detail barang). */
private suspend fun returBeliBaris(
    dataset: DatasetDef,
    d: String,
    s: String,
): List<Map<String, String>> {
    // Purchase returns mirror returJualBaris, using the supplier instead of the customer and
    // adding hpp.
    val repo = RepositoryHelper.returBeliRepository
    // Uses the same single page of 20000. A null result becomes an empty list.
    val riwayat = repo
        .getPagedHistory(pageSize = 20000, dateStart = d, dateEnd = s)
        ?.items ?: emptyList()
    // Drops deleted headers and headers dated outside the bounds, then sorts by date and nota.
    val heads = riwayat
        .filter { !it.isDeleted && (it.tanggal ?: "") >= d && (it.tanggal ?: "") <= s }
        .sortedWith(compareBy<ReturBeliHeadModel>({ it.tanggal }, { it.noTrx }))
    val out = mutableListOf<Map<String, String>>()
    for (head in heads) {
        // Makes one details call per header. A null list becomes empty, deleted lines are removed,
        // and lines are sorted by idx.
        val details = repo.getDetails(head.noTrx)
            .orEmpty().filter { !it.isDeleted }.sortedBy { it.idx ?: 0 }
        // A header with no live details still produces one row carrying the header's fields only.
        if (details.isEmpty()) {
            out.add(
                rakit(
                    dataset,
                    mapOf(
                        "tanggal" to teks(head.tanggal), "noTrx" to head.noTrx,
                        "supplier" to teks(head.supplier), "namaSupplier" to teks(head.namaSupplier),
                        "metodeBayar" to teks(head.metodeBayar), "nominal" to angka(head.nominal),
                        "userId" to teks(head.userId),
                    ),
                ),
            )
        } else {
            // Each detail row carries its own hpp plus the header's supplier and nominal. The
            // nominal repeats on every row.
            details.forEach { det ->
                out.add(
                    rakit(
                        dataset,
                        mapOf(
                            "tanggal" to teks(det.tanggal ?: head.tanggal),
                            "noTrx" to teks(det.noTrx ?: head.noTrx),
                            "idx" to bendera(det.idx),
                            "kodeBarang" to teks(det.kodeBarang), "namaBarang" to teks(det.namaBarang),
                            "satuan" to teks(det.satuan), "lokasi" to teks(det.lokasi),
                            "qty" to angka(det.qty), "harga" to angka(det.harga),
                            "subHarga" to angka(det.subHarga), "hpp" to angka(det.hpp),
                            "supplier" to teks(head.supplier), "namaSupplier" to teks(head.namaSupplier),
                            "metodeBayar" to teks(head.metodeBayar), "nominal" to angka(head.nominal),
                            "userId" to teks(head.userId),
                        ),
                    ),
                )
            }
        }
    }
    // Header order, then idx order.
    return out
}

// ===== TRANSFER STOK =====

private suspend fun transferStokBaris(
    dataset: DatasetDef, d: String, s: String
): List<Map<String, String>> {
    // Stock transfers between locations.
    val repo = RepositoryHelper.transferStockRepository
    // Fetches with top 20000 and the same bounds, treating a null result as empty. It keeps
    // headers whose isDeleted is 0 and whose date lies inside the inclusive text range, then sorts
    // by date and nota.
    val heads = (repo.getRecentHistory(top = 20000, fromDate = d, toDate = s)?.items ?: emptyList())
        .filter { it.isDeleted == 0 && (it.tanggal ?: "") >= d && (it.tanggal ?: "") <= s }
        .sortedWith(compareBy({ it.tanggal }, { it.noTrx }))

    // Collects one or more rows per header.
    val baris = ArrayList<Map<String, String>>()
    for (h in heads) {
        // Makes one detail query per header. Live lines only, ordered by idx with null counting as
        // 0.
        val dets = repo.getDetails(h.noTrx)
            .filter { it.isDeleted == 0 }
            .sortedBy { it.idx ?: 0 }
        // A header with no live lines is still listed once, with its own origin and destination
        // locations and blank item columns.
        if (dets.isEmpty()) {
            // header tanpa detail tetap dicatat sekali (kolom detail kosong)
            baris.add(rakit(dataset, mapOf(
                "tanggal" to teks(h.tanggal),
                "noTrx" to h.noTrx,
                "lokasiAsal" to teks(h.lokasiAsal),
                "lokasiTujuan" to teks(h.lokasiTujuan),
                "keterangan" to teks(h.keterangan),
                "userId" to teks(h.userId)
            )))
        } else {
            // One row per live detail line.
            for (det in dets) {
                // Origin and destination come from the detail line, falling back to the header
                // when the line's value is null. Date and nota fall back the same way. keterangan
                // and user always come from the header.
                baris.add(rakit(dataset, mapOf(
                    "tanggal" to teks(det.tanggal ?: h.tanggal),
                    "noTrx" to teks(det.noTrx ?: h.noTrx),
                    "idx" to bendera(det.idx),
                    "kodeBarang" to teks(det.kodeBarang),
                    "namaBarang" to teks(det.namaBarang),
                    "satuan" to teks(det.satuan),
                    "lokasiAsal" to teks(det.lokasiAsal ?: h.lokasiAsal),
                    "lokasiTujuan" to teks(det.lokasiTujuan ?: h.lokasiTujuan),
                    "qty" to angka(det.qty),
                    "hpp" to angka(det.hpp),
                    "keterangan" to teks(h.keterangan),
                    "userId" to teks(h.userId)
                )))
            }
        }
    }
    // Rows come out grouped by header in date order.
    return baris
}

// ===== STOCK OPNAME =====

private suspend fun stockOpnameBaris(
    dataset: DatasetDef, d: String, s: String
): List<Map<String, String>> {
    // Opname records are item-level already, so no separate detail fetch is needed.
    val repo = RepositoryHelper.stockOpnameRepository
    // Reads one page of up to 20000 records and drops deleted ones or those dated outside the
    // inclusive text range. Sorting is by date, nota, then item code. sebelum, sekarang, selisih
    // and subTotal are copied as stored and are not recomputed here.
    return (repo.getPagedHistory(top = 20000, fromDate = d, toDate = s)?.items ?: emptyList())
        .filter { !it.isDeleted && (it.tanggal ?: "") >= d && (it.tanggal ?: "") <= s }
        .sortedWith(compareBy({ it.tanggal }, { it.noTrx }, { it.kodeBarang }))
        .map { o ->
            rakit(dataset, mapOf(
                "tanggal" to teks(o.tanggal),
                "noTrx" to o.noTrx,
                "kodeBarang" to teks(o.kodeBarang),
                "namaBarang" to teks(o.namaBarang),
                "lokasi" to teks(o.lokasi),
                "sebelum" to angka(o.sebelum),
                "sekarang" to angka(o.sekarang),
                "selisih" to angka(o.selisih),
                "hpp" to angka(o.hpp),
                "subTotal" to angka(o.subTotal),
                "keterangan" to teks(o.keterangan),
                "userId" to teks(o.userId)
            ))
        }
}

// ===== UNIT BARANG =====

private suspend fun unitBarang(dataset: DatasetDef): List<Map<String, String>> {
    // Reads all units from the stock source and keeps those whose isDeleted is 0. Sorting is by
    // item code, then status, then barcode, so units of one item with the same status sit
    // together. Because compareBy is used, a null status or barcode sorts first within its group.
    return RepositoryHelper.sumberDataStok
        .unitSemua()
        .filter { it.isDeleted == 0 }
        .sortedWith(compareBy({ it.kodeBarang }, { it.status }, { it.barcode }))
        .map { u ->
            rakit(dataset, mapOf(
                "kodeBarang" to u.kodeBarang,
                "nama" to teks(u.nama),
                "barcode" to teks(u.barcode),
                "lokasi" to teks(u.lokasi),
                "status" to teks(u.status),
                "kodeProduksi" to teks(u.kodeProduksi),
                "stok" to angka(u.stok),
                "hpp" to angka(u.hpp),
                "harga" to angka(u.harga),
                "rekananWip" to teks(u.rekananWip),
                "noTrxBeli" to teks(u.noTrxBeli)
            ))
        }
}

/** Salesman per nomor order; order yang tak ditemukan atau tanpa salesman dilewati. */
private suspend fun salesmanPerOrder(noOrder: Collection<String>): Map<String, String> {
    // Sales-order lookups use the same repository that salesOrderBaris reads.
    val repo = RepositoryHelper.jualOrderRepository
    // A LinkedHashMap keeps the order in which the orders were first met. Callers only look values
    // up by key.
    val out: MutableMap<String, String> = LinkedHashMap()
    // Duplicates and blank numbers are removed before any query. For example, the inputs A, A and
    // a blank value lead to a single lookup, for A.
    for (n in noOrder.distinct().filter { it.isNotBlank() }) {
        // A null order or a null salesman both give null here.
        val s = repo.getByNoOrder(n)?.salesman
        // A null or blank salesman leaves the order out of the map. The caller then reads null and
        // teks renders it as an empty cell.
        if (!s.isNullOrBlank()) out[n] = s
    }
    // The result holds only orders that have a usable salesman.
    return out
}

/** Nota penjualan non-void dalam rentang; salesman diambil dari sales order terkait. */
private suspend fun penjualanNota(dataset: DatasetDef, d: String, s: String): List<Map<String, String>> {
    // Void notas, meaning those with isDeleted other than 0, are removed before the salesman
    // lookup. That way no queries are spent on orders that belong only to void notas.
    val heads = RepositoryHelper.sumberDataLaporan.jualHeads(d, s)
        .filter { it.isDeleted == 0 }
        .sortedWith(compareBy({ it.tanggal }, { it.noTrx }))
    // Headers with no noOrder add nothing to the lookup, and their salesman cell stays blank.
    val salesman = salesmanPerOrder(heads.mapNotNull { it.noOrder })
    // One row per nota, so total, bayar and sisa can be summed without counting anything twice.
    // lunas prefers sisaFaktur and falls back to sisa.
    return heads.map { h ->
        rakit(
            dataset,
            mapOf(
                "tanggal" to teks(h.tanggal),
                "noTrx" to h.noTrx,
                "customer" to teks(h.customer),
                "namaCustomer" to teks(h.namaCustomer),
                "salesman" to teks(h.noOrder?.let { salesman[it] }),
                "noOrder" to teks(h.noOrder),
                "metodeBayar" to teks(h.metodeBayar),
                "jTempo" to teks(h.jTempo),
                "total" to angka(h.total),
                "discount" to angka(h.discount),
                "discAkhir" to angka(h.discAkhir),
                "charge" to angka(h.charge),
                "bayar" to angka(h.bayar),
                "sisa" to angka(h.sisa),
                "lunas" to bendera(lunasDariSisa(h.sisaFaktur ?: h.sisa)),
                "userId" to teks(h.userId),
            ),
        )
    }
}

/** Nota pembelian non-void dalam rentang. */
private suspend fun pembelianNota(dataset: DatasetDef, d: String, s: String): List<Map<String, String>> {
    // One row per purchase nota whose isDeleted is 0, in date then nota order. biayaPerolehan here
    // is the header's own value, not a sum of the detail lines. lunas uses sisaFaktur when
    // present, otherwise sisa.
    return RepositoryHelper.sumberDataLaporan.beliHeads(d, s)
        .filter { it.isDeleted == 0 }
        .sortedWith(compareBy({ it.tanggal }, { it.noTrx }))
        .map { h ->
            rakit(
                dataset,
                mapOf(
                    "tanggal" to teks(h.tanggal),
                    "noTrx" to h.noTrx,
                    "supplier" to teks(h.supplier),
                    "namaSupplier" to teks(h.namaSupplier),
                    "noDo" to teks(h.noDo),
                    "metodeBayar" to teks(h.metodeBayar),
                    "jTempo" to teks(h.jTempo),
                    "total" to angka(h.total),
                    "discount" to angka(h.discount),
                    "discAkhir" to angka(h.discAkhir),
                    "sisa" to angka(h.sisa),
                    "lunas" to bendera(lunasDariSisa(h.sisaFaktur ?: h.sisa)),
                    "biayaPerolehan" to angka(h.biayaPerolehan),
                    "tipePpn" to teks(h.tipePpn),
                    "userId" to teks(h.userId),
                ),
            )
        }
}

/** Sales order non-void dalam rentang, satu baris per order. */
private suspend fun salesOrderBaris(dataset: DatasetDef, d: String, s: String): List<Map<String, String>> {
    // Order headers come from getFiltered with the period bounds, and only those whose isDeleted
    // is 0 are kept, in date then order-number order. status is copied without a null guard, and
    // noTrx stays blank until the order has an invoice.
    return RepositoryHelper.jualOrderRepository.getFiltered("", d, s, null, false)
        .filter { it.isDeleted == 0 }
        .sortedWith(compareBy({ it.tanggal }, { it.noOrder }))
        .map { o ->
            rakit(
                dataset,
                mapOf(
                    "tanggal" to teks(o.tanggal),
                    "noOrder" to o.noOrder,
                    "tglKirim" to teks(o.tglKirim),
                    "customer" to teks(o.customer),
                    "namaCustomer" to teks(o.namaCustomer),
                    "salesman" to teks(o.salesman),
                    "status" to o.status,
                    "noTrx" to teks(o.noTrx),
                    "lokasi" to teks(o.lokasi),
                    "catatan" to teks(o.catatan),
                    "total" to angka(o.total),
                    "discount" to angka(o.discount),
                    "discAkhir" to angka(o.discAkhir),
                    "userId" to teks(o.userId),
                ),
            )
        }
}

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
 * Returns the nota number unchanged.
 */
private fun penjualanBarisNoTrx(it: JualDetailEntity) = it.noTrx

/**
 * Returns idx as is. A null idx stays null, and compareBy places nulls before any number.
 */
private fun penjualanBarisIdx(it: JualDetailEntity) = it.idx

private fun pembelianBarisTanggal(it: BeliDetailEntity) = it.tanggal ?: ""

private fun pembelianBarisNoTrx(it: BeliDetailEntity) = it.noTrx

private fun pembelianBarisIdx(it: BeliDetailEntity) = it.idx

private fun stokBarangKode(it: v_BarangModel) = it.kode

/**
 * A null location is mapped to "", so it orders before any named location.
 */
private fun stokBarangLokasi(it: v_BarangModel) = it.lokasi ?: ""

private fun piutangCustomerTanggal(it: JualHeadEntity) = it.tanggal ?: ""

private fun piutangCustomerNoTrx(it: JualHeadEntity) = it.noTrx

private fun hutangSupplierTanggal(it: BeliHeadEntity) = it.tanggal ?: ""

private fun hutangSupplierNoTrx(it: BeliHeadEntity) = it.noTrx

/**
 * A null code becomes "" and sorts first.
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
 * A null item code becomes "".
 */
private fun stockOpnameBarisKodeBarang(it: StockOpnameModel) = it.kodeBarang ?: ""

/**
 * Returns the unit's item code unchanged.
 */
private fun unitBarangKodeBarang(it: BarangUnitEntity) = it.kodeBarang

private fun unitBarangLokasi(it: BarangUnitEntity) = it.lokasi ?: ""

/**
 * Returns the unit's id.
 */
private fun unitBarangId(it: BarangUnitEntity) = it.id

private fun penjualanNotaTanggal(it: JualHeadEntity) = it.tanggal ?: ""

private fun penjualanNotaNoTrx(it: JualHeadEntity) = it.noTrx

private fun pembelianNotaTanggal(it: BeliHeadEntity) = it.tanggal ?: ""

private fun pembelianNotaNoTrx(it: BeliHeadEntity) = it.noTrx

private fun salesOrderBarisTanggal(it: JualOrderHeadEntity) = it.tanggal ?: ""

private fun salesOrderBarisNoOrder(it: JualOrderHeadEntity) = it.noOrder

private fun pecahStokBarisTanggal(it: PecahStockHeadModel) = it.tanggal ?: ""

/**
 * Returns the nota number of a stock-split header unchanged.
 */
private fun pecahStokBarisNoTrx(it: PecahStockHeadModel) = it.noTrx
