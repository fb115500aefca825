package snr.keikopos.feature.laporan.kartu

/**
 * Movements grouped under one counterparty name, with an optional locked opening balance.
 */
data class MutasiLawan(
    val nama: String,
    val mutasi: List<MutasiKartu>,
    // Saldo awal yang dikunci — null = tidak dikunci.
    val saldoAwalTerkunci: Double? = null,
)
