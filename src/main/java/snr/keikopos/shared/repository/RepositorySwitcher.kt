/*
 * Gathers the report sources and repositories held by RepositoryHelper behind one object. Every
 * property simply forwards to RepositoryHelper, so screens that take a switcher get the same
 * shared instances as the rest of the app.
 */
package snr.keikopos.shared.repository

import snr.keikopos.db.RepositoryHelper

/** The sources and repositories of [RepositoryHelper] for the screens that take a switcher; it switches nothing (one local database). */
class RepositorySwitcher {
    /**
     * These are getters, not stored copies, so each read goes to RepositoryHelper, and any
     * instance it holds at that moment is what callers receive.
     */
    val sumberDataLaporan get() = RepositoryHelper.sumberDataLaporan
    val sumberDataStok get() = RepositoryHelper.sumberDataStok
    val sumberDataMutasiStok get() = RepositoryHelper.sumberDataMutasiStok
    val sumberDataProduksi get() = RepositoryHelper.sumberDataProduksi
    val barangRepository get() = RepositoryHelper.barangRepository
    val supplierRepository get() = RepositoryHelper.supplierRepository
    val customerRepository get() = RepositoryHelper.customerRepository
    val jenisRepository get() = RepositoryHelper.jenisRepository
    val userRepository get() = RepositoryHelper.userRepository
    val penggajianRepository get() = RepositoryHelper.penggajianRepository
    val connectedAccountRepository get() = RepositoryHelper.connectedAccountRepository
    val jurnalRepository get() = RepositoryHelper.jurnalRepository
    val coARepository get() = RepositoryHelper.coARepository
}
