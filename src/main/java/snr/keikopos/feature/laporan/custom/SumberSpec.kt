package snr.keikopos.feature.laporan.custom

import kotlinx.serialization.Serializable

/**
 * Definisi satu sumber data.
 *
 * Contoh:
 *   SumberSpec(alias="user", datasetId="users")
 *   SumberSpec(alias="cust", datasetId="customers")
 *   SumberSpec(alias="cust", datasetId="customers", induk="users",
 *              kunciInduk="id_user", kunci="id_user")
 */
@Serializable
data class SumberSpec(
    val alias: String = "",
    val datasetId: String = "",
    val induk: String?       = null,   // alias sumber induk (null = root)
    val kunciInduk: String?  = null,   // kolom FK di sumber induk
    val kunci: String?       = null,   // kolom PK/join di sumber ini
)
