package snr.keikopos.shared.penjualan

/** 1 when a note's remaining amount is settled (none left), else 0. */
fun lunasDariSisa(sisa: Double?): Int = if ((sisa ?: 0.0) <= 0.0) 1 else 0
