package snr.keikopos.feature.laporan.stock.ui

internal class ItemKeyLambda(
    private val key: (kotlin.Any) -> kotlin.Any?,
    private val items: kotlin.collections.List<kotlin.Any>,
) : (Int) -> kotlin.Any? {
    /**
     * Maps a list index to the item's key; idx must be within items.
     */
    override fun invoke(idx: Int): kotlin.Any? = key(items[idx])
}
