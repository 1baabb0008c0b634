/*
 * True when the absolute difference to a Double is below the fixed tolerance.
 */
package kr.co.sysavan.sscore.ktx

import kotlin.math.abs

fun Float.equalsWithinEps(other: Double): Boolean = abs(this - other) < 1.4e-40

fun Double.equalsWithinEps(other: Double): Boolean = abs(this - other) < 1.4e-40
