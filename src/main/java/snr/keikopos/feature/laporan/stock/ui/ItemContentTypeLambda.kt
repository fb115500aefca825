/*
 * Maps a list index to the content type computed for that item.
 */
package snr.keikopos.feature.laporan.stock.ui

internal class ItemContentTypeLambda(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? = contentType(items[idx])
}
