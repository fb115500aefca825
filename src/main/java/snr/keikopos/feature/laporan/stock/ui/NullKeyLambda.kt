package snr.keikopos.feature.laporan.stock.ui

// Content type default: selalu null.

internal class NullKeyLambda : (kotlin.Any) -> kotlin.Any? {
    /**
     * Gives every item the same null content type.
     */
    override fun invoke(barang: kotlin.Any): kotlin.Any? = null
}
