package snr.keikopos.feature.laporan.stock.ui

// Pilihan urutan untuk laporan stok per supplier, dengan label tampilan.

enum class StokUrut(val label: String) {
    /**
     * Each label is the text shown for that sort choice; declaration order is the order of the
     * choices.
     */
    KODE("Kode"), NAMA("Nama Barang"), HPP("HPP"), HARGA("Harga"),
    STOK("Stok"), TERJUAL("Terjual"), ORDER("Order"), NILAI_ORDER("Nilai Order"),
}
