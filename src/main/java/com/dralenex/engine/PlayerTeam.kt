package com.dralenex.engine

/** Teams: seats 0 & 2 vs 1 & 3. */
fun teamFor(player: Int): Int = player % 2
