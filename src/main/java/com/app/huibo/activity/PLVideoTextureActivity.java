/*
 * Plays a single video whose address comes from the "videoUrl" intent extra, in a texture view
 * with a buffering indicator and a media controller. onCreate sets player options, listeners and
 * the path, then starts playback; completion or an unrecoverable error closes the screen.
 * Recoverable errors go through reconnect, which queues a single message 1 on the main-thread
 * handler. The handler replays the path when the network is up, queues another retry when it is
 * not, and closes the screen if the activity is paused. The rotation the player reports is kept in
 * videoRotation and used when the video size arrives to choose the screen and display orientation.
 */
package com.app.huibo.activity;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.app.huibo.R;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.VideoMediaController;
import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.PLMediaPlayer;
import com.pili.pldroid.player.widget.PLVideoTextureView;

public class PLVideoTextureActivity extends BaseActivity {
	private Toast toast = null;
	private String videoUrl = "http://video.sample.example/resume_zhuchiren.mp4";
	private PLVideoTextureView videoView;
	private VideoMediaController mediaController;
	private View loadingView;
	/**
	 * Starts true and is cleared in onResume; while it is true the retry handler closes the screen
	 * instead of reconnecting.
	 */
	private boolean paused = true;
	private int liveStreaming = 0;
	/**
	 * Stays -1 until the player reports a rotation, so until then the size listener changes
	 * nothing.
	 */
	private int videoRotation = -1;


	/**
	 * Called from onCreate with 2 and from the error listener with 0 before a reconnect.
	 */
	private void setPlayerOptions(int mediaCodec) {
		AVOptions options = new AVOptions();
		options.setInteger("timeout", 10 * 1000);
		options.setInteger("get-av-frame-timeout", 10 * 1000);
		options.setInteger("probesize", 128 * 1024);
		options.setInteger("live-streaming", liveStreaming);
		if (liveStreaming == 1) {
			options.setInteger("delay-optimization", 1);
		}

		options.setInteger("mediacodec", mediaCodec);

		options.setInteger("start-on-prepared", 0);

		videoView.setAVOptions(options);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_play);

		// The extra replaces the field's initial address; if the extra is absent, getStringExtra
		// returns null and that null becomes the path.
		videoUrl = getIntent().getStringExtra("videoUrl");
		videoView = (PLVideoTextureView) findViewById(R.id.VideoView);
		loadingView = findViewById(R.id.LoadingView);
		videoView.setBufferingIndicator(loadingView);
		loadingView.setVisibility(View.VISIBLE);

		setPlayerOptions(2);

		mediaController = new VideoMediaController(this, false, false);
		videoView.setMediaController(mediaController);

		videoView.setOnCompletionListener(completionListener);
		videoView.setOnErrorListener(errorListener);

		videoView.setVideoPath(videoUrl);

		videoView.setOnInfoListener(new PLMediaPlayer.OnInfoListener() {
			@Override
			public boolean onInfo(PLMediaPlayer mp, int what, int extra) {
				// 10001: the stream reports its rotation in extra
				if (what == 10001) {
					videoRotation = extra;
				}
				return false;
			}
		});

		videoView.setOnVideoSizeChangedListener(new PLMediaPlayer.OnVideoSizeChangedListener() {
			@Override
			public void onVideoSizeChanged(PLMediaPlayer plMediaPlayer, int width, int height, int num, int den) {
				// A frame wider than it is tall with rotation 0 switches to landscape; a reported
				// rotation of 90 or 270 is countered with the other angle, so 90 gives display
				// orientation 270.
				if (width > height && videoRotation == 0) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
				if (videoRotation == 90) {
					videoView.setDisplayOrientation(270);
				}
				if (videoRotation == 270) {
					videoView.setDisplayOrientation(90);
				}
			}
		});
		videoView.start();
	}

	private void showToast(final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (toast != null) {
					toast.cancel();
				}
				toast = Toast.makeText(PLVideoTextureActivity.this, text, Toast.LENGTH_SHORT);
				toast.show();
			}
		});

	}

	/**
	 * Every error is reported as handled by returning true. Codes that set needReconnect retry
	 * through reconnect, and all others close the screen, including -1, which shows no toast.
	 */
	private PLMediaPlayer.OnErrorListener errorListener = new PLMediaPlayer.OnErrorListener() {
		@Override public boolean onError(PLMediaPlayer mp, int errorCode) {
			boolean needReconnect = false;
			switch (errorCode) {
				case -2:
					showToast("Invalid URL !");
					break;
				case -875574520:
					showToast("404 resource not found !");
					break;
				case -111:
					showToast("Connection refused !");
					break;
				case -110:
					showToast("Connection timeout !");
					needReconnect = true;
					break;
				case -541478725:
					showToast("Empty playlist !");
					break;
				case -11:
					showToast("Stream disconnected !");
					needReconnect = true;
					break;
				case -5:
					showToast("Network IO Error !");
					needReconnect = true;
					break;
				case -825242872:
					showToast("Unauthorized Error !");
					break;
				case -2001:
					showToast("Prepare timeout !");
					needReconnect = true;
					break;
				case -2002:
					showToast("Read frame timeout !");
					needReconnect = true;
					break;
				// This code shows no toast; the options are rebuilt with mediacodec 0 before the
				// retry.
				case -2003:
					setPlayerOptions(0);
					needReconnect = true;
					break;
				case -1:
					break;
				default:
					showToast("unknown error !");
					break;
			}
			if (needReconnect) {
				reconnect();
			} else {
				finish();
			}
			return true;
		}
	};

	private PLMediaPlayer.OnCompletionListener completionListener = new PLMediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(PLMediaPlayer mp) {
			finish();
		}
	};

	/**
	 * Bound to the main looper so the retry runs on the UI thread, where the view is touched.
	 */
	protected Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					if (paused) {
						finish();
						return;
					}

					// When offline, reconnect queues the same message again, so retries repeat
					// every 500 ms until the network returns or the activity pauses.
					if (CommonUtils.isNetworkConnected()) {
						videoView.setVideoPath(videoUrl);
						videoView.start();
						return;
					}

					reconnect();
					break;
			}
		}
	};

	private void reconnect() {
		showToast("正在重连...");
		loadingView.setVisibility(View.VISIBLE);
		// Clearing pending messages first keeps at most one retry queued, even when several errors
		// arrive close together.
		handler.removeCallbacksAndMessages(null);
		handler.sendMessageDelayed(handler.obtainMessage(1), 500);
	}


	@Override
	protected void onPause() {
		super.onPause();
		videoView.pause();
		paused = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
		videoView.start();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Pending retries are removed before playback stops, so no retry touches the view after it
		// is stopped.
		handler.removeCallbacksAndMessages(null);
		videoView.stopPlayback();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Playback pauses at once, a landscape screen is turned back to portrait, and the activity
		// finishes 250 ms later instead of immediately.
		videoView.pause();
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		new Handler().postDelayed(new Runnable() {
			@Override public void run() {
				finish();
			}
		}, 250);
	}
}
