/*
 * Records a tax payment as one journal: the rows come from AturanSetorPajak, and the head row gets
 * the next free id and an "SP-" number. Each row is then inserted as a detail under that head, and
 * the number is returned.
 */
package snr.keikopos.feature.laporan.pajak

import kotlinx.coroutines.flow.first
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.batasDari
import snr.keikopos.db.entities.AkunEntity
import snr.keikopos.shared.repository.RepositorySwitcher

/** Akun kas/bank (tipe KAS) yang bisa dipakai membayar setoran. */
suspend fun muatAkunKasBank(switcher: RepositorySwitcher): List<AkunEntity> =
    switcher.coARepository.getAllAkun().first().filter { it.tipe == "KAS" }

/**
 * Catat setoran [jumlah] untuk [baris] masa [masa] pada [tanggal] ("yyyy-MM-dd"): satu jurnal
 * berketerangan [AturanSetorPajak.keteranganHead] dengan baris [AturanSetorPajak.barisJurnal]
 * (debet akun pajak, kredit [kasBank]). Mengembalikan nomor jurnalnya.
 */
suspend fun simpanSetoranPajak(
    baris: BarisKewajibanLayar,
    masa: PeriodeSetor,
    jumlah: Double,
    ntpn: String,
    kasBank: AkunEntity,
    tanggal: String,
): String {
    val jenis = baris.ringkas.jenis
    val jurnal = AturanSetorPajak.barisJurnal(
        baris.kodeAkun, baris.namaAkun, kasBank.kodeAkun, kasBank.nama.orEmpty(), jumlah, jenis, masa, ntpn,
    )
    // An empty row list stops here with IllegalArgumentException, before anything is written to
    // either table.
    require(jurnal.isNotEmpty()) { "Jumlah setoran harus lebih dari 0" }
    val db = KeikoDatabase.getInstance()
    // The next id is the highest head id plus one, or 1 on an empty table; for example, a highest
    // id of 41 gives id 42 and the number "SP-42".
    val id = db.query("SELECT COALESCE(MAX(id), 0) + 1 FROM t_jurnal_head") { it.getLong(1) }.first()
    val noTrx = "SP-$id"
    // The head nominal is the sum of the row debits.
    db.execute(
        "INSERT INTO t_jurnal_head (id, no_trx, tanggal, jenis_trx, keterangan, nominal) VALUES (?, ?, ?, ?, ?, ?)",
        id, noTrx, batasDari(tanggal), "SETOR_PAJAK", AturanSetorPajak.keteranganHead(jenis, masa, ntpn), jurnal.sumOf { it.debet },
    )
    jurnal.forEachIndexed { i, b ->
        db.execute(
            "INSERT INTO t_jurnal_detail (head_id, idx, kode_akun, keterangan, debet, kredit) VALUES (?, ?, ?, ?, ?, ?)",
            id, i, b.akun, b.keterangan, b.debet, b.kredit,
        )
    }
    return noTrx
}
