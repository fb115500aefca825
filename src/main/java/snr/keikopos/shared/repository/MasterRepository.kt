/*
 * Thin read-only repositories over the master tables. Every method but one runs one query through
 * KeikoDatabase's daftar helper; JenisRepository goes through the jenis produk DAO. None of them
 * holds state, and each call fetches the database instance again. Only UserRepository filters by
 * is_deleted.
 */
package snr.keikopos.shared.repository

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.db.entities.CustomerEntity
import snr.keikopos.db.entities.JenisProdukEntity
import snr.keikopos.db.entities.SupplierEntity
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.models.BarangModel
import snr.keikopos.models.v_BarangModel

// The master lists the reports read (items, variants, suppliers, customers, item kinds, users), deleted rows included.

class BarangRepository {
    /**
     * Returns the t_barang rows as BarangModel, sorted by kode.
     */
    suspend fun getBarangList(): List<BarangModel> =
        KeikoDatabase.getInstance().daftar<BarangModel>("SELECT * FROM t_barang ORDER BY kode")

    /** Items with their stock (v_barang): one row per item and location. */
    suspend fun getVBarangList(): List<v_BarangModel> =
        KeikoDatabase.getInstance().daftar<v_BarangModel>("SELECT * FROM v_barang ORDER BY kode, lokasi")

    /**
     * v_barang has one row per item and location, and there is no ORDER BY. For an item held at
     * several locations, this returns whichever row SQLite yields first.
     */
    suspend fun getVBarangByKode(kode: String): v_BarangModel? =
        KeikoDatabase.getInstance().daftar<v_BarangModel>("SELECT * FROM v_barang WHERE kode = ?", kode).firstOrNull()
}

class BarangVarianRepository {
    /**
     * Runs the same query as SumberDataStok.varianSemua.
     */
    suspend fun getSemua(): List<BarangVarianEntity> =
        KeikoDatabase.getInstance().daftar<BarangVarianEntity>("SELECT * FROM t_barang_varian ORDER BY kode_barang, rowid")
}

class SupplierRepository {
    suspend fun getSupplierList(): List<SupplierEntity> =
        KeikoDatabase.getInstance().daftar<SupplierEntity>("SELECT * FROM t_supplier ORDER BY kode")
}

class CustomerRepository {
    suspend fun getCustomerList(): List<CustomerEntity> =
        KeikoDatabase.getInstance().daftar<CustomerEntity>("SELECT * FROM t_customer ORDER BY kode")
}

class JenisRepository {
    suspend fun getJenisList(): List<JenisProdukEntity> = KeikoDatabase.getInstance().jenisProdukDao().getAll()
}

class UserRepository {
    /**
     * Users flagged deleted are left out, and the rest are sorted by user_id.
     */
    suspend fun getActiveUsers(): List<UserEntity> =
        KeikoDatabase.getInstance().daftar<UserEntity>("SELECT * FROM t_user WHERE is_deleted = 0 ORDER BY user_id")
}
