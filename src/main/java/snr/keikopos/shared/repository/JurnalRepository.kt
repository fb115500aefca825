/*
 * Builds the accounting reports from journal lines: balance sheet, profit and loss, month-by-month
 * profit and loss, trial balance, cash flow, changes in equity and the ledger. CoARepository
 * supplies the chart of accounts. mutasi sums the live lines of a time range into a per-account
 * (debet, kredit) map. saldo turns that map into a signed balance on the account's natural side,
 * and laba turns it into profit. Period bounds go through batasDari and batasSampai, and opening
 * balances use sebelum to end at the day before the period. Every report reloads the chart and
 * reruns its queries; nothing is cached.
 */
package snr.keikopos.shared.repository

import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.batasDari
import snr.keikopos.db.batasSampai
import snr.keikopos.db.entities.AkunEntity
import snr.keikopos.db.entities.JurnalDetailEntity
import snr.keikopos.db.entities.JurnalHeadEntity

/** The chart of accounts (t_akun). */
class CoARepository {
    /**
     * This is a cold flow: the query runs each time the flow is collected and emits one list. The
     * reports here read it with first().
     */
    fun getAllAkun(): Flow<List<AkunEntity>> = flow {
        emit(KeikoDatabase.getInstance().daftar<AkunEntity>("SELECT * FROM t_akun ORDER BY kode_akun"))
    }
}

/**
 * Journals (t_jurnal_head / t_jurnal_detail) and the accounting reports computed from them.
 * Only live heads and lines count; dates are "yyyy-MM-dd" and a period covers both whole days.
 */
class JurnalRepository(private val coa: CoARepository) {
    /**
     * This is a getter, so each query asks KeikoDatabase for the current instance.
     */
    private val db get() = KeikoDatabase.getInstance()

    /** Heads dated [dariMs]..[sampaiMs] (epoch ms, local time), deleted ones included. */
    suspend fun getHeadsByPeriod(dariMs: Long, sampaiMs: Long): List<JurnalHeadEntity> =
        getHeads(waktu(dariMs), waktu(sampaiMs))

    /** Heads dated [dari]..[sampai], deleted ones included. */
    suspend fun getHeads(dari: String, sampai: String): List<JurnalHeadEntity> =
        db.daftar<JurnalHeadEntity>(
            "SELECT * FROM t_jurnal_head WHERE tanggal >= ? AND tanggal <= ? ORDER BY tanggal, no_trx",
            batasDari(dari), batasSampai(sampai),
        )

    /** Lines of the heads dated [dari]..[sampai], with the account name from the chart. */
    suspend fun getDetails(dari: String, sampai: String): List<JurnalDetailEntity> =
        db.daftar<JurnalDetailEntity>(
            "SELECT d.head_id, d.idx, d.kode_akun, COALESCE(a.nama, '') AS nama_akun, d.keterangan, d.debet, d.kredit, d.is_deleted " +
                "FROM t_jurnal_detail d JOIN t_jurnal_head h ON h.id = d.head_id LEFT JOIN t_akun a ON a.kode_akun = d.kode_akun " +
                "WHERE h.tanggal >= ? AND h.tanggal <= ?",
            batasDari(dari), batasSampai(sampai),
        )

    /** Balance sheet at [tanggal] (and at [tanggalBanding]); the profit not yet closed is a PASSIVA row "Laba Berjalan". */
    suspend fun neraca(tanggal: String, tanggalBanding: String? = null): List<NeracaItem> {
        val akun = coa.getAllAkun().first()
        // mutasi gets an empty lower bound here, so the balance adds up lines from the start of
        // the journal to the end of tanggal, not just one period.
        val kini = mutasi("", batasSampai(tanggal))
        // Without tanggalBanding the comparison map is empty, so saldoPrev is 0 on every row.
        val lalu = tanggalBanding?.let { mutasi("", batasSampai(it)) } ?: emptyMap()
        // The first MODAL-typed account only lends its group name to the Laba Berjalan row. If no
        // such account exists, the group is "Modal".
        val modal = akun.firstOrNull { it.tipe == "MODAL" }
        val items = akun.filter { it.namaCategory.uppercase() in NERACA }.map {
            NeracaItem(it.kodeAkun, it.nama.orEmpty(), it.namaCategory, it.namaGroup, it.namaHeader, saldo(it, kini), saldo(it, lalu))
        }
        // Laba Berjalan is kredit − debet summed over the PENDAPATAN, HPP and BIAYA accounts up to
        // the date. For example, revenue kredit 1000 and expense debet 300 give 700.
        val laba = NeracaItem("", "Laba Berjalan", "PASSIVA", modal?.namaGroup ?: "Modal", "Laba Berjalan", laba(akun, kini), laba(akun, lalu))
        // Rows that are zero at both dates are dropped, and this applies to Laba Berjalan too.
        return (items + laba).filter { it.saldo != 0.0 || it.saldoPrev != 0.0 }
    }

    /** Profit and loss of [dari]..[sampai], compared with [banding] (dari, sampai) when given. */
    suspend fun labaRugi(dari: String, sampai: String, banding: Pair<String, String>? = null): LabaRugiData {
        val akun = coa.getAllAkun().first()
        // Unlike neraca, this range has a lower bound, so the figures are the movements inside
        // dari..sampai only.
        val kini = mutasi(batasDari(dari), batasSampai(sampai))
        val lalu = banding?.let { mutasi(batasDari(it.first), batasSampai(it.second)) } ?: emptyMap()
        // The category match ignores case, and accounts that are zero in both periods are dropped.
        // saldo puts PENDAPATAN on the kredit side and HPP and BIAYA on the debet side. For
        // example, revenue kredit 5000 and debet 200 give nominal 4800.
        fun bagian(kategori: String) = akun.filter { it.namaCategory.equals(kategori, true) }
            .map { LabaRugiItem(it.kodeAkun, it.nama.orEmpty(), saldo(it, kini), saldo(it, lalu)) }
            .filter { it.nominal != 0.0 || it.nominalPrev != 0.0 }
        fun total(items: List<LabaRugiItem>) = NilaiBanding(items.sumOf { it.nominal }, items.sumOf { it.nominalPrev })
        val pendapatanItems = bagian("PENDAPATAN")
        val hppItems = bagian("HPP")
        val biayaItems = bagian("BIAYA")
        val pendapatan = total(pendapatanItems)
        val hpp = total(hppItems)
        val biaya = total(biayaItems)
        // For example, pendapatan 4800 and hpp 3000 give labaKotor 1800. With biaya 500,
        // labaBersih is 1300. Each NilaiBanding works out its own selisih and persentase from its
        // default arguments.
        val labaKotor = NilaiBanding(pendapatan.current - hpp.current, pendapatan.previous - hpp.previous)
        val labaBersih = NilaiBanding(labaKotor.current - biaya.current, labaKotor.previous - biaya.previous)
        return LabaRugiData(pendapatan, hpp, labaKotor, biaya, labaBersih, pendapatanItems, hppItems, biayaItems)
    }

    /** Profit and loss of [tahun] per month; the months shown are those with movement on a P&L account. */
    suspend fun labaRugiMultiBulan(tahun: Int): LabaRugiMultiBulanData {
        // Only P&L accounts are kept, so balance-sheet lines neither make a month active nor
        // produce rows.
        val akun = coa.getAllAkun().first().filter { it.namaCategory.uppercase() in LABA_RUGI }
        // This runs one mutasi query per calendar month, twelve in all, each from the month's
        // first day to its last day.
        val perBulan = (1..12).associateWith { b ->
            YearMonth.of(tahun, b).let { mutasi(batasDari(it.atDay(1).toString()), batasSampai(it.atEndOfMonth().toString())) }
        }
        // A month is active when any P&L account has a live line in it. Inactive months are left
        // out of every map below rather than shown as zero.
        val aktif = perBulan.filterValues { m -> akun.any { it.kodeAkun in m } }.keys.toList()
        fun baris(a: AkunEntity): MultiBulanItem {
            // null marks an active month in which this account had no line, which is different
            // from a balance of 0. totalYtd sums only the non-null months.
            val nilai = aktif.associateWith { b -> perBulan.getValue(b).let { m -> if (a.kodeAkun in m) saldo(a, m) else null } }
            return MultiBulanItem(a.nama.orEmpty(), nilai, nilai.values.filterNotNull().sum())
        }
        // Rows whose account has no line in any active month are dropped.
        fun isi(kategori: String) = akun.filter { it.namaCategory.equals(kategori, true) }.map(::baris).filter { it.perBulan.values.any { v -> v != null } }
        // total counts null months as 0, so its perBulan has a number for every active month.
        fun total(nama: String, items: List<MultiBulanItem>) =
            MultiBulanItem(nama, aktif.associateWith { b -> items.sumOf { it.perBulan[b] ?: 0.0 } }, items.sumOf { it.totalYtd ?: 0.0 }, isTotal = true)
        fun kepala(nama: String, items: List<MultiBulanItem>) =
            if (items.isEmpty()) emptyList() else listOf(MultiBulanItem(nama, emptyMap(), null, isHeader = true)) + items
        val pendapatan = isi("PENDAPATAN")
        val hpp = isi("HPP")
        val biaya = isi("BIAYA")
        val totalPendapatan = total("Total Pendapatan", pendapatan)
        // Total Biaya combines HPP and BIAYA.
        val totalBiaya = total("Total Biaya", hpp + biaya)
        // The !! is safe because total fills perBulan for every aktif month. For example, March
        // pendapatan 900 and total biaya 400 give 500.
        val laba = aktif.associateWith { b -> totalPendapatan.perBulan.getValue(b)!! - totalBiaya.perBulan.getValue(b)!! }
        // A section with no rows becomes an empty list, so no lone total line appears. kepala adds
        // a header only above a non-empty group.
        return LabaRugiMultiBulanData(
            activeMonths = aktif,
            pendapatanItems = if (pendapatan.isEmpty()) emptyList() else pendapatan + totalPendapatan,
            biayaItems = if (hpp.isEmpty() && biaya.isEmpty()) emptyList()
            else kepala("Harga Pokok Penjualan", hpp) + kepala("Biaya Operasional", biaya) + totalBiaya,
            labaBersihPerBulan = laba,
            labaBersihYtd = laba.values.sum(),
        )
    }

    /** Trial balance of [dari]..[sampai]: accounts with an opening balance or movement. */
    suspend fun neracaMutasi(dari: String, sampai: String): List<NeracaMutasiItem> {
        // The opening balance covers every live line up to the end of the day before dari.
        val awal = mutasi("", sebelum(dari))
        val periode = mutasi(batasDari(dari), batasSampai(sampai))
        return coa.getAllAkun().first().map { a ->
            val saldoAwal = saldo(a, awal)
            // These are the raw debit and kredit sums of the period, unsigned, for the trial
            // balance columns. An account with no lines gets 0 and 0.
            val (d, k) = periode[a.kodeAkun] ?: (0.0 to 0.0)
            // For example, an AKTIVA account with opening 1000, debit 300 and kredit 100 ends at
            // 1200. A PASSIVA account with the same figures ends at 800.
            NeracaMutasiItem(a.kodeAkun, a.nama.orEmpty(), a.namaCategory, a.namaGroup, saldoAwal, d, k, saldoAwal + saldo(a, periode))
        }.filter { it.saldoAwal != 0.0 || it.debitMutasi != 0.0 || it.kreditMutasi != 0.0 }
    }

    /**
     * Cash flow of [dari]..[sampai] (indirect method): each non-cash account moves cash by its
     * kredit − debet; P&L accounts make the "Laba Bersih" line, INVESTASI accounts the investing
     * section, PENDANAAN and MODAL accounts the financing section, the rest operations.
     */
    suspend fun arusKas(dari: String, sampai: String): ArusKasData {
        val akun = coa.getAllAkun().first()
        val awal = mutasi("", sebelum(dari))
        val periode = mutasi(batasDari(dari), batasSampai(sampai))
        // Cash effect is kredit − debet. A debit that raises an asset counts as cash used
        // (negative), and a kredit that raises a liability counts as cash received. An account
        // with no lines gives 0.
        fun item(a: AkunEntity) = ArusKasItem(a.nama.orEmpty(), periode[a.kodeAkun]?.let { it.second - it.first } ?: 0.0)
        // Only non-KAS balance-sheet accounts are kept, because the cash accounts are what the
        // statement explains.
        val neraca = akun.filter { it.namaCategory.uppercase() in NERACA && it.tipe != "KAS" }
        // The operating section starts with the period's profit, then lists every non-cash
        // balance-sheet account whose tipe is not INVESTASI, PENDANAAN or MODAL.
        val operasi = listOf(ArusKasItem("Laba Bersih", laba(akun, periode))) +
            neraca.filter { it.tipe !in setOf("INVESTASI", "PENDANAAN", "MODAL") }.map(::item)
        val investasi = neraca.filter { it.tipe == "INVESTASI" }.map(::item)
        val pendanaan = neraca.filter { it.tipe == "PENDANAAN" || it.tipe == "MODAL" }.map(::item)
        // The sum is taken before zero lines are dropped, and dropping zeros does not change it.
        val kenaikan = (operasi + investasi + pendanaan).sumOf { it.jumlah }
        // Opening cash is the KAS accounts' balance up to the day before dari. For example,
        // kasAwal 2000 and kenaikan −300 give kasAkhir 1700.
        val kasAwal = akun.filter { it.tipe == "KAS" }.sumOf { saldo(it, awal) }
        fun bukanNol(items: List<ArusKasItem>) = items.filter { it.jumlah != 0.0 }
        return ArusKasData(bukanNol(operasi), bukanNol(investasi), bukanNol(pendanaan), kenaikan, kasAwal, kasAwal + kenaikan)
    }

    /** Changes in equity over [dari]..[sampai]: MODAL accounts plus the profit not yet closed. */
    suspend fun perubahanModal(dari: String, sampai: String): PerubahanModalData {
        val akun = coa.getAllAkun().first()
        val awal = mutasi("", sebelum(dari))
        val periode = mutasi(batasDari(dari), batasSampai(sampai))
        val modal = akun.filter { it.tipe == "MODAL" }
        // Each MODAL account's movement in the period, plus the period's profit, is one candidate
        // change.
        val gerak = modal.map { PerubahanModalItem(it.nama.orEmpty(), saldo(it, periode)) } +
            PerubahanModalItem("Laba Bersih", laba(akun, periode))
        // A zero movement goes into neither list.
        val penambahan = gerak.filter { it.jumlah > 0 }
        // Decreases are stored as positive amounts, and a loss is renamed. For example, a profit
        // of −250 becomes Rugi Bersih 250.
        val pengurangan = gerak.filter { it.jumlah < 0 }
            .map { PerubahanModalItem(if (it.nama == "Laba Bersih") "Rugi Bersih" else it.nama, -it.jumlah) }
        // Opening equity is the MODAL balances before dari plus all profit before dari. For
        // example, 10000 + 1500 = 11500, and with Laba Bersih 800 added, modalAkhir is 12300.
        val modalAwal = modal.sumOf { saldo(it, awal) } + laba(akun, awal)
        return PerubahanModalData(modalAwal, penambahan, pengurangan, modalAwal + penambahan.sumOf { it.jumlah } - pengurangan.sumOf { it.jumlah })
    }

    /** Ledger of [kodeAkun] over [dari]..[sampai], the running balance starting from the balance before [dari]. */
    suspend fun bukuBesar(kodeAkun: String, dari: String, sampai: String): BukuBesarInfo {
        // An unknown code throws instead of returning an empty ledger.
        val a = coa.getAllAkun().first().firstOrNull { it.kodeAkun == kodeAkun }
            ?: throw IllegalArgumentException("Akun $kodeAkun tidak ada di bagan akun")
        val saldoAwal = saldo(a, mutasi("", sebelum(dari)))
        // The map lambda updates this running balance. map walks the list in query order, so each
        // line carries the balance after it.
        var saldo = saldoAwal
        // A line with an empty keterangan falls back to the head's keterangan. Ordering by date,
        // transaction number and idx fixes the order of the running balance. For example, a
        // debit-normal account with opening 500, then debet 200 and kredit 50, runs 700 and then
        // 650.
        val items = db.query(
            "SELECT h.tanggal, h.no_trx, CASE WHEN d.keterangan = '' THEN h.keterangan ELSE d.keterangan END, d.debet, d.kredit " +
                "FROM t_jurnal_detail d JOIN t_jurnal_head h ON h.id = d.head_id " +
                "WHERE h.is_deleted = 0 AND d.is_deleted = 0 AND d.kode_akun = ? AND h.tanggal >= ? AND h.tanggal <= ? " +
                "ORDER BY h.tanggal, h.no_trx, d.idx",
            kodeAkun, batasDari(dari), batasSampai(sampai),
        ) { BukuBesarItem(it.getString(1), it.getString(2), it.getString(3), it.getDouble(4), it.getDouble(5), 0.0) }
            .map { saldo += if (debitNormal(a)) it.debet - it.kredit else it.kredit - it.debet; it.copy(saldoBerjalan = saldo) }
        return BukuBesarInfo(a.kodeAkun, a.nama.orEmpty(), saldoAwal, items)
    }

    /** Debet and kredit per account of the live lines dated [dari]..[sampai] (full timestamps). */
    private suspend fun mutasi(dari: String, sampai: String): Map<String, Pair<Double, Double>> =
        db.query(
            "SELECT d.kode_akun, SUM(d.debet), SUM(d.kredit) FROM t_jurnal_detail d JOIN t_jurnal_head h ON h.id = d.head_id " +
                "WHERE h.is_deleted = 0 AND d.is_deleted = 0 AND h.tanggal >= ? AND h.tanggal <= ? GROUP BY d.kode_akun",
            dari, sampai,
        ) { it.getString(1) to (it.getDouble(2) to it.getDouble(3)) }.toMap()

    /**
     * AKTIVA, HPP and BIAYA are debit-side. Every other category is credit-side. The category is
     * uppercased before it is compared.
     */
    private fun debitNormal(a: AkunEntity) = a.namaCategory.uppercase() in setOf("AKTIVA", "HPP", "BIAYA")

    /** Balance of [a] on its natural side from the movements [m]. */
    private fun saldo(a: AkunEntity, m: Map<String, Pair<Double, Double>>): Double {
        // An account with no entry in m has a balance of 0, whichever side it is on.
        val (d, k) = m[a.kodeAkun] ?: return 0.0
        return if (debitNormal(a)) d - k else k - d
    }

    /** Profit of the movements [m]: kredit − debet over the P&L accounts. */
    private fun laba(akun: List<AkunEntity>, m: Map<String, Pair<Double, Double>>): Double =
        akun.filter { it.namaCategory.uppercase() in LABA_RUGI }.sumOf { a -> m[a.kodeAkun]?.let { it.second - it.first } ?: 0.0 }

    /** End of the day before [dari]. */
    private fun sebelum(dari: String) = batasSampai(LocalDate.parse(dari.take(10)).minusDays(1).toString())

    /**
     * Formats the epoch ms in the device's default time zone as a "yyyy-MM-dd HH:mm:ss" string.
     */
    private fun waktu(ms: Long) =
        Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

    private companion object {
        // Both sets are checked against the uppercased namaCategory, so they must stay in
        // uppercase.
        val NERACA = setOf("AKTIVA", "PASSIVA")
        val LABA_RUGI = setOf("PENDAPATAN", "HPP", "BIAYA")
    }
}
