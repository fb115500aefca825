package snr.keikopos.db.entities

/** One payroll run (t_gaji_head) for a month [periode] "yyyy-MM"; [totalPph] sums its live detail rows. */
data class GajiHeadEntity(
    val noTrx: String,
    val periode: String,
    val totalPph: Double? = null,
)
