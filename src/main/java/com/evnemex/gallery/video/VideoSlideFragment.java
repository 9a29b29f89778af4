/*
 * Shows one video page inside a gallery pager. It decrypts the media item to a file in the app's
 * files directory on a background task, then plays that file in a VideoView with its own play
 * button and seek bar. Loading needs both halves: onStart sets started, and setUserVisibleHint
 * sets visibleToUser, and whichever of the two arrives second calls loadVideo. Losing visibility
 * or stopping cancels the running task and halts playback. Taps on the video area ask the parent
 * fragment to toggle its controls and fade this page's controls to match.
 */
package com.evnemex.gallery.video;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;

import com.facebook.crypto.exception.CryptoInitializationException;
import com.facebook.crypto.exception.KeyChainException;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evnemex.EvneMexApp;
import com.evnemex.adapters.GalleryPagerAdapter;
import com.evnemex.exceptions.PrivateCloudException;
import com.evnemex.extensions.glide.CryptoFile;
import com.evnemex.extensions.glide.VideoCryptoFile;
import com.evnemex.model.CloudStatus;
import com.evnemex.model.MediaItem;
import com.evnemex.secret.calculator.R;
import com.evnemex.utils.AppUtils;

import java.io.File;
import java.io.IOException;

public class VideoSlideFragment extends Fragment {
    /**
     * Written by setUserVisibleHint and read by onStart; together with started it decides when
     * loadVideo runs.
     */
    private Boolean visibleToUser = false;
    /**
     * True between onStart and onStop, but only when an encryption key was available at onStart.
     */
    private Boolean started = false;

    MediaItem mediaItem;
    LoadVideoTask loadTask;
    /**
     * The path is built from a fixed name, so each page decrypts to and plays from the same file.
     */
    private File tempVideoFile;
    boolean autoPlay;

    RelativeLayout videoViewLayout;
    RelativeLayout seekbarLayout;
    ImageView playButton;
    VideoView videoPlayer;
    TextView totalDurationText;
    TextView currentDurationText;
    SeekBar seekBar;
    ProgressBar progressBar;
    FrameLayout placeholder;

    /**
     * Packs the item and the autoplay flag into the arguments bundle, which onCreate reads back
     * under the same keys; arguments are also kept when the framework recreates the fragment.
     */
    public static VideoSlideFragment newInstance(MediaItem mediaItem, boolean autoPlay) {
        VideoSlideFragment fragment = new VideoSlideFragment();

        Bundle args = new Bundle();
        args.putParcelable("KEY_MEDIA_ITEM", mediaItem);
        args.putBoolean("shouldAutoPlay", autoPlay);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mediaItem = getArguments().getParcelable("KEY_MEDIA_ITEM");
        autoPlay = getArguments().getBoolean("shouldAutoPlay");
        tempVideoFile = new File(getActivity().getFilesDir().getAbsolutePath() + File.separator + "tmp_vid.mp4");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_gallery_pager_video_slide, container, false);

        playButton = view.findViewById(R.id.play_vid_btn);
        seekbarLayout = view.findViewById(R.id.seekbar_layout);
        videoPlayer = view.findViewById(R.id.video_player);
        videoViewLayout = view.findViewById(R.id.video_view_layout);
        currentDurationText = view.findViewById(R.id.current_vid_duration_txt);
        totalDurationText = view.findViewById(R.id.total_vid_duration_txt);
        seekBar = view.findViewById(R.id.video_seekbar);
        progressBar = view.findViewById(R.id.video_progressbar);
        placeholder = view.findViewById(R.id.video_placeholder);

        // Only ACTION_UP acts, but the listener returns true for every event so that it keeps
        // receiving the gesture up to its up event.
        videoViewLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((GalleryPagerAdapter.PagerAdapterListener) getParentFragment()).toggleControls();

                    // The parent's state is read after toggleControls has run; local controls fade
                    // out when the parent reports hidden system UI and fade in otherwise.
                    if (((GalleryPagerDialogFragment) getParentFragment()).isSystemUiHidden()) {
                        fadeOutControls();
                    } else {
                        fadeInControls();
                    }
                }

                return true;
            }
        });

        videoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                videoPlayer.start();
                videoPlayer.pause();

                currentDurationText.setText(
                        AppUtils.formatDuration(0, false));
                totalDurationText.setText(
                        AppUtils.formatDuration(videoPlayer.getDuration(), false));

                seekBar.setProgress(0);
                // The seek bar range is the duration in milliseconds, so progress values map
                // directly onto seekTo and getCurrentPosition.
                seekBar.setMax(videoPlayer.getDuration());

                // After 300 ms the placeholder is removed and the play button fades in; with
                // autoPlay the click handler is invoked, so playback and progress updates start
                // exactly as after a tap.
                placeholder.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        videoPlayer.setBackgroundColor(Color.TRANSPARENT);
                        placeholder.setVisibility(View.GONE);
                        fadeInPlayButton();

                        if (autoPlay) {
                            playButton.callOnClick();
                        }
                    }
                }, 300);

                // The spinner goes away at once, while the placeholder stays until the delayed
                // runnable hides it.
                progressBar.setVisibility(View.INVISIBLE);
            }
        });

        videoPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                // Playback loops: on completion it rewinds to 0 and starts again, so the pause
                // icon and the progress runnable stay active.
                videoPlayer.seekTo(0);
                videoPlayer.start();
            }
        });

        // Reschedules itself every 30 ms on the seek bar's handler; the play branch of the click
        // handler posts it and the pause branch is the only place that removes it.
        final Runnable progressRunnable = new Runnable() {
            @Override
            public void run() {
                currentDurationText.setText(AppUtils.formatDuration(videoPlayer.getCurrentPosition(), false));
                seekBar.setProgress(videoPlayer.getCurrentPosition());

                seekBar.postDelayed(this, 30);
            }
        };
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Remembers whether playback was running when a drag began, so onStopTrackingTouch
            // resumes only in that case.
            boolean wasPlaying;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek; the runnable's own setProgress calls arrive with fromUser
                // false, so they don't feed back into seekTo.
                if (fromUser) {
                    videoPlayer.seekTo(seekBar.getProgress());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // The assignment inside the condition stores the playing state and pauses only
                // when it was true.
                if (wasPlaying = videoPlayer.isPlaying()) {
                    videoPlayer.pause();
                    playButton.setImageResource(R.drawable.ic_play_vid);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (wasPlaying) {
                    videoPlayer.start();
                    playButton.setImageResource(R.drawable.ic_action_pause);
                }
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pausing also stops progress updates; starting posts them after 30 ms, fades out
                // this page's controls and tells the parent to toggle its controls.
                if (videoPlayer.isPlaying()) {
                    videoPlayer.pause();
                    playButton.setImageResource(R.drawable.ic_play_vid);
                    seekBar.removeCallbacks(progressRunnable);
                } else {
                    videoPlayer.start();
                    playButton.setImageResource(R.drawable.ic_action_pause);
                    seekBar.postDelayed(progressRunnable, 30);

                    fadeOutControls();
                    if (getParentFragment() != null) {
                        ((GalleryPagerAdapter.PagerAdapterListener) getParentFragment()).toggleControls();
                    }
                }
            }
        });

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Only an unfinished decryption is cancelled, with interruption allowed.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED)
            loadTask.cancel(true);

        videoPlayer.pause();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Without a key, started stays false and nothing loads; setUserVisibleHint has the same
        // guard.
        if (EvneMexApp.Companion.getInstance().getFileEncryptionKey(false) == null) return;

        started = true;

        // Loads now if the page was already marked visible; otherwise setUserVisibleHint loads it
        // later.
        if (visibleToUser)
            loadVideo();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED)
            loadTask.cancel(true);

        started = false;
        videoPlayer.pause();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // When this returns early, visibleToUser is left unchanged.
        if (EvneMexApp.Companion.getInstance().getFileEncryptionKey(false) == null) return;

        this.visibleToUser = isVisibleToUser;

        // Visibility that arrives after onStart triggers the load here. Becoming invisible while
        // started cancels the task, releases the player with stopPlayback and hides the controls,
        // so the next load starts from a reset page.
        if (started && visibleToUser) {
            loadVideo();
        } else if (started && !visibleToUser) {
            loadTask.cancel(true);
            videoPlayer.stopPlayback();

            playButton.setVisibility(View.INVISIBLE);
            seekbarLayout.setVisibility(View.INVISIBLE);
        }
    }

    private void fadeOutControls() {
        fadeOutPlayButton();
        fadeOutSeekbar();
    }

    private void fadeOutPlayButton() {
        // Cancelling any running animation and resetting alpha to 1 makes each fade start from
        // fully visible, wherever a previous fade stopped.
        playButton.animate().cancel();
        playButton.setAlpha(1.0f);
        playButton.setVisibility(View.VISIBLE);
        playButton.animate()
                .alpha(0.0f)
                .setInterpolator(new DecelerateInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (playButton != null) {
                            playButton.setVisibility(View.INVISIBLE);
                        }
                    }
                }).start();
    }

    private void fadeOutSeekbar() {
        // Same sequence as fadeOutPlayButton, applied to the seek bar layout.
        seekbarLayout.animate().cancel();
        seekbarLayout.setAlpha(1.0f);
        seekbarLayout.setVisibility(View.VISIBLE);
        seekbarLayout.animate()
                .alpha(0.0f)
                .setInterpolator(new DecelerateInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (seekbarLayout != null) {
                            seekbarLayout.setVisibility(View.INVISIBLE);
                        }
                    }
                }).start();
    }

    private void fadeInControls() {
        fadeInPlayButton();
        fadeInSeekbar();
    }

    private void fadeInPlayButton() {
        // The empty listener set below replaces the fade-out listener on this view's animator;
        // without it, the end of a fade-in would still run the fade-out callback and hide the
        // button.
        playButton.animate().cancel();
        playButton.setAlpha(0.0f);
        playButton.setVisibility(View.VISIBLE);
        playButton.animate()
                .alpha(1.0f)
                .setInterpolator(new DecelerateInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                    }
                }).start();
    }

    private void fadeInSeekbar() {
        // Starts from alpha 0 and replaces the fade-out listener, as in fadeInPlayButton.
        seekbarLayout.animate().cancel();
        seekbarLayout.setAlpha(0.0f);
        seekbarLayout.setVisibility(View.VISIBLE);
        seekbarLayout.animate()
                .alpha(1.0f)
                .setInterpolator(new DecelerateInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                    }
                }).start();
    }

    private void loadVideo() {
        // A new task is created on each call because an AsyncTask can be executed only once; the
        // field holds the latest task so the lifecycle methods can cancel it.
        loadTask = new LoadVideoTask();
        loadTask.execute();
    }

    public class LoadVideoTask extends AsyncTask<Void, Void, Void> {
        private Exception loadError = null;

        @Override
        protected void onPreExecute() {
            // The seek bar is shown only while the parent's system UI is visible, keeping this
            // page's controls in step with it.
            if (!((GalleryPagerDialogFragment) getParentFragment()).isSystemUiHidden()) {
                fadeInSeekbar();
            }

            // Resets the page to a loading state: play icon, zero durations, placeholder and
            // spinner shown, and the play button hidden until onPrepared's delayed runnable fades
            // it in.
            playButton.setImageResource(R.drawable.ic_play_vid);
            currentDurationText.setText(AppUtils.formatDuration(0, false));
            totalDurationText.setText(AppUtils.formatDuration(0, false));

            playButton.setVisibility(View.INVISIBLE);
            placeholder.setVisibility(View.VISIBLE);

            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Items still downloading are not decrypted; a PrivateCloudException carrying a user
            // message is stored instead.
            if (mediaItem.getCloudStatus() != CloudStatus.DOWNLOADING) {
                CryptoFile encryptedVideo = new VideoCryptoFile(mediaItem.getTitle());
                try {

                    encryptedVideo.decryptTo(DocumentFile.fromFile(tempVideoFile), this);
                } catch (IOException | KeyChainException | CryptoInitializationException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    loadError = e;
                }
            } else {
                loadError = new PrivateCloudException(
                        "Video file is being downloaded, please wait till finished");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void ignore) {
            if (loadError != null) {
                // Once the fragment is detached there is no context for a Toast, so the error is
                // dropped.
                if (getActivity() == null) return;

                // The download-in-progress message is shown as is; other errors get a "Failed
                // loading video file" prefix.
                if (loadError instanceof PrivateCloudException) {
                    Toast.makeText(getActivity(), loadError.getMessage(), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), "Failed loading video file: " + loadError.getMessage(),
                            Toast.LENGTH_LONG).show();
                }
            } else {
                // Setting the URI makes the VideoView prepare the decrypted file, which leads to
                // the onPrepared listener set in onCreateView.
                videoPlayer.setVideoURI(Uri.fromFile(tempVideoFile));
            }
        }
    }
}
