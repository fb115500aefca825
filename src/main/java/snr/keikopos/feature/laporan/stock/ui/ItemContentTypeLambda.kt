package snr.keikopos.feature.laporan.stock.ui

internal class ItemContentTypeLambda(
    private val contentType: (kotlin.Any) -> kotlin.Any?,
    private val items: kotlin.collections.List<kotlin.Any>,
) : (Int) -> kotlin.Any? {
    /**
     * Maps a list index to the item's content type; idx must be within items.
     */
    override fun invoke(idx: Int): kotlin.Any? = contentType(items[idx])
}
