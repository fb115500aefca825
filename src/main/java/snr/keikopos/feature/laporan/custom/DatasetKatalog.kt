package snr.keikopos.feature.laporan.custom

// ============================================================================
//  DEFINISI DATASET  →  tambah entri baru mengikuti pola yang sama.
// ============================================================================

/** Batas periode bawaan: ujung bawah dan ujung atas rentang tanggal. */
private const val BATAS_AWAL = "0000-01-01 00:00:00"
/**
 * BATAS_AWAL and BATAS_AKHIR together form an open-ended period: a start of year 0000 and an end
 * of 9999-12-31 23:59:59 cover every real timestamp, so a dataset read with these bounds is
 * effectively unfiltered by date. Both are written in "yyyy-MM-dd HH:mm:ss" form so that plain
 * string comparison orders them the same way as the dates they stand for; changing the format of
 * one without the other breaks that ordering.
 */
private const val BATAS_AKHIR = "9999-12-31 23:59:59"

// ─── 1. PenjualanBaris ───────────────────────────────────────────────────────
private val PENJUALAN_BARIS = DatasetDef(
    id = "PenjualanBaris",
    label = "Penjualan (baris rincian)",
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
    label = "Pembelian (baris rincian)",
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
    label = "Stok Barang",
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
    label = "Piutang Customer",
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
    label = "Hutang Supplier",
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
    label = "Mutasi Stok (kumulatif)",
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
    label = "Kas Masuk",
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
    label = "Kas Keluar",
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
    label = "Retur Jual (baris rincian)",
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
    label = "Retur Beli (baris rincian)",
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
    label = "Transfer Stok (baris rincian)",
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
    label = "Stock Opname",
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
    label = "Unit / Roll (BarangUnit)",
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
    label = "Penjualan per Nota",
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
    label = "Pembelian per Nota",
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
    label = "Sales Order",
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
    label = "Pecah Stock (baris rincian)",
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
    label = "Master Barang",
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
    pkKolom = setOf("kode"),
)

// ─── 19. MasterSupplier (kartu supplier terkini — kontak, NPWP, saldo hutang) ─
//  Saldo = saldo hutang terkini, bukan saldo periode.
private val MASTER_SUPPLIER = DatasetDef(
    id = "MasterSupplier",
    label = "Master Supplier",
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
    pkKolom = setOf("kode"),
)

// ─── 20. MasterCustomer (kartu customer terkini — kontak, NPWP, saldo, point) ─
//  Saldo & point = nilai terkini, bukan mutasi periode.
private val MASTER_CUSTOMER = DatasetDef(
    id = "MasterCustomer",
    label = "Master Customer",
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
    pkKolom = setOf("kode"),
)

// ─── 21. MasterUser (pengguna aktif — untuk decode userId di transaksi) ───────
private val MASTER_USER = DatasetDef(
    id = "MasterUser",
    label = "Master User",
    keterangan = "Satu baris per pengguna aktif: userId, nama login, dan level. " +
        "Join ke sini per `userId`. Password tidak disertakan.",
    kolom = listOf(
        KolomDef("userId", "User ID", KolomTipe.TEKS, false),
        KolomDef("userName", "Nama User", KolomTipe.TEKS, false),
        KolomDef("level", "Level", KolomTipe.TEKS, false),
    ),
    pkKolom = setOf("userId"),
)

// ─── Registry ────────────────────────────────────────────────────────────────
private val DAFTAR_DATASET = listOf(
    PENJUALAN_BARIS, PEMBELIAN_BARIS, STOK_BARANG,
    PIUTANG_CUSTOMER, HUTANG_SUPPLIER, MUTASI_STOK,
    KAS_MASUK, KAS_KELUAR,
    RETUR_JUAL, RETUR_BELI, TRANSFER_STOK, STOCK_OPNAME,
    UNIT_BARANG, PENJUALAN_NOTA, PEMBELIAN_NOTA, SALES_ORDER,
    PECAH_STOK,
    // referensi master (sumber join)
    MASTER_BARANG, MASTER_SUPPLIER, MASTER_CUSTOMER, MASTER_USER,
)
