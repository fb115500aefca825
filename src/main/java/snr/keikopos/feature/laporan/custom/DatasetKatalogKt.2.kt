package snr.keikopos.feature.laporan.custom

import snr.keikopos.db.RepositoryHelper
import snr.keikopos.shared.penjualan.lunasDariSisa

object DatasetKatalogKt {

    // ===== Baris Pembelian — Beli_Detail diperkaya kepala nota beli (Beli_Head) =====
    private suspend fun pembelianBaris(dataset: DatasetDef, dari: String, sampai: String): List<Map<String, String>> {
        val sumber = RepositoryHelper.getSumberDataLaporan()
        // associateBy keeps the last head when two share a noTrx, so each noTrx maps to a single
        // head.
        val headPerNota = sumber.beliHeads(dari, sampai).associateBy { it.noTrx }
        // Detail lines are ordered by date, then receipt number, then idx, so lines of one receipt
        // stay together in entry order.
        return sumber.beliDetailsRentang(dari, sampai)
            .sortedWith(compareBy({ it.tanggal }, { it.noTrx }, { it.idx }))
            .map { d ->
                val h = headPerNota[d.noTrx]
                // Every value handed to rakit is already a string, so every column of the dataset
                // row is text.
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
        val barang = RepositoryHelper.getBarangRepository()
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
        return RepositoryHelper.getSumberDataLaporan().jualHeads(dari, sampai)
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

}
