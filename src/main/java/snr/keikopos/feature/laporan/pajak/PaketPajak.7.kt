package snr.keikopos.feature.laporan.pajak

import snr.keikopos.shared.repository.NeracaItem

/**
 * Bagian untuk Harta/Utang. Data berupa saldo per akun, jadi kolom "Tahun Perolehan (isi)"
 * dibiarkan kosong untuk diisi manual.
 */
fun bagianHartaUtang(items: List<NeracaItem>, fmt: (Double) -> String): BagianPajak {
    if (items.isEmpty()) {
        return BagianPajak("Harta & Utang", listOf("Info"),
            listOf(listOf("Tidak ada saldo akun pada periode ini")))
    }
    // Asset rows come first, then everything else, ordered by group and then account code; e.g.
    // PASSIVA and MODAL rows both sort after AKTIVA.
    val urut = items.sortedWith(
        compareBy({ if (it.namaCategory.equals("AKTIVA", true)) 0 else 1 },
            { it.namaGroup }, { it.kodeAkun })
    )
    val data = urut.map {
        listOf(
            it.namaCategory, it.namaGroup.ifBlank { "-" }, it.kodeAkun, it.namaAkun,
            fmt(it.saldo), ""
        )
    }
    // Totals are taken from the unsorted items and rounded once per category; only rows whose
    // category equals AKTIVA or PASSIVA, ignoring case, are counted, so any other category is left
    // out of both sums.
    val ringkasAktiva = putaran2(items.filter { it.namaCategory.equals("AKTIVA", true) }.sumOf { it.saldo })
    val ringkasPassiva = putaran2(items.filter { it.namaCategory.equals("PASSIVA", true) }.sumOf { it.saldo })
    // The saldo column of the total row holds Aktiva minus Passiva, rounded again after
    // subtracting; e.g. 1500.00 and 1200.00 give 300.00.
    return BagianPajak(
        judul = "Harta & Utang",
        header = listOf("Kategori", "Kelompok", "Kode Akun", "Uraian", "Saldo", "Tahun Perolehan (isi)"),
        data = data,
        total = listOf("TOTAL", "Aktiva ${fmt(ringkasAktiva)} · Passiva ${fmt(ringkasPassiva)}", "", "",
            fmt(putaran2(ringkasAktiva - ringkasPassiva)), ""),
        lebarKolom = List(data.size) { "" }
    )
}

/**
 * Bagian untuk riwayat pembayaran. Judul kolom pihak diberikan lewat [kolomPihak].
 */
fun bagianPembayaran(
    judul: String, kolomPihak: String, baris: List<BarisPembayaran>, fmt: (Double) -> String
): BagianPajak {
    // Sorting compares the date strings as text, so it follows calendar order only when all dates
    // share one zero-padded year-first format.
    val urut = baris.sortedBy { it.tanggal }
    val data = urut.map {
        listOf(
            it.tanggal.take(10), it.noTrx, it.pihak, fmt(it.tunai), fmt(it.nonTunai),
            it.bank.ifBlank { "-" }, fmt(it.total), it.keterangan.ifBlank { "-" }
        )
    }
    return BagianPajak(
        judul = judul,
        header = listOf("Tanggal", "No. Trx", kolomPihak, "Tunai", "Non Tunai", "Bank", "Total", "Keterangan"),
        data = data,
        total = listOf("TOTAL", "${baris.size} pembayaran", "", fmt(baris.sumOf { it.tunai }),
            fmt(baris.sumOf { it.nonTunai }), "", fmt(baris.sumOf { it.total }), ""),
        lebarKolom = List(data.size) { "" }
    )
}

/** Bagian generik daftar pihak dengan saldo akhir. */
fun bagianSaldoPihak(judul: String, baris: List<BarisPihak>, fmt: (Double) -> String): BagianPajak {
    // Names are compared in lowercase so that capitalisation does not split the order.
    val urut = baris.sortedBy { it.nama.lowercase() }
    val data = urut.map { listOf(it.kode.ifBlank { "-" }, it.nama.ifBlank { "-" }, it.alamat.ifBlank { "-" }, fmt(it.saldo)) }
    return BagianPajak(
        judul = judul,
        header = listOf("Kode", "Nama", "Alamat", "Saldo"),
        data = data,
        total = listOf("TOTAL", "${urut.size} pihak", "", fmt(urut.sumOf { it.saldo })),
        lebarKolom = List(data.size) { "" }
    )
}
