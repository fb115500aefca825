/*
 * Reads the production tables (materials, results, work orders, partners, overhead, plans,
 * payments and returns) with the database's daftar query helper. The class keeps no fields, so
 * every call runs its query again. The *PerSpk methods group a full read by noSpk and keep the SQL
 * order inside each group. namaRekananPerId turns the partner list into an id-to-name map.
 */
package snr.keikopos.shared.laporan

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.ProductionMaterialEntity
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.db.entities.ProductionOverheadEntity
import snr.keikopos.db.entities.ProductionPartnerEntity
import snr.keikopos.db.entities.ProductionPaymentEntity
import snr.keikopos.db.entities.ProductionPlanEntity
import snr.keikopos.db.entities.ProductionResultEntity
import snr.keikopos.db.entities.ProductionReturnEntity

/** Production-side data for the reports, read from the local database. */
class SumberDataProduksi {
    /**
     * This is a getter, not a stored field, so every access asks KeikoDatabase.getInstance() for
     * the current instance.
     */
    private val db get() = KeikoDatabase.getInstance()

    /**
     * Rows with the same tanggal are ordered by rowid, so same-day rows come back in a fixed
     * order.
     */
    suspend fun bahanSemua(): List<ProductionMaterialEntity> =
        db.daftar<ProductionMaterialEntity>("SELECT * FROM t_production_material ORDER BY tanggal, rowid")

    suspend fun hasilSemua(): List<ProductionResultEntity> =
        db.daftar<ProductionResultEntity>("SELECT * FROM t_production_result ORDER BY tanggal, rowid")

    suspend fun spkSemua(): List<ProductionOrderEntity> =
        db.daftar<ProductionOrderEntity>("SELECT * FROM t_production_order ORDER BY tanggal, no_spk")

    suspend fun rekananSemua(): List<ProductionPartnerEntity> =
        db.daftar<ProductionPartnerEntity>("SELECT * FROM t_production_partner ORDER BY nama")

    suspend fun overheadSemua(): List<ProductionOverheadEntity> =
        db.daftar<ProductionOverheadEntity>("SELECT * FROM t_production_overhead ORDER BY no_spk, rowid")

    suspend fun planSemua(): List<ProductionPlanEntity> =
        db.daftar<ProductionPlanEntity>("SELECT * FROM t_production_plan ORDER BY no_spk, rowid")

    suspend fun bayarSemua(): List<ProductionPaymentEntity> =
        db.daftar<ProductionPaymentEntity>("SELECT * FROM t_production_payment ORDER BY tanggal, rowid")

    /**
     * If two partners share an id, associate keeps the last one. The list is sorted by nama, so
     * the name that sorts later wins.
     */
    suspend fun namaRekananPerId(): Map<String, String> = rekananSemua().associate { it.id to it.nama }

    suspend fun unitById(id: String): BarangUnitEntity? =
        db.daftar<BarangUnitEntity>("SELECT * FROM t_barang_unit WHERE id = ?", id).firstOrNull()

    /**
     * Each work order's list keeps the query's tanggal, rowid order. A work order with no material
     * rows has no key, so callers get null from the map, not an empty list.
     */
    suspend fun bahanPerSpk(): Map<String, List<ProductionMaterialEntity>> = bahanSemua().groupBy { it.noSpk }

    suspend fun hasilPerSpk(): Map<String, List<ProductionResultEntity>> = hasilSemua().groupBy { it.noSpk }

    suspend fun bayarPerSpk(): Map<String, List<ProductionPaymentEntity>> = bayarSemua().groupBy { it.noSpk }

    suspend fun returPerSpk(): Map<String, List<ProductionReturnEntity>> =
        db.daftar<ProductionReturnEntity>("SELECT * FROM t_production_return ORDER BY tanggal, rowid").groupBy { it.noSpk }
}
