/*
 * Holds a set of on/off switches plus a period mode string, and derives whether any filter beyond
 * the period one is switched on.
 */
package snr.keikopos.feature.laporan

/**
 * Every switch defaults to false and periodeMode to empty. hasAnyAdditionalFilter is recomputed on
 * each read as the OR of fifteen switches, and showPeriode is also left out. For example,
 * FilterConfig(showPeriode = true) yields false, while adding showSort = true yields true.
 */
data class FilterConfig(
    val showPeriode: Boolean = false,
    val periodeMode: String = "",
    val showJenis: Boolean = false,
    val showLokasi: Boolean = false,
    val showSupplier: Boolean = false,
    val showCustomer: Boolean = false,
    val showBarang: Boolean = false,
    val showSort: Boolean = false,
    val showUserId: Boolean = false,
    val showStatus: Boolean = false,
    val showAkun: Boolean = false,
    val showCompareMode: Boolean = false,
    val showTipeProduksi: Boolean = false,
    val showMutasiFilter: Boolean = false,
    val showTipeCustomer: Boolean = false,
    val showUnit: Boolean = false,
    val showBarcode: Boolean = false,
    val showNoDo: Boolean = false,
    val showMinAge: Boolean = false,
    val showHideStokSistem: Boolean = false,
) {
    // showAkun, showCompareMode and showTipeCustomer are not counted here
    val hasAnyAdditionalFilter: Boolean get() =
        showJenis || showLokasi || showSupplier || showCustomer || showBarang ||
        showSort || showUserId || showStatus || showTipeProduksi || showMutasiFilter ||
        showUnit || showBarcode || showNoDo || showMinAge || showHideStokSistem
}
