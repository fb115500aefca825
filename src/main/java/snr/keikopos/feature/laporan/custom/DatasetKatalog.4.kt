package snr.keikopos.feature.laporan.custom

import snr.keikopos.db.RepositoryHelper

// ===== TRANSFER STOK =====

private suspend fun transferStokBaris(
    dataset: DatasetDef, d: String, s: String
): List<Map<String, String>> {
    val repo = RepositoryHelper.getTransferStockRepository()
    // Rows are re-filtered by tanggal because the repository window is not relied on; a null
    // tanggal compares as an empty string, so it falls before any non-empty d and is dropped. The
    // top value caps the fetch at 20000 headers.
    val heads = (repo.getRecentHistory(top = 20000, fromDate = d, toDate = s)?.items ?: emptyList())
        .filter { it.isDeleted == 0 && (it.tanggal ?: "") >= d && (it.tanggal ?: "") <= s }
        .sortedWith(compareBy({ it.tanggal }, { it.noTrx }))

    // Rows follow header order (tanggal, then noTrx), and within a header, detail idx order with a
    // null idx treated as 0.
    val baris = ArrayList<Map<String, String>>()
    for (h in heads) {
        val dets = repo.getDetails(h.noTrx)
            .filter { it.isDeleted == 0 }
            .sortedBy { it.idx ?: 0 }
        // A header whose live details are all deleted still yields one row, so the transfer stays
        // visible with empty detail columns.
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
            for (det in dets) {
                // Detail fields win over header fields when present; keterangan and userId always
                // come from the header.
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
    return baris
}

// ===== STOCK OPNAME =====

private suspend fun stockOpnameBaris(
    dataset: DatasetDef, d: String, s: String
): List<Map<String, String>> {
    val repo = RepositoryHelper.getStockOpnameRepository()
    // The same date window is applied again here, and isDeleted is a Boolean on these rows rather
    // than the 0/1 flag used by transfers.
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
    // Units are sorted by kodeBarang, then status, then barcode, so all units of one item stay
    // together in a stable order across runs.
    return RepositoryHelper.getSumberDataStok()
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
