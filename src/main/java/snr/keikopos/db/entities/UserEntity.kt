/*
 * Holds one user record: a required id, an optional name and level, and a deleted flag.
 */
package snr.keikopos.db.entities

data class UserEntity(
    val userId: String,
    val userName: String? = null,
    val level: String? = null,
    val isDeleted: Int = 0,
)
