package snr.keikopos.feature.laporan.stock.ui

import snr.keikopos.feature.laporan.stock.StokPerSupplierBaris

/**
 * Logika PO bulk dari Stok per Supplier — murni & tanpa IO.
 *
 * Rule utama: PO hanya untuk 1 supplier. [tambahSemua] menambahkan HANYA barang
 * milik supplier yang dipilih; barang supplier lain di tampilan tidak ikut.
 * Barang yang sudah ada di PO tidak digandakan dan dihitung sebagai "dilewati".
 */
object PoBulk {

    data class Hasil(
        val poItems: List<PoItem>,
        val ditambah: Int,
        val dilewati: Int,
        val pesan: String,
    )

    /**
     * Tambahkan barang supplier [supplierDipilih] dari [baris] (tampilan saat ini)
     * ke [poItems]. Order keluaran = urutan tampilan. Barang yang kode-nya
     * sudah ada di PO atau bukan milik supplier ini tidak ditambahkan.
     */
    fun tambahSemua(
        poItems: List<PoItem>,
        baris: List<StokPerSupplierBaris>,
        supplierDipilih: String,
        supplierNama: String,
    ): Hasil {
        /**
         * A blank supplier returns the PO unchanged with zero counts, so callers can always use
         * poItems from the result.
         */
        if (supplierDipilih.isBlank()) {
            return Hasil(poItems, 0, 0, "Pilih supplier dulu — PO hanya untuk 1 supplier")
        }
        val milik = baris.filter { it.supplier == supplierDipilih }
        if (milik.isEmpty()) {
            return Hasil(poItems, 0, 0, "Tidak ada barang supplier ini pada filter saat ini")
        }
        val out = poItems.toMutableList()
        /**
         * Seeded with the existing PO codes; those existing items stay first and keep their order,
         * new ones follow in view order.
         */
        val sudah = out.map { it.kode }.toMutableSet()
        var ditambah = 0
        var dilewati = 0
        for (b in milik) {
            // Set.add returns false for a code already in the PO or seen earlier in this batch, so
            // duplicates inside the current view are skipped too and counted as dilewati.
            if (!sudah.add(b.kode)) { dilewati++; continue }
            out.add(
                PoItem(
                    kode = b.kode,
                    nama = b.nama,
                    satuan = b.satuan,
                    qty = qtyPesan(b),
                    harga = b.hpp.coerceAtLeast(0.0),
                ),
            )
            ditambah++
        }
        /**
         * Falls back to the supplier code when no display name is given.
         */
        val namaSup = supplierNama.ifBlank { supplierDipilih }
        val pesan = when {
            // Every matching row was a duplicate; milik is non-empty here, so the count is at
            // least 1.
            ditambah == 0 -> "Semua ${milik.size} barang sudah ada di PO"
            dilewati == 0 -> "$ditambah barang supplier $namaSup ditambahkan ke PO"
            else -> "$ditambah barang ditambahkan, $dilewati sudah ada di PO (tidak digandakan)"
        }
        return Hasil(out, ditambah, dilewati, pesan)
    }

    /** Qty yang disarankan untuk PO: pakai order bila > 0, jika tidak stok (minimal 1). */
    fun qtyPesan(b: StokPerSupplierBaris): Double =
        if (b.order > 0.0) b.order else b.stok.coerceAtLeast(1.0)

    /** Filter item PO berdasarkan kode/nama; query blank → semua. */
    fun saring(poItems: List<PoItem>, cari: String): List<PoItem> {
        // Query and fields are both lowercased, so the match ignores case; surrounding spaces in
        // the query are ignored.
        val q = cari.trim().lowercase()
        if (q.isEmpty()) return poItems
        return poItems.filter {
            it.kode.lowercase().contains(q) || it.nama.lowercase().contains(q)
        }
    }
}
