/*
 * Holds one shared instance of each report data source and repository. All are created together on
 * first access to the object. Each is built with its no-argument constructor except the journal
 * repository, which receives the chart-of-accounts repository declared above it.
 */
package snr.keikopos.db

import snr.keikopos.shared.laporan.SumberDataKasir
import snr.keikopos.shared.laporan.SumberDataLaporan
import snr.keikopos.shared.laporan.SumberDataMutasiStok
import snr.keikopos.shared.laporan.SumberDataProduksi
import snr.keikopos.shared.laporan.SumberDataStok
import snr.keikopos.shared.repository.BarangRepository
import snr.keikopos.shared.repository.BarangVarianRepository
import snr.keikopos.shared.repository.CoARepository
import snr.keikopos.shared.repository.ConnectedAccountRepository
import snr.keikopos.shared.repository.CustomReportRepository
import snr.keikopos.shared.repository.CustomerRepository
import snr.keikopos.shared.repository.JenisRepository
import snr.keikopos.shared.repository.JualOrderRepository
import snr.keikopos.shared.repository.JurnalRepository
import snr.keikopos.shared.repository.PecahStockRepository
import snr.keikopos.shared.repository.PenggajianRepository
import snr.keikopos.shared.repository.ReturBeliRepository
import snr.keikopos.shared.repository.ReturJualRepository
import snr.keikopos.shared.repository.StockOpnameRepository
import snr.keikopos.shared.repository.SupplierRepository
import snr.keikopos.shared.repository.TransferStockRepository
import snr.keikopos.shared.repository.UserRepository

/** The data sources and repositories the reports read, all over the one local database. */
object RepositoryHelper {
    /**
     * Kotlin initialises these properties in declaration order on first access to any member. The
     * first use of one therefore builds all of them.
     */
    val sumberDataLaporan = SumberDataLaporan()
    val sumberDataKasir = SumberDataKasir()
    val sumberDataStok = SumberDataStok()
    val sumberDataMutasiStok = SumberDataMutasiStok()
    /**
     * DatabaseHelper.sumberDataProduksi returns this same instance.
     */
    val sumberDataProduksi = SumberDataProduksi()
    val barangRepository = BarangRepository()
    val barangVarianRepository = BarangVarianRepository()
    val returJualRepository = ReturJualRepository()
    val returBeliRepository = ReturBeliRepository()
    val supplierRepository = SupplierRepository()
    val customerRepository = CustomerRepository()
    val jenisRepository = JenisRepository()
    val userRepository = UserRepository()
    val customReportRepository = CustomReportRepository()
    val transferStockRepository = TransferStockRepository()
    val stockOpnameRepository = StockOpnameRepository()
    val pecahStockRepository = PecahStockRepository()
    val jualOrderRepository = JualOrderRepository()
    /**
     * Must stay above jurnalRepository. Object properties initialise in order, so moving it below
     * would hand JurnalRepository an unset value.
     */
    val coARepository = CoARepository()
    /**
     * Receives the same CoARepository instance that coARepository exposes, not a new one.
     */
    val jurnalRepository = JurnalRepository(coARepository)
    val penggajianRepository = PenggajianRepository()
    val connectedAccountRepository = ConnectedAccountRepository()
}
