package snr.keikopos.feature.laporan.custom

import snr.keikopos.db.RepositoryHelper
import snr.keikopos.shared.penjualan.lunasDariSisa

// Builds the debt-to-supplier, stock movement, and cash-in and cash-out rows as maps of text values.
private suspend fun hutangSupplier(dataset: DatasetDef, dari: String, sampai: String) =
    RepositoryHelper.sumberDataLaporan.beliHeads(dari, sampai)
        .filter { (it.sisa ?: 0.0) > 0.0 }
        .sortedWith(compareBy({ it.namaSupplier }, { it.tanggal ?: "" }))
        .map { h ->
            rakit(dataset, mapOf(
                "tanggal" to teks(h.tanggal), "noTrx" to h.noTrx, "supplier" to teks(h.supplier),
                "namaSupplier" to teks(h.namaSupplier), "jTempo" to teks(h.jTempo),
                "totalNota" to angka(h.total), "discount" to angka(h.discount),
                "discAkhir" to angka(h.discAkhir),
                "bayar" to angka((h.tunai ?: 0.0) + (h.nonTunai ?: 0.0)),
                "sisa" to angka(h.sisa), "sisaFaktur" to angka(h.sisaFaktur),
                "lunas" to bendera(lunasDariSisa(h.sisaFaktur ?: h.sisa)),
                "noDo" to teks(h.noDo), "metodeBayar" to teks(h.metodeBayar),
                "userId" to teks(h.userId)
            ))
        }

// =====================================================================================
// G. Stok
// =====================================================================================

private suspend fun mutasiStok(dataset: DatasetDef) =
    RepositoryHelper.sumberDataStok.stockSemua()
        .filter { it.isDeleted == 0 }
        .sortedWith(compareBy({ it.jenis }, { it.nama }))
        .map { s -> rakit(dataset, mapOf(
            "kode" to teks(s.kode), "nama" to teks(s.nama), "jenis" to teks(s.jenis),
            "satuan" to teks(s.satuan), "lokasi" to teks(s.lokasi), "hpp" to angka(s.hpp),
            "awal" to angka(s.awal), "beli" to angka(s.beli), "jual" to angka(s.jual),
            "used" to angka(s.used), "returBeli" to angka(s.returBeli),
            "returJual" to angka(s.returJual), "transferIn" to angka(s.transferIn),
            "transferOut" to angka(s.transferOut), "opname" to angka(s.opname),
            "pecahMasuk" to angka(s.pecahMasuk), "pecahKeluar" to angka(s.pecahKeluar),
            "produksi" to angka(s.produksi), "stok" to angka(s.stok)
        )) }

// =====================================================================================
// H. Kas
// =====================================================================================

private suspend fun kasMasukBaris(dataset: DatasetDef, d: String, s: String) =
    RepositoryHelper.sumberDataLaporan.kasMasuk(d, s)
        .sortedWith(compareBy({ it.tanggal ?: "" }, { it.noTrx }))
        .map { k -> rakit(dataset, mapOf(
            "tanggal" to teks(k.tanggal), "noTrx" to teks(k.noTrx),
            "kodeAkun" to teks(k.kodeAkun), "jumlah" to angka(k.jumlah),
            "keterangan" to teks(k.keterangan), "lokasi" to teks(k.lokasi),
            "userId" to teks(k.userId)
        )) }

/**
 * Same shape as the cash-in rows, read from kasKeluar instead: sorted by date, with a null date
 * sorting as an empty string ahead of every dated row, then by noTrx. Keys that are not fields of
 * the dataset definition are still passed through rakit with the rest.
 */
private suspend fun kasKeluarBaris(dataset: DatasetDef, d: String, s: String) =
    RepositoryHelper.sumberDataLaporan.kasKeluar(d, s)
        .sortedWith(compareBy({ it.tanggal ?: "" }, { it.noTrx }))
        .map { k -> rakit(dataset, mapOf(
            "tanggal" to teks(k.tanggal), "noTrx" to teks(k.noTrx),
            "kodeAkun" to teks(k.kodeAkun), "jumlah" to angka(k.jumlah),
            "keterangan" to teks(k.keterangan), "lokasi" to teks(k.lokasi),
            "userId" to teks(k.userId)
        )) }
