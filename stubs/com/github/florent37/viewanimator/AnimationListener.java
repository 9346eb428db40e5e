// Stand-in for the ViewAnimator library's listener types, which no registry serves.
package com.github.florent37.viewanimator;

public interface AnimationListener {
    interface Stop {
        void onStop();
    }
}
