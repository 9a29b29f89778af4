package com.evnemex.extensions

import com.github.appintro.AppIntro

/**
 * Activity extended by all explainer/information carousels in the app
 */
abstract class BaseIntroActivity : AppIntro() {
    /**
     * Moves to the next slide, leaving the last slide check to the
     * default argument of goToNextSlide
     */
    fun advanceSlide() {
        // Called with no argument, so the default decides how the last slide is handled.
        goToNextSlide()
    }

    /**
     * Keeps every slide added so far created, so the pager never rebuilds one while the user moves
     * through them
     */
    fun setOffScreenPageLimitMaxSize() {
        setOffscreenPageLimit(slidesNumber)
    }
}
