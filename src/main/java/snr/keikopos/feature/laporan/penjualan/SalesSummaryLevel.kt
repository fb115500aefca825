package snr.keikopos.feature.laporan.penjualan

/** Tingkat detail laporan penjualan */
enum class SalesSummaryLevel {
    /** Summary saja */
    NO_DETAIL,
    /**
     * Declaration order matters, because the builder compares levels with >=.
     */
    SUMMARY,
    /** Summary + Detail + informasi harga terjual, subtotal, diskon */
    WITH_DETAIL,
    /** Summary + Detail + HPP + laba kotor */
    MORE_DETAIL,
    /** Sales summary by BKP / Non BKP */
    BKP_NON_BKP
}
