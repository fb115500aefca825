package snr.keikopos.db.entities

/** A production partner, the rekanan who makes goods from the material sent (t_production_partner). */
data class ProductionPartnerEntity(
    val id: String,
    val nama: String,
    val npwp: String? = null,
)
