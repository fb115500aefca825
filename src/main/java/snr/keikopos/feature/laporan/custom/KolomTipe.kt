/*
 * A closed set of four constants, whose ordinals follow declaration order starting with TEKS at
 * zero.
 */
package snr.keikopos.feature.laporan.custom

enum class KolomTipe { TEKS, UANG, QTY, TANGGAL }
