/*
 * Looks up the account row set for a function code in t_connected_account. It returns the first
 * match, or null when nothing is set for that code.
 */
package snr.keikopos.shared.repository

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.ConnectedAccountEntity

/** Accounts set per function code (t_connected_account). */
class ConnectedAccountRepository {
    suspend fun getByFunctionCode(code: String): ConnectedAccountEntity? =
        KeikoDatabase.getInstance()
            .daftar<ConnectedAccountEntity>("SELECT * FROM t_connected_account WHERE function_code = ?", code)
            .firstOrNull()
}
