package snr.keikopos.feature.laporan.stock.ui

// Content type default: selalu null.

internal class NullContentTypeLambda : (Any) -> Any? {
    /**
     * Gives every item the same null content type.
     */
    override fun invoke(barang: Any): Any? = null
}
