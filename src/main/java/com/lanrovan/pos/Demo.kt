package com.lanrovan.pos

/** Demo mode flag. */
object Demo { var on = false }
