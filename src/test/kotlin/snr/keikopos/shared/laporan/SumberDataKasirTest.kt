/*
 * Tests the cashier report data source against a temp database file. Each test inserts rows inside
 * and just outside March and checks which rows voidLog, diskonOverride and rekapKasir return, and
 * in what order. Columns left out of the inserts are checked to come back as null fields.
 */
package snr.keikopos.shared.laporan

import kotlin.io.path.createTempFile
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.RepositoryHelper

class SumberDataKasirTest {
    private val db: KeikoDatabase

    init {
        // The property is set before the database instance is fetched below.
        System.setProperty("keikopos.db", createTempFile("kasir", ".db").toString())
        db = KeikoDatabase.getInstance()
    }

    private val sumber = RepositoryHelper.sumberDataKasir

    @Test
    fun `void log memuat catatan periode, terbaru dulu`() = runBlocking {
        val sql = "INSERT INTO t_jual_void (id, no_trx, void_type, void_at, total, total_item, cart_snapshot) VALUES (?, ?, ?, ?, ?, ?, ?)"
        db.execute(sql, "V1", "J1", "VOID", "2026-03-01 09:00:00", 50000.0, 2.0, "[{\"kode\":\"K1\",\"nama\":\"Kopi\",\"harga\":25000,\"qty\":2,\"subtotal\":50000}]")
        // V2 at 21:00 on the end date is returned, so the end date counts in full. V3 at midnight
        // the next day is not returned.
        db.execute(sql, "V2", "", "ABANDON", "2026-03-31 21:00:00", 7000.0, 1.0, null)
        db.execute(sql, "V3", "J3", "REMOVE", "2026-04-01 00:00:00", 1.0, 1.0, null)
        val hasil = sumber.voidLog("2026-03-01", "2026-03-31")
        // Newest first: V2 (Mar 31) before V1 (Mar 1).
        assertEquals(listOf("V2", "V1"), hasil.map { it.id })
        assertEquals(2.0, hasil[1].totalItem)
        // No user column is inserted, so userIdJual reads as null.
        assertEquals(null, hasil[0].userIdJual)
    }

    @Test
    fun `diskon override memuat catatan periode`() = runBlocking {
        val sql = "INSERT INTO t_diskon_override (created_at, no_trx, kode_barang, nama_barang, harga_asli, harga_baru, selisih, alasan) VALUES (?, ?, ?, ?, ?, ?, ?, ?)"
        db.execute(sql, "2026-03-05 10:00:00", "J1", "K1", "Kopi", 10000.0, 8000.0, 2000.0, "Pelanggan tetap")
        // Dated before the start, this row is left out.
        db.execute(sql, "2026-02-28 10:00:00", "J0", "K2", null, 5000.0, 4000.0, 1000.0, "")
        val hasil = sumber.diskonOverride("2026-03-01", "2026-03-31")
        assertEquals(listOf("J1"), hasil.map { it.noTrx })
        assertEquals(2000.0, hasil[0].selisih)
    }

    @Test
    fun `rekap kasir memuat rekap harian periode per tanggal lalu kasir`() = runBlocking {
        val sql = "INSERT INTO t_sales_daily_user (id, user_id, tanggal, modal, jual, setoran, selisih) VALUES (?, ?, ?, ?, ?, ?, ?)"
        db.execute(sql, "R2", "budi", "2026-03-02 00:00:00", 100000.0, 500000.0, 590000.0, -10000.0)
        db.execute(sql, "R1", "ani", "2026-03-02 00:00:00", 100000.0, 300000.0, 400000.0, 0.0)
        db.execute(sql, "R3", "ani", "2026-04-02 00:00:00", 0.0, 1.0, 1.0, 0.0)
        val hasil = sumber.rekapKasir("2026-03-01", "2026-03-31")
        // Both rows share a date, so order falls to the cashier: ani before budi, even though
        // budi's row was inserted first.
        assertEquals(listOf("ani", "budi"), hasil.map { it.userId })
        assertEquals(-10000.0, hasil[1].selisih)
        // kasMasuk is never inserted and reads as null.
        assertEquals(null, hasil[0].kasMasuk)
    }
}
