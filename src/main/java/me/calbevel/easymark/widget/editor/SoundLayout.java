/*
 * Shows an audio link's file name and duration, with a play/stop button. bind (through init) and
 * onAttachedToWindow each build a new, prepared MediaPlayer on the resolved path, releasing any
 * earlier one first. onDetachedFromWindow releases the player and resets the button. The playing
 * flag and the button icon are switched together on each click, and the completion listener resets
 * both.
 */
package me.calbevel.easymark.widget.editor;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

import me.calbevel.easymark.R;
import me.calbevel.easymark.about.ErrorHelper;
import me.calbevel.easymark.markup.LinkBlock;
import me.calbevel.easymark.widget.IconImageView;

public class SoundLayout extends BaseFileLayout<LinkBlock> implements View.OnClickListener {

    private IconImageView playButton;
    private IconImageView dragView;
    private TextView fileNameView;
    private TextView timeView;

    private MediaPlayer player;

    private boolean playing;

    public SoundLayout(Context context) {
        super(context);
    }

    public SoundLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SoundLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initViews() {
        dragView = (IconImageView) findViewById(R.id.drag);
        fileNameView = (TextView) findViewById(R.id.filename);
        timeView = (TextView) findViewById(R.id.time);
        playButton = (IconImageView) findViewById(R.id.play);
        playButton.setIcon(R.string.icon_editor_sound_play);

        dragView.setIcon(R.string.icon_editor_image_drag);
        playButton.setOnClickListener(this);
    }

    @Override
    protected void bind(LinkBlock bean, String realUrl) {
        fileNameView.setText(getFileName());

        preparePlayer(realUrl);
    }

    private void preparePlayer(String url) {
        // Builds a new player on every call; this runs from bind and again on attach, so the
        // earlier player is released first.
        if (player != null) {
            player.release();
        }
        player = new MediaPlayer();
        try {
            player.setDataSource(url);
            // prepare() is synchronous, so it blocks the calling thread until the source is ready,
            // remote URLs included.
            player.prepare();
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    playButton.setIcon(R.string.icon_editor_sound_play);
                    playing = false;
                    pausePlayback();
                }
            });

            // Converts the duration from milliseconds to minutes and seconds without zero padding:
            // 125000 ms gives "2 : 5".
            timeView.setText(String.format("%d : %d", player.getDuration() / 1000 / 60, (player.getDuration() / 1000 % 60)));

        } catch (IOException e) {
            ErrorHelper.reportError(e);

            // If setDataSource or prepare throws an IOException, the button is disabled and the
            // time field shows an error.
            playButton.setEnabled(false);
            timeView.setText(R.string.error_msg_unknow_error);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Needs init to have run before the view is attached, because the path is resolved from
        // the bound block and baseDir.
        preparePlayer(getRealURL());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        player.release();
        player = null;
        playing = false;
        playButton.setIcon(R.string.icon_editor_sound_play);
    }

    @Override
    public IconImageView getDragView() {
        return dragView;
    }

    @Override
    public void onClick(View v) {
        playing = !playing;

        playButton.setIcon(playing ? R.string.icon_editor_sound_stop : R.string.icon_editor_sound_play);

        // Playback is always paused first, and a switch to playing then restarts from the
        // beginning.
        pausePlayback();
        if (playing) {
            startPlayback();
        }
    }

    private void startPlayback() {
        // Seeking to zero makes every play start from the beginning rather than resume.
        player.seekTo(0);
        player.start();
    }

    private void pausePlayback() {
        if (player.isPlaying()) {
            player.pause();
        }
    }

}
