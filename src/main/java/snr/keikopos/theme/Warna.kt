package snr.keikopos.theme

import androidx.compose.ui.graphics.Color

/** Isian tegas: tint jelas dari warna kuat (mis. primary); teks berwarna sama tetap terbaca di atasnya. */
fun isianTegas(warna: Color): Color = warna.copy(alpha = 0.22f)

/** Isian lembut: warna (biasanya container) dibuat setengah transparan. */
fun isianLembut(warna: Color): Color = warna.copy(alpha = 0.5f)

/** Isian sangat lembut: lebih pudar dari [isianLembut]. */
fun isianSangatLembut(warna: Color): Color = warna.copy(alpha = 0.3f)

/** Teks redup untuk keterangan/aksi sekunder. */
fun teksRedup(warna: Color): Color = warna.copy(alpha = 0.7f)

/** Garis/bingkai lembut. */
fun garisLembut(warna: Color): Color = warna.copy(alpha = 0.6f)
