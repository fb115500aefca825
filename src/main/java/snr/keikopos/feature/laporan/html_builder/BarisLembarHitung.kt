/*
 * A closed set of row kinds: a Judul carrying namaJenis, or an Item wrapping one v_BarangModel.
 */
package snr.keikopos.feature.laporan.html_builder

import snr.keikopos.models.v_BarangModel

sealed interface BarisLembarHitung {

    data class Judul(
        val namaJenis: String
    ) : BarisLembarHitung

    data class Item(
        val barang: v_BarangModel
    ) : BarisLembarHitung
}
