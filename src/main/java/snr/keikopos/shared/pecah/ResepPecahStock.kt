package snr.keikopos.shared.pecah

import snr.keikopos.models.v_BarangModel

/** Stock-split helpers. */
object ResepPecahStock {
    /** Items in a fixed order: name, then code, then location. */
    fun urutkanProduk(items: List<v_BarangModel>): List<v_BarangModel> =
        items.sortedWith(compareBy({ it.nama ?: "" }, { it.kode }, { it.lokasi ?: "" }))
}
