/*
 * Holds one item as the item list gives it and converts it into a BarangEntity for storage.
 */
package snr.keikopos.models

import snr.keikopos.db.entities.BarangEntity

/** An item as the item list gives it (t_barang). */
data class BarangModel(
    val kode: String,
    val nama: String? = null,
    val jenis: String? = null,
    val satuan: String? = null,
    val supplier: String? = null,
    val tipeProduk: String? = null,
    val harga: Double? = null,
    val hpp: Double? = null,
    val lastHpp: Double? = null,
    val disc: Double? = null,
    val bkp: Int? = null,
    val status: Int? = null,
    val isDeleted: Int = 0,
)

/**
 * Copies each field into the entity by the same name, keeping nulls as they are.
 */
fun BarangModel.toEntity() = BarangEntity(
    kode = kode, nama = nama, jenis = jenis, satuan = satuan, supplier = supplier, tipeProduk = tipeProduk,
    harga = harga, hpp = hpp, lastHpp = lastHpp, disc = disc, bkp = bkp, status = status, isDeleted = isDeleted,
)
