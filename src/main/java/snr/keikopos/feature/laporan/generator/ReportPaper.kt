/*
 * Paper choices pairing a page-size label with millimetre dimensions, where orientation is derived
 * from width versus height rather than stored.
 */
package snr.keikopos.feature.laporan.generator

enum class ReportPaper(
    val pageSizeCss: String,
    val widthMm: Int,
    val heightMm: Int
) {
    LEGAL_PORTRAIT("Legal portrait", 216, 356),
    LEGAL_LANDSCAPE("Legal landscape", 356, 216),
    A4_PORTRAIT("A4 portrait", 210, 297),
    A4_LANDSCAPE("A4 landscape", 297, 210);

    val landscape: Boolean
        get() = widthMm > heightMm

    companion object {
        /**
         * Only Legal sizes come from this flag; A4 entries must be picked directly.
         */
        fun dariLandscape(landscape: Boolean): ReportPaper {
            return if (landscape) LEGAL_LANDSCAPE else LEGAL_PORTRAIT
        }
    }
}
