package snr.keikopos.db.entities

/** A line of a sales order (t_jual_order_detail). */
data class JualOrderDetailEntity(
    val noOrder: String,
    val kodeBarang: String? = null,
    val qty: Double? = null,
)
