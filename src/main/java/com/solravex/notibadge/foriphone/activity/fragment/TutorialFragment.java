/*
 * Shows a tutorial overlay whose close button works only after a delay. onViewCreated posts
 * runnable on handler; when it runs, it sets readyToClose and fades the close icon in, and
 * onDetach cancels it if it is still pending. A tap on the close icon once readyToClose is set
 * stores showToggleTutorial as false in ContextSessionData, animates the whole view out, and then
 * removes this fragment.
 */
package com.solravex.notibadge.foriphone.activity.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.github.florent37.viewanimator.AnimationListener;
import com.github.florent37.viewanimator.ViewAnimator;
import com.solravex.notibadge.foriphone.R;
import com.solravex.notibadge.foriphone.instance.ContextSessionData;

public class TutorialFragment extends Fragment {

    private View rootView;
    private ImageView imv_close;
    /**
     * Stays false until runnable runs; taps on the close icon before then do nothing.
     */
    private boolean readyToClose;
    private Handler handler = new Handler();
    /**
     * Runs once per view creation, 2500 ms after onViewCreated, and fades and shrinks the close
     * icon into view; any exception from the animation is swallowed.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                readyToClose = true;
                ViewAnimator
                        .animate(imv_close)
                        .alpha(0, 1)
                        .scale(1.5f, 1f)
                        .duration(400)
                        .interpolator(new AccelerateInterpolator())
                        .start();
            } catch (Exception e) {
            }
        }
    };

    public static TutorialFragment newInstance() {
        TutorialFragment fragment = new TutorialFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_tutorial, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reset here so a recreated view waits the full delay again.
        readyToClose = false;
        // Posted before imv_close is assigned. This still works because the runnable runs later on
        // the handler's looper, after this method has finished.
        handler.postDelayed(runnable, 2500);
        imv_close = (ImageView) rootView.findViewById(R.id.imv_close);

        FrameLayout fl_parent_container = (FrameLayout) rootView.findViewById(R.id.fl_parent_container);
        // Returning true consumes every touch on the overlay, so touches do not reach the views
        // underneath it.
        fl_parent_container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        imv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    if (readyToClose) {
                        // The flag is saved before the exit animation starts, so it stays stored
                        // even if the removal below fails.
                        ContextSessionData.getInstance(getContext()).showToggleTutorial = false;
                        ContextSessionData.getInstance(getContext()).overwriteDataToPreferences();
                        ViewAnimator.animate(rootView)
                                .scale(1f, 1.5f)
                                .alpha(1f, 0f)
                                .onStop(new AnimationListener.Stop() {
                                    @Override
                                    public void onStop() {
                                        try {
                                            // commitAllowingStateLoss lets the removal go through
                                            // even if the activity saved its state while the
                                            // animation was running.
                                            getActivity().getSupportFragmentManager().beginTransaction().remove(TutorialFragment.this).commitAllowingStateLoss();
                                        } catch (Exception e) {
                                        }
                                    }
                                })
                                .duration(350).start();

                    }
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancels the pending runnable, so it does not set state or animate views after the
        // fragment has left its activity.
        handler.removeCallbacks(runnable);
    }
}
