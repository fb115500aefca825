package snr.keikopos.shared.repository

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.batasDari
import snr.keikopos.db.batasSampai
import snr.keikopos.models.ReturBeliDetailModel
import snr.keikopos.models.ReturBeliHeadModel
import snr.keikopos.models.ReturJualDetailModel
import snr.keikopos.models.ReturJualHeadModel

/** One page of a history list. */
data class PagedHistory<T>(val items: List<T>)

/** Sales returns: notes of a period (deleted ones included, flagged) and their lines. */
class ReturJualRepository {
    /** [page] counts from 1; [search] matches the note number or the customer. */
    suspend fun getPagedHistory(search: String = "", page: Int = 1, pageSize: Int, dateStart: String, dateEnd: String): PagedHistory<ReturJualHeadModel>? =
        PagedHistory(
            KeikoDatabase.getInstance().daftar<ReturJualHeadModel>(
                "SELECT * FROM t_retur_jual_head WHERE tanggal BETWEEN ? AND ? AND (no_trx LIKE ? OR COALESCE(nama_customer, customer, '') LIKE ?) " +
                    "ORDER BY tanggal, no_trx LIMIT ? OFFSET ?",
                batasDari(dateStart), batasSampai(dateEnd), "%$search%", "%$search%", pageSize, (page - 1) * pageSize,
            ),
        )

    /**
     * Lines of note [noTrx] in idx order. No is_deleted filter applies, so a deleted note's lines
     * still come back.
     */
    suspend fun getDetails(noTrx: String): List<ReturJualDetailModel>? =
        KeikoDatabase.getInstance().daftar<ReturJualDetailModel>("SELECT * FROM t_retur_jual_detail WHERE no_trx = ? ORDER BY idx", noTrx)
}

/** Purchase returns: notes of a period (deleted ones included, flagged) and their lines. */
class ReturBeliRepository {
    /** [page] counts from 1; [search] matches the note number or the supplier. */
    suspend fun getPagedHistory(search: String = "", page: Int = 1, pageSize: Int, dateStart: String, dateEnd: String): PagedHistory<ReturBeliHeadModel>? =
        PagedHistory(
            KeikoDatabase.getInstance().daftar<ReturBeliHeadModel>(
                "SELECT * FROM t_retur_beli_head WHERE tanggal BETWEEN ? AND ? AND (no_trx LIKE ? OR COALESCE(nama_supplier, supplier, '') LIKE ?) " +
                    "ORDER BY tanggal, no_trx LIMIT ? OFFSET ?",
                batasDari(dateStart), batasSampai(dateEnd), "%$search%", "%$search%", pageSize, (page - 1) * pageSize,
            ),
        )

    /**
     * Lines of note [noTrx] in idx order. As with sales returns, a deleted note's lines are
     * returned too.
     */
    suspend fun getDetails(noTrx: String): List<ReturBeliDetailModel>? =
        KeikoDatabase.getInstance().daftar<ReturBeliDetailModel>("SELECT * FROM t_retur_beli_detail WHERE no_trx = ? ORDER BY idx", noTrx)
}
