package snr.keikopos.shared.penggajian

/** Payroll arithmetic. */
object HitungGaji {
    /** Pay still owed: neto less what was paid and any other deduction, never below zero. */
    fun sisaGaji(neto: Double, dibayar: Double, potonganLain: Double): Double =
        maxOf(0.0, neto - dibayar - potonganLain)
}
