package com.ixlelin.app

/** Une prière et ses heures. */
data class Priere(
    val cle: String,
    val nom: String,
    val t: Long,
    val heure: String,
    val mh: String = "",
    val ih: String = "",
    val it: Long = 0L,
    val mt: Long = 0L,
    val io: String = ""
) {
    /** Instant affiché / servant au décompte : mt s'il est renseigné, sinon t. */
    val te: Long get() = if (mt > 0L) mt else t
    /**
     * Falls back to heure whenever mh is the empty string, mirroring how te prefers mt.
     */
    val ha: String get() = mh.ifEmpty { heure }
}
