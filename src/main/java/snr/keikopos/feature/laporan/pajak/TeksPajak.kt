package snr.keikopos.feature.laporan.pajak

/** Jumlah hari bulan [bulan] tahun [tahun] (tahun kabisat ikut). */
fun jumlahHari(bulan: Int, tahun: Int): Int = java.time.YearMonth.of(tahun, bulan).lengthOfMonth()

/** Kunci label: huruf kecil, spasi dirapatkan. */
fun normalkanLabel(teks: String): String = teks.trim().lowercase().replace(Regex("\\s+"), " ")

/** Kunci penanda: huruf kecil, hanya huruf dan angka ("SETOR-PAJAK" = "Setor Pajak"). */
fun normalkan(teks: String): String = teks.lowercase().filter { it.isLetterOrDigit() }
