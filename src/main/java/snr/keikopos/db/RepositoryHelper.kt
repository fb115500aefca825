package snr.keikopos.db

import snr.keikopos.shared.laporan.SumberDataStok
import snr.keikopos.shared.repository.BarangRepository
import snr.keikopos.shared.repository.CustomerRepository
import snr.keikopos.shared.repository.JenisRepository
import snr.keikopos.shared.repository.SupplierRepository
import snr.keikopos.shared.repository.UserRepository

/** The data sources and repositories the reports read, all over the one local database. */
object RepositoryHelper {
    val sumberDataStok = SumberDataStok()
    val barangRepository = BarangRepository()
    val supplierRepository = SupplierRepository()
    val customerRepository = CustomerRepository()
    val jenisRepository = JenisRepository()
    val userRepository = UserRepository()
}
