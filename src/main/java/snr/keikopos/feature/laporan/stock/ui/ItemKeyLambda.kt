/*
 * Maps a list index to the key computed for that item.
 */
package snr.keikopos.feature.laporan.stock.ui

internal class ItemKeyLambda(
    private val key: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? = key(items[idx])
}
