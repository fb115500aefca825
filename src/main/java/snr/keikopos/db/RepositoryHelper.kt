package snr.keikopos.db

import snr.keikopos.shared.laporan.SumberDataStok

/** The data sources and repositories the reports read, all over the one local database. */
object RepositoryHelper {
    val sumberDataStok = SumberDataStok()
}
