/*
 * Picks the AnimatedContent transition for tutorial steps by comparing the target step index with
 * the initial one. Only a higher target uses the forward offsets; every other case, an equal step
 * included, uses the backward ones. Each case pairs a horizontal slide with a fade.
 */
package com.dralenex.android.screens

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith

internal object TutorialTransitionSpec : (AnimatedContentTransitionScope<Int>) -> ContentTransform {
    /**
     * Going from step 2 to step 1 takes the else branch, so new content enters from the left.
     */
    override fun invoke(scope: AnimatedContentTransitionScope<Int>): ContentTransform =
        if (scope.targetState > scope.initialState) {
            (slideInHorizontally(initialOffsetX = ForwardEnterOffset) + fadeIn()) togetherWith
                (slideOutHorizontally(targetOffsetX = ForwardExitOffset) + fadeOut())
        } else {
            (slideInHorizontally(initialOffsetX = BackwardEnterOffset) + fadeIn()) togetherWith
                (slideOutHorizontally(targetOffsetX = BackwardExitOffset) + fadeOut())
        }
}
