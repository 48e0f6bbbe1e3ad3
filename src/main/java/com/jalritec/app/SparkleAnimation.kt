/*
 * Pops a filled star's scale after a sparkle, staggered by the star's position.
 */
package com.jalritec.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.delay

/**
 * Scale always snaps to 1 first; for value 3 the delay is 64 ms, then it grows to 1.28 over 105 ms
 * and springs back.
 */
private suspend fun animateSparkle(scale: Animatable<Float, AnimationVector1D>, filled: Boolean, value: Int, sparkle: MutableIntState) { scale.snapTo(1f); if (sparkle.intValue > 0 && filled) { delay((value - 1) * 32L); scale.animateTo(1.28f, tween(105)); scale.animateTo(1f, spring(Spring.DampingRatioMediumBouncy, Spring.StiffnessMedium)) } }
