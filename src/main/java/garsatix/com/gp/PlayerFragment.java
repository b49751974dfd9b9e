/*
 * Hosts a video player inside a bottom sheet, loading the media named by the fragment arguments
 * and driving it with custom play/pause, mute and fullscreen buttons. onViewCreated reads the
 * arguments, expands the sheet, wires the three player buttons to one shared click listener,
 * configures the player controls and then prepares the media. Button clicks command the player
 * directly, while PlayerEventListener reacts to the player's own play, pause, mute and fullscreen
 * events to keep the button icons and isMuted in step. Lifecycle callbacks are forwarded to the
 * player view, and hiding the sheet releases the player through onDestroy, guarded by
 * isPlayerReleased.
 */
package garsatix.com.gp;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.ixrilio.android.player.Ixrilio;
import com.ixrilio.android.player.IxrilioView;
import com.ixrilio.android.player.control.PlayerControlConfig;
import com.ixrilio.android.player.event.FullscreenEvent;
import com.ixrilio.android.player.event.MuteEvent;
import com.ixrilio.android.player.event.PauseEvent;
import com.ixrilio.android.player.event.PlayEvent;
import com.ixrilio.android.player.event.listener.OnFullscreenListener;
import com.ixrilio.android.player.event.listener.OnMuteListener;
import com.ixrilio.android.player.event.listener.OnPauseListener;
import com.ixrilio.android.player.event.listener.OnPlayListener;
import com.ixrilio.android.player.media.IxrilioMedia;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class PlayerFragment extends Fragment {
    private static final String TAG = "PlayerFragment";
    /**
     * Empty until onViewCreated copies the "mediaId" argument into it.
     */
    private String mediaId = "";
    /**
     * Kept as the player id whenever the "playerId" argument is empty.
     */
    private String playerId = "YOUR_IXRILIO_PLAYER_ID";
    private IxrilioView mPlayerView;
    private TextView mMediaTitle;
    private ImageButton mPlayPause, mMuteUnmute, mFullscreen;
    /**
     * Mirrors the player's mute state; flipped locally by toggleMuteUnmute and overwritten from
     * each MuteEvent in onMute.
     */
    private boolean isMuted = false;
    /**
     * Set on the first release, so later onDestroy calls from the sheet callbacks or from the
     * framework skip releasing the player view again.
     */
    private boolean isPlayerReleased = false;
    private BottomSheetBehavior mBottomSheetBehavior;
    private MediaControllerCompat mMediaControllerCompat;
    private MediaBrowserCompat mMediaBrowserCompat;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Passing the layout id lets the base Fragment inflate the view itself, so no onCreateView
     * override is needed.
     */
    public PlayerFragment() {
        super(R.layout.player_fragment);
    }

    /*
    mediaId must be provided as parameter
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        mediaId = requireArguments().getString("mediaId");
        // The "playerId" argument must be present, because isEmpty is called on it directly; an
        // empty string leaves the default in place.
        if(!requireArguments().getString("playerId").isEmpty()) {
            playerId = requireArguments().getString("playerId");
        }

        mBottomSheetBehavior = BottomSheetBehavior.from(view.findViewById(R.id.bottomSheet));
        mBottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // Hiding the sheet, whether by swiping or through either exit control, is what
                // releases the player.
                if(newState == BottomSheetBehavior.STATE_HIDDEN)
                {
                    onDestroy();
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                // A slide offset of -1 means the sheet has reached the hidden position. This tears
                // down the player too, alongside the STATE_HIDDEN callback for the same dismissal;
                // onDestroy releases the player only the first time.
                if(slideOffset == -1)
                {
                    onDestroy();
                }
            }
        });
        // The sheet opens fully expanded as soon as the view exists.
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

        mMediaTitle = view.findViewById(R.id.mediaTitle);
        mMediaTitle.setText("Nyhetsshowen - Direkt varje vardagsmorgon");

        mPlayPause = view.findViewById(R.id.button_togglePlay);
        mPlayPause.setEnabled(true);
        mPlayPause.setOnClickListener(mButtonListener);

        mMuteUnmute = view.findViewById(R.id.button_toggleSound);
        mMuteUnmute.setEnabled(true);
        mMuteUnmute.setOnClickListener(mButtonListener);

        mFullscreen = view.findViewById(R.id.button_fullscreen);
        mFullscreen.setEnabled(true);
        mFullscreen.setOnClickListener(mButtonListener);

        // Both the exit button and the exit layer only hide the sheet; the release then happens in
        // the sheet callback above.
        ImageButton exitPlayerButton = view.findViewById(R.id.button_exitPlayer);
        exitPlayerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

            }
        });

        LinearLayout exitPlayerLayer = view.findViewById(R.id.layer_exitPlayer);
        exitPlayerLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            }
        });

        // find the player view
        mPlayerView = view.findViewById(R.id.player_view);
        // add some event listeners
        mPlayerView.getIxrilio().addEventListener(new PlayerEventListener());

        // setup player config
        PlayerControlConfig controlConfig = new PlayerControlConfig.Builder()
                .setMuteControl(true)
                .enablePlugins("speed")
                .setCustom("speed.options", new double[]{0.5,1.0,2.0,5.0})
                .setCustom("speed.labels", new String[]{"Slow","Normal", "Double", "Fast"})
                .build();
        // The speed plugin pairs options and labels by index, so the second option, 1.0, is shown
        // as "Normal" and 5.0 as "Fast".
        mPlayerView.getIxrilio().setControlConfig(controlConfig);

        // load and play a video
        IxrilioMedia media = new IxrilioMedia(mediaId, playerId, null);
        // The media is built from the argument media id and the chosen player id, and is prepared
        // only after the event listener and control config have been set on the player.
        mPlayerView.getIxrilio().prepare(media, true);
    }

    /**
     * Flips the local flag, pushes it to the player and swaps the icon at once; a resulting
     * MuteEvent would set the same value again through onMute.
     */
    private void toggleMuteUnmute() {
        isMuted = !isMuted;
        mPlayerView.getIxrilio().mute(isMuted);
        mMuteUnmute.setImageDrawable(ContextCompat.getDrawable(getActivity(), isMuted ? R.drawable.ic_sound_on : R.drawable.ic_sound_off));
    }

    @Override
    public void onStart() {
        super.onStart();
        // The fragment's own start runs first, then the player's, while onStop below reverses that
        // order so the player stops before the fragment does.
        mPlayerView.onStart();
    }

    @Override
    public void onStop() {
        mPlayerView.onStop();
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        mPlayerView.onResume();
    }

    @Override
    public void onPause() {
        mPlayerView.onPause();
        super.onPause();
    }
    @Override
    public void onDestroy() {
        // Only the first call releases the player view; super.onDestroy still runs on every call.
        if (!isPlayerReleased) {
            isPlayerReleased = true;
            mPlayerView.onDestroy();
        }
        super.onDestroy();
    }

    /**
     * Keeps the fragment's buttons and mute flag in step with changes that come from the player,
     * including changes made through its own controls.
     */
    private class PlayerEventListener implements OnPlayListener, OnPauseListener, OnMuteListener, OnFullscreenListener {

        @Override
        public void onFullscreen(FullscreenEvent fullscreenEvent) {
            // Only leaving fullscreen is handled: controls are hidden and the activity is locked
            // back to portrait, undoing the user orientation set by the fullscreen button.
            if(!fullscreenEvent.isFullscreen()) {
                mPlayerView.hideControls();
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            }
        }

        @Override
        public void onMute(MuteEvent muteEvent) {
            isMuted = muteEvent.isMuted();
            mMuteUnmute.setImageDrawable(ContextCompat.getDrawable(getActivity(), isMuted ? R.drawable.ic_sound_on : R.drawable.ic_sound_off));
        }

        @Override
        public void onPause(PauseEvent pauseEvent) {
            mPlayPause.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_play));

        }

        @Override
        public void onPlay(PlayEvent playEvent) {
            // During inline playback the controls are hidden, but in fullscreen they stay visible.
            if(!mPlayerView.getIxrilio().isFullscreen()) {
                mPlayerView.hideControls();
            }
            mPlayPause.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_pause));
        }
    }

    /**
     * One listener serves all three player buttons and dispatches on the clicked view's id.
     */
    private final View.OnClickListener mButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The playback state is read before the switch but is used only by the play toggle.
            Ixrilio.State state = mPlayerView.getIxrilio().getPlaybackState();
            switch (v.getId()) {
                // Controls are shown and orientation is freed to follow the user, so the video can
                // turn to landscape; onFullscreen reverses this on exit.
                case R.id.button_fullscreen:
                    mPlayerView.showControls();
                    mPlayerView.getIxrilio().setFullscreen(true);
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                    break;
                case R.id.button_togglePlay:
                    // PAUSED resumes, while PLAYING or BUFFERING pauses; any other state does
                    // nothing. The icon changes immediately rather than waiting for the play or
                    // pause event.
                    if (state == Ixrilio.State.PAUSED) {
                        mPlayerView.getIxrilio().play();
                        mPlayPause.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_pause));
                    } else if (state == Ixrilio.State.PLAYING || state == Ixrilio.State.BUFFERING) {
                        mPlayerView.getIxrilio().pause();
                        mPlayPause.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_play));
                    }
                    break;
                case R.id.button_toggleSound:
                    toggleMuteUnmute();
                    break;
            }
        }
    };
}
