/*
 * Builds the receivable card for one or all customers. Sales still owing money become debit rows
 * and payments become credit rows. Each customer also gets an opening balance, and the lot goes to
 * susunKartuMutasi for layout. Every data load blocks through runBlocking. Rows are grouped by
 * customer name, and the opening balance is reached through a name-to-code map.
 */
package snr.keikopos.feature.laporan.kartu

import kotlinx.coroutines.runBlocking
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.shared.saldo.SaldoAwalPihak

// ============================================================
// KARTU PIUTANG
// ============================================================

fun generateKartuPiutang(
    selectedCustomer: String,
    dari: String,
    sampai: String,
    fmt: (Double) -> String
): ListReportData {
    val db = DatabaseHelper.database
    val sumber = RepositoryHelper.sumberDataLaporan
    val tanggalSaldoAwal = runBlocking { SaldoAwalPihak.muatTanggal(db.settingTokoDao()) }
    // Mutasi dibaca sejak tanggal saldo awal (jika ada) agar saldo berjalan tetap benar
    val awalKartu = tanggalSaldoAwal.ifBlank { null }
    // A missing customer name groups under an empty key, which the blank-name filter below later
    // drops.
    val piutangPeriode = runBlocking { sumber.jualHeads(awalKartu, sampai) }.groupBy { it.namaCustomer ?: "" }
    val bayarPeriode = runBlocking { sumber.daftarPiutang(awalKartu, sampai) }.groupBy { it.namaCustomer ?: "" }
    val saldoAwalPeta = runBlocking { SaldoAwalPihak.muatSaldo(db.settingTokoDao()) }
    val semuaCustomer = runBlocking { RepositoryHelper.customerRepository.getCustomerList() }
    // If two customers share a name, associate keeps the code of the last one listed.
    val kodeDariNama = semuaCustomer.associate { it.nama to it.kode }

    // The union gives a card to a customer who only paid in the period, with no sale in it.
    val customers = piutangPeriode.keys.toMutableSet()
    customers.addAll(bayarPeriode.keys)

    // Pilihan berupa kode customer; jika tidak dikenal, dipakai langsung sebagai nama
    val filterCust = selectedCustomer.trim().takeIf { it.isNotEmpty() }?.let { kodeTerpilih ->
        semuaCustomer.find { it.kode == kodeTerpilih }?.nama ?: kodeTerpilih
    }

    val custList = customers.filter { it.isNotBlank() }
        .filter { filterCust == null || it == filterCust }
        .distinct()
    val daftarLawan = custList.map { cust ->
        val debits = (piutangPeriode[cust] ?: emptyList()).filter { (it.sisa ?: 0.0) > 0.0 }.map {
            // Each sale is a debit of what it left owing (its sisa); a note with nothing owing adds no row.
            MutasiKartu(it.tanggal ?: "", it.noTrx, "NOTA", it.sisa ?: 0.0, 0.0)
        }
        // Every payment becomes a credit row, even a zero or null amount. A blank note falls back
        // to PEMBAYARAN.
        val credits = (bayarPeriode[cust] ?: emptyList()).map {
            MutasiKartu(it.tanggal ?: "", it.noTrx, it.keterangan?.ifBlank { null } ?: "PEMBAYARAN", 0.0, it.bayar ?: 0.0)
        }
        val kodeCust = kodeDariNama[cust]
        // A name with no known code, or a code with no stored entry, yields a null opening
        // balance.
        val saldoAwalCust = kodeCust?.let { saldoAwalPeta[SaldoAwalPihak.kunciPeta("C", it)] }
        MutasiLawan(cust, debits + credits, saldoAwalCust)
    }
    return susunKartuMutasi(
        namaLaporan = "KARTU PIUTANG",
        daftarLawan = daftarLawan,
        dari = dari,
        sampai = sampai,
        namaLawanLabel = "Customer",
        labelDebit = "Debit (Nota)",
        labelCredit = "Kredit (Bayar)",
        fmt = fmt,
        tanggalSaldoAwal = tanggalSaldoAwal
    )
}
