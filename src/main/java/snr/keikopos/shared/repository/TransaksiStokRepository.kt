package snr.keikopos.shared.repository

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.batasDari
import snr.keikopos.db.batasSampai
import snr.keikopos.models.PecahStockDetailModel
import snr.keikopos.models.PecahStockHeadModel
import snr.keikopos.models.StockOpnameModel
import snr.keikopos.models.TransferStockDetailModel
import snr.keikopos.models.TransferStockHeadModel

// Stock transfers, stock counts and stock splits of a period (deleted notes included, flagged), with their lines.

class TransferStockRepository {
    /** At most [top] notes dated in the period. */
    suspend fun getRecentHistory(top: Int, fromDate: String, toDate: String): PagedHistory<TransferStockHeadModel>? =
        PagedHistory(
            KeikoDatabase.getInstance().daftar<TransferStockHeadModel>(
                "SELECT * FROM t_transfer_stock_head WHERE tanggal BETWEEN ? AND ? ORDER BY tanggal, no_trx LIMIT ?",
                batasDari(fromDate), batasSampai(toDate), top,
            ),
        )

    /**
     * Lines of one transfer note in idx order, with no filter on deletion.
     */
    suspend fun getDetails(noTrx: String): List<TransferStockDetailModel> =
        KeikoDatabase.getInstance().daftar<TransferStockDetailModel>("SELECT * FROM t_transfer_stock_detail WHERE no_trx = ? ORDER BY idx", noTrx)
}

/**
 * Each t_stock_opname row is a count line, so [top] limits lines rather than notes. Deleted lines
 * are not filtered out.
 */
class StockOpnameRepository {
    /** At most [top] count lines dated in the period. */
    suspend fun getPagedHistory(top: Int, fromDate: String, toDate: String): PagedHistory<StockOpnameModel>? =
        PagedHistory(
            KeikoDatabase.getInstance().daftar<StockOpnameModel>(
                "SELECT * FROM t_stock_opname WHERE tanggal BETWEEN ? AND ? ORDER BY tanggal, no_trx LIMIT ?",
                batasDari(fromDate), batasSampai(toDate), top,
            ),
        )
}

/**
 * The only history here that can hide deleted notes: the flag is bound as 1 or 0, and 1 makes "? =
 * 1" pass every row. A null or empty search becomes "%%", which matches every non-null number.
 */
class PecahStockRepository {
    /** Notes dated in the period whose number contains [search] (null = all), from [offset], at most [limit]. */
    suspend fun getRecentHistory(
        search: String?,
        offset: Int,
        limit: Int,
        from: String,
        to: String,
        termasukTerhapus: Boolean,
    ): PagedHistory<PecahStockHeadModel>? =
        PagedHistory(
            KeikoDatabase.getInstance().daftar<PecahStockHeadModel>(
                "SELECT * FROM t_pecah_stock_head WHERE tanggal BETWEEN ? AND ? AND no_trx LIKE ? AND (? = 1 OR is_deleted = 0) " +
                    "ORDER BY tanggal, no_trx LIMIT ? OFFSET ?",
                batasDari(from), batasSampai(to), "%${search.orEmpty()}%", if (termasukTerhapus) 1 else 0, limit, offset,
            ),
        )

    /**
     * Lines in idx order, whether or not the note is deleted.
     */
    suspend fun getDetails(noTrx: String): List<PecahStockDetailModel> =
        KeikoDatabase.getInstance().daftar<PecahStockDetailModel>("SELECT * FROM t_pecah_stock_detail WHERE no_trx = ? ORDER BY idx", noTrx)
}
