/*
 * Lists every product type by code, deleted rows included, with their is_deleted flag.
 */
package snr.keikopos.db.dao

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.JenisProdukEntity

class JenisProdukDao(private val db: KeikoDatabase) {
    suspend fun getAll(): List<JenisProdukEntity> =
        db.daftar<JenisProdukEntity>("SELECT kode, nama, is_deleted FROM t_jenis_produk ORDER BY kode")
}
