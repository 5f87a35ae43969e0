/*
 * Message event screen that gives iLivedPhotoEvent its own layout and image id, and plays a short
 * beep each time the fragment starts. triggerSound creates a MediaPlayer on every call and lets
 * that player release itself when playback completes. triggerAnimation chains three
 * ScaleAnimations on the message image through their end listeners. The image grows past full
 * size, shrinks slightly, then settles at normal size, and the beep plays again as the first step
 * begins.
 */
package com.velvorix.iLived.Fragments;

import android.app.Fragment;
import android.media.MediaPlayer;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import com.velvorix.iLived.R;

import java.lang.reflect.Field;

public class iLivedMessageEvent extends iLivedPhotoEvent {

    public iLivedMessageEvent() {
        // No arguments, so the framework can recreate the fragment; only the layout and image ids
        // are passed up.
        super(R.layout.ilivedmessage, R.id.ilived_message_event_image);
    }

    @Override
    public void onStart() {

        // The beep starts before super.onStart runs.
        triggerSound();
        super.onStart();
    }

    private void triggerAnimation() {

        if (this.getView() != null) {

            final ImageView messageImage = (ImageView) this.getView().findViewById(R.id.ilived_message_event_image);

            messageImage.setPivotX(0.5f);
            messageImage.setPivotY(0.5f);

            // The four-argument ScaleAnimation scales about the view's top-left corner, here from
            // nothing to 120 percent over 600 ms.
            final ScaleAnimation scaleAnimation1 = new ScaleAnimation(0f, 1.2f, 0f, 1.2f);
            scaleAnimation1.setDuration(600);
            // fillAfter keeps each step's final scale on screen until the next step starts, so the
            // image does not snap back to its unscaled size between steps.
            scaleAnimation1.setFillAfter(true);

            final ScaleAnimation scaleAnimation2 = new ScaleAnimation(1.2f, 0.9f, 1.2f, 0.9f);
            scaleAnimation2.setDuration(600);
            scaleAnimation2.setFillAfter(true);

            final ScaleAnimation scaleAnimation3 = new ScaleAnimation(0.9f, 1.0f, 0.9f, 1.0f);
            scaleAnimation3.setDuration(600);
            scaleAnimation3.setFillAfter(true);

            // Each end listener starts the next step, giving scales of 0 to 1.2, then 0.9, then
            // 1.0, over 1800 ms in total.
            scaleAnimation1
                    .setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                            triggerSound();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            messageImage
                                    .startAnimation(scaleAnimation2);
                        }
                    });

            scaleAnimation2
                    .setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            messageImage.startAnimation(scaleAnimation3);
                        }
                    });

            scaleAnimation3
                    .setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Sets the view's own scale properties, which are separate from the
                            // animation's transform, back to normal size.
                            messageImage.setScaleX(1.0f);
                            messageImage.setScaleY(1.0f);
                        }

                    });

            messageImage.startAnimation(scaleAnimation1);
        }

    }


    private void triggerSound() {
        // Creates a new player on every call and releases it once the beep has played. create
        // returns null if the resource cannot be prepared, and start would then throw.
        MediaPlayer mp = MediaPlayer.create(getActivity(), R.raw.beep1);
        // The listener receives the same player it belongs to, so every instance frees itself;
        // calls that overlap play on separate players.
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                player.release();
            }
        });
        mp.start();
    }

    // Clear the framework's child fragment manager through reflection on detach
    @Override
    public void onDetach() {
        super.onDetach();
        try {
            Field childFragmentManager = Fragment.class
                    .getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            // Runs after super.onDetach; a platform Fragment without this field makes the detach
            // throw a RuntimeException.
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
