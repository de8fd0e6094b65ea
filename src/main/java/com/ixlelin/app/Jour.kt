package com.ixlelin.app

/** Une journée : sa date et ses prières. */
data class Jour(val date: String, val prieres: List<Priere>)
