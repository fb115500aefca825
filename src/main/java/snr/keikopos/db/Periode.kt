package snr.keikopos.db

/** Lower bound of a period: a date alone starts at 00:00:00. */
fun batasDari(dari: String): String = if (dari.length == 10) "$dari 00:00:00" else dari

/** Upper bound of a period: a date alone covers that whole day. */
fun batasSampai(sampai: String): String = if (sampai.length == 10) "$sampai 23:59:59" else sampai
