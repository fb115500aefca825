package snr.keikopos.feature.laporan.custom

import snr.keikopos.db.RepositoryHelper

// Builds the rows for stock-split history, the item master and the supplier master from
// repository data.

// ── MASTER: Barang ────────────────────────────────────────────────────────────

private suspend fun masterBarang(dataset: DatasetDef): List<Map<String, String>> {
    // Only rows with isDeleted == 0 are kept, ordered by kode, the same as for suppliers.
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
    // The report column "kontak" is filled from the cp field.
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
    val repo = RepositoryHelper.pecahStockRepository
    // Fetches at most 20,000 heads from offset 0; anything beyond that page is not reported. The
    // date range is re-checked below on the client side.
    val heads = (repo.getRecentHistory(null, 0, 20_000, d, s, false)?.items ?: emptyList())
        .filter {
            // Dates are compared as plain strings, so this only matches calendar order when
            // tanggal, d and s share a sortable format. A null date becomes "" and falls before
            // any non-empty d.
            val t = it.tanggal ?: ""
            it.isDeleted == 0 && t >= d && t <= s
        }
        .sortedWith(compareBy({ it.tanggal ?: "" }, { it.noTrx }))

    val out = mutableListOf<Map<String, String>>()
    for (head in heads) {
        // Details come in idx order; a null idx sorts as 0, ahead of idx 1.
        val detail = repo.getDetails(head.noTrx).filter { it.isDeleted == 0 }.sortedBy { it.idx ?: 0 }
        // A head whose details are all deleted or absent still yields exactly one row, with detail
        // fields left for rakit to fill.
        if (detail.isEmpty()) {
            // Head tanpa baris detail tetap muncul lewat bidang header.
            out += rakit(dataset, mapOf(
                "tanggal" to teks(head.tanggal), "noTrx" to head.noTrx,
                "keterangan" to teks(head.keterangan), "userId" to teks(head.userId),
            ))
            continue
        }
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
    return out
}
