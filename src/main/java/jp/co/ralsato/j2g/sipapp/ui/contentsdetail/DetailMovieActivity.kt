/*
 * Plays a video streamed from the URL passed in the "DETAIL_MOVIE" intent extra, with a media
 * controller, and keeps the playback position across pauses and recreation. onPause records the
 * position, onSaveInstanceState stores it, onCreate restores it, and onResume seeks to it.
 * Playback starts once the player reports it is prepared.
 */
package jp.co.ralsato.j2g.sipapp.ui.contentsdetail

import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.widget.MediaController
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import jp.co.ralsato.j2g.okinawa2go.R

/**
 * 動画再生画面
 */
class DetailMovieActivity:AppCompatActivity() {

    //*************************************************************************
    //* メンバ変数
    //*************************************************************************
    private lateinit var videoView: VideoView   // ビデオView
    /**
     * Position in milliseconds, as VideoView reports it. It is written by onPause and by the
     * restore in onCreate, and read by onResume and onSaveInstanceState.
     */
    private var currentPosition: Int = 0        // 動画再生中断位置

    //*************************************************************************
    //* Activityライフサイクル
    //*************************************************************************
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail_movie)

        videoView = findViewById(R.id.videoView)
        val movieUrl = intent.getStringExtra("DETAIL_MOVIE")

        // 動画ストリーミング再生
        var movieUri = Uri.parse(movieUrl)
        val mediaController = MediaController(this)
        mediaController.setAnchorView(videoView)
        videoView.setMediaController(mediaController)
        videoView.setVideoURI(movieUri)
        // Restored only when the activity is recreated. On a fresh launch it stays 0, so the
        // resume seek starts from the beginning.
        if (savedInstanceState != null) currentPosition = savedInstanceState.getInt("CURRENT_POSITION", 0)
        videoView.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
            override fun onPrepared(player: MediaPlayer) {
                videoView.start()
            }
        })
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("CURRENT_POSITION", currentPosition)
    }

    override fun onPause() {
        // Captured before the view pauses so that onResume and the saved state both return to
        // where the viewer stopped.
        currentPosition = videoView.currentPosition
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        videoView.seekTo(currentPosition)
    }
}
