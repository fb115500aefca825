package snr.keikopos.db.entities

/** The account set for a function code (t_connected_account), e.g. HUTANG_PPN. */
data class ConnectedAccountEntity(
    val functionCode: String,
    val kodeAkun: String? = null,
)
