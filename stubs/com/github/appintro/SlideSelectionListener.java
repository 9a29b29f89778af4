// Stand-in for AppIntro's SlideSelectionListener: a slide fragment that wants to know when the intro
// shows it and when it moves away from it.
package com.github.appintro;

public interface SlideSelectionListener {
    void onSlideSelected();

    void onSlideDeselected();
}
