/*
 * Plays the final intro slide's Lottie animation and, after it ends, tells the hosting
 * BaseIntroActivity to advance. Slide selection and view creation can come in either order, so the
 * slideSelected flag decides which one starts playback. The cast requires the host activity to be
 * a BaseIntroActivity.
 */
package com.evnemex.intro.allset

import android.animation.Animator
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.airbnb.lottie.LottieAnimationView
import com.github.appintro.SlideSelectionListener
import com.evnemex.extensions.BaseIntroActivity
import com.evnemex.secret.calculator.R
import kotlinx.coroutines.delay

class IntroAllSetFragment : Fragment(), SlideSelectionListener {
    private lateinit var mLottieAnimationAllSetView: LottieAnimationView

    /**
     * Set when the slide is selected and never cleared, so onCreateView can start playback if
     * selection came before the view existed.
     */
    private var slideSelected = false

    // Plays the animation and moves on to the next slide a second after it ends
    private fun playAnimation() {
        mLottieAnimationAllSetView.playAnimation()
        // The listener of an earlier call is removed first, so returning to the slide still gives
        // one advance when the animation ends.
        mLottieAnimationAllSetView.removeAllAnimatorListeners()
        mLottieAnimationAllSetView.addAnimatorListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {

            }

            override fun onAnimationEnd(animation: Animator) {
                // The block is bound to the view's lifecycle: it waits while the view is below
                // STARTED and is cancelled when the view is destroyed, so a torn-down view never
                // advances the slide.
                viewLifecycleOwner.lifecycleScope.launchWhenStarted {
                    delay(1000)
                    (activity as BaseIntroActivity).advanceSlide()
                }
            }

            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationRepeat(animation: Animator) {

            }
        })
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(
            R.layout.fragment_intro_all_set,
            container, false
        )

        mLottieAnimationAllSetView = view.findViewById(R.id.lottieAnimationAllSetView)

        if (slideSelected) {
            playAnimation()
        }

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onSlideDeselected() {

    }

    override fun onSlideSelected() {
        slideSelected = true
        // Selection can arrive before onCreateView assigns the view; then only the flag is kept,
        // and onCreateView starts playback.
        if (this::mLottieAnimationAllSetView.isInitialized) {
            playAnimation()
        }
    }
}
