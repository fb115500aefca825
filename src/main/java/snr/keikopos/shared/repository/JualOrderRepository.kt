package snr.keikopos.shared.repository

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.JualOrderHeadEntity

/** Sales orders (t_jual_order_head). */
class JualOrderRepository {
    /**
     * A getter, so the instance is looked up on every query.
     */
    private val db get() = KeikoDatabase.getInstance()

    /**
     * Matched on number alone with no is_deleted filter, so a deleted order is returned too. Null
     * when absent.
     */
    suspend fun getByNoOrder(noOrder: String): JualOrderHeadEntity? =
        db.daftar<JualOrderHeadEntity>("SELECT * FROM t_jual_order_head WHERE no_order = ?", noOrder).firstOrNull()

    /** Orders dated in the period whose number or customer contains [search]; [status] null = all. */
    suspend fun getFiltered(search: String, dari: String, sampai: String, status: String?, termasukTerhapus: Boolean): List<JualOrderHeadEntity> =
        db.jualOrderHeadDao().selectFiltered(search, dari, sampai, status, 0)
}
