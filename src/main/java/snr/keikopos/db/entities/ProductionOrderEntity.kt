package snr.keikopos.db.entities

/** A production order, the SPK (t_production_order); status OPEN/IN_PROGRESS/COMPLETED/CANCELLED, tipeProduksi "TITIP" when a rekanan makes it. */
data class ProductionOrderEntity(
    val noSpk: String,
    val tanggal: String? = null,
    val tglKirim: String? = null,
    val tglTerima: String? = null,
    val tglMulai: String? = null,
    val tglSelesai: String? = null,
    val status: String = "OPEN",
    val tipeProduksi: String = "",
    val rekananId: String? = null,
    val noNota: String? = null,
    val kodeProduk: String = "",
    val kodeProduksi: String? = null,
    val lokasi: String? = null,
    val keterangan: String? = null,
    val qtyRencana: Double = 0.0,
    val qtySelesai: Double = 0.0,
    val qtyGagal: Double = 0.0,
    val feeRekanan: Double = 0.0,
    val jasaDibayar: Double = 0.0,
    val klaimRekanan: Double = 0.0,
    val nilaiNota: Double = 0.0,
)
