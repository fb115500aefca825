package snr.keikopos.models

/** Rekap harian satu kasir (t_sales_daily_user): komponen kas dan penjualan hingga setoran dan selisih. */
data class RSalesDailyUser(
    val id: String = "",
    val userId: String? = null,
    val tanggal: String? = null,
    val modal: Double? = null,
    val jual: Double? = null,
    val jualTunai: Double? = null,
    val jualNonTunai: Double? = null,
    val returJual: Double? = null,
    val piutang: Double? = null,
    val beli: Double? = null,
    val hutang: Double? = null,
    val biayaOperasional: Double? = null,
    val kasMasuk: Double? = null,
    val kasKeluar: Double? = null,
    val tunai: Double? = null,
    val nonTunai: Double? = null,
    val setoran: Double? = null,
    val selisih: Double? = null,
)
