package snr.keikopos.shared.repository

import kotlin.math.abs

/** Change against the comparison value in percent of its magnitude; null when there is none. */
private fun persen(selisih: Double, pembanding: Double): Double? =
    if (pembanding == 0.0) null else selisih / abs(pembanding) * 100

/** A balance-sheet account's balance on its natural side at a date and at the comparison date. */
data class NeracaItem(
    val kodeAkun: String,
    val namaAkun: String,
    val namaCategory: String,
    val namaGroup: String,
    val namaHeader: String,
    val saldo: Double,
    val saldoPrev: Double = 0.0,
    val selisih: Double = saldo - saldoPrev,
    val persentase: Double? = persen(selisih, saldoPrev),
)

/** A profit-and-loss total for the period and the comparison period. */
data class NilaiBanding(
    val current: Double,
    val previous: Double = 0.0,
    val selisih: Double = current - previous,
    val persentase: Double? = persen(selisih, previous),
)

/** One profit-and-loss account; amounts are positive on the account's natural side. */
data class LabaRugiItem(
    val kodeAkun: String,
    val namaAkun: String,
    val nominal: Double,
    val nominalPrev: Double = 0.0,
    val selisih: Double = nominal - nominalPrev,
    val persentase: Double? = persen(selisih, nominalPrev),
)

/** Profit and loss: section totals are the sums of their items, labaKotor = pendapatan − hpp, labaBersih = labaKotor − biaya. */
data class LabaRugiData(
    val pendapatan: NilaiBanding,
    val hpp: NilaiBanding,
    val labaKotor: NilaiBanding,
    val biayaOperasional: NilaiBanding,
    val labaBersih: NilaiBanding,
    val pendapatanItems: List<LabaRugiItem>,
    val hppItems: List<LabaRugiItem>,
    val biayaItems: List<LabaRugiItem>,
)

/** One row of the month-by-month profit and loss; a month without movement is null. */
data class MultiBulanItem(
    val namaAkun: String,
    val perBulan: Map<Int, Double?>,
    val totalYtd: Double?,
    val isTotal: Boolean = false,
    val isHeader: Boolean = false,
)

/** Profit and loss of one year per month (1..12); biaya includes HPP. */
data class LabaRugiMultiBulanData(
    val activeMonths: List<Int>,
    val pendapatanItems: List<MultiBulanItem>,
    val biayaItems: List<MultiBulanItem>,
    val labaBersihPerBulan: Map<Int, Double>,
    val labaBersihYtd: Double,
)

/** Trial balance row: saldoAkhir = saldoAwal ± (debit − kredit) by the account's natural side. */
data class NeracaMutasiItem(
    val kodeAkun: String,
    val namaAkun: String,
    val namaCategory: String,
    val namaGroup: String,
    val saldoAwal: Double,
    val debitMutasi: Double,
    val kreditMutasi: Double,
    val saldoAkhir: Double,
)

/** One cash-flow line: inflow positive, outflow negative. */
data class ArusKasItem(val nama: String, val jumlah: Double)

/** Cash flow of a period: kasAkhir = kasAwal + kenaikanBersih (the sum of all items). */
data class ArusKasData(
    val operasi: List<ArusKasItem>,
    val investasi: List<ArusKasItem>,
    val pendanaan: List<ArusKasItem>,
    val kenaikanBersih: Double,
    val kasAwal: Double,
    val kasAkhir: Double,
)

/** One change of equity; the amount is positive in both lists. */
data class PerubahanModalItem(val nama: String, val jumlah: Double)

/** Statement of changes in equity: modalAkhir = modalAwal + Σpenambahan − Σpengurangan. */
data class PerubahanModalData(
    val modalAwal: Double,
    val penambahan: List<PerubahanModalItem>,
    val pengurangan: List<PerubahanModalItem>,
    val modalAkhir: Double,
)

/** One ledger line with the running balance after it. */
data class BukuBesarItem(
    val tanggal: String,
    val noTrx: String,
    val keterangan: String,
    val debet: Double,
    val kredit: Double,
    val saldoBerjalan: Double,
)

/** General ledger of one account: opening balance and the period's lines. */
data class BukuBesarInfo(
    val kodeAkun: String,
    val namaAkun: String,
    val saldoAwal: Double,
    val items: List<BukuBesarItem>,
)
