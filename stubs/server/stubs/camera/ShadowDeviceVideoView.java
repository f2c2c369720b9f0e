// Stands in for the display's surface compositor and media player for a VideoView: the surface of ShadowDeviceSurfaceView, the player state of Robolectric's ShadowVideoView, and a player that reports the video prepared once it has a video and a surface.
package stubs.camera;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.VideoView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Robolectric looks up a VideoView's methods in this class only, so each of ShadowVideoView's is named here. */
@Implements(VideoView.class)
public class ShadowDeviceVideoView extends ShadowDeviceSurfaceView {
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean prepared;

    /** As VideoView's player: once it has a video and a surface it prepares and tells the listener. */
    private void prepare() {
        main.post(() -> {
            if (!prepared && hasSurface() && (getVideoURIString() != null || getVideoPath() != null) && getOnPreparedListener() != null) {
                prepared = true;
                getOnPreparedListener().onPrepared(new MediaPlayer());
            }
        });
    }

    @Override
    protected void onSurface() {
        prepare();
    }

    @Override @Implementation protected void setOnPreparedListener(MediaPlayer.OnPreparedListener l) { super.setOnPreparedListener(l); prepare(); }
    @Override @Implementation protected void setOnErrorListener(MediaPlayer.OnErrorListener l) { super.setOnErrorListener(l); }
    @Override @Implementation protected void setOnCompletionListener(MediaPlayer.OnCompletionListener l) { super.setOnCompletionListener(l); }
    @Override @Implementation protected void setVideoPath(String path) { super.setVideoPath(path); prepared = false; prepare(); }
    @Override @Implementation protected void setVideoURI(Uri uri) { super.setVideoURI(uri); prepared = false; prepare(); }
    @Override @Implementation protected void start() { super.start(); }
    @Override @Implementation protected void stopPlayback() { super.stopPlayback(); }
    @Override @Implementation protected void suspend() { super.suspend(); }
    @Override @Implementation protected void pause() { super.pause(); }
    @Override @Implementation protected void resume() { super.resume(); }
    @Override @Implementation protected boolean isPlaying() { return super.isPlaying(); }
    @Override @Implementation protected boolean canPause() { return super.canPause(); }
    @Override @Implementation protected void seekTo(int msec) { super.seekTo(msec); }
    @Override @Implementation protected int getCurrentPosition() { return super.getCurrentPosition(); }
    @Override @Implementation protected int getDuration() { return super.getDuration(); }
}
