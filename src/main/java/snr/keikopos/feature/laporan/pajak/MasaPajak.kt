/*
 * Two tax period lengths, monthly or yearly, with no attached data.
 */
package snr.keikopos.feature.laporan.pajak

enum class MasaPajak { BULANAN, TAHUNAN }
