/*
 * Manages a résumé's short videos: each time the screen resumes it reads a cached JSON document
 * for the current user, takes data.video from it and rebuilds a row of thumbnail tiles plus an add
 * tile. Adding goes through a dialog with two paths. One is a camera-then-microphone permission
 * chain that opens the recorder. The other is a system content picker whose result is checked for
 * format and length before the editor opens. Deleting calls the server, then removes the entry
 * locally, writes the whole document back through the repository and redraws; videoDataObject and
 * videoArray hold the state these steps share.
 */
package com.app.huibo.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.cache.InfoRepository;
import com.app.huibo.cache.RepositoryProvider;
import com.app.huibo.model.StringCallback;
import com.app.huibo.model.UserCache;
import com.app.huibo.utils.AppPaths;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.ExceptionLog;
import com.app.huibo.utils.ImageLoader;
import com.app.huibo.utils.PermissionManager;
import com.app.huibo.utils.ToastUtils;
import com.app.huibo.widget.ShortVideoDialog;
import com.app.huibo.widget.CommonHintDialog;
import com.example.librarydemo.GetPhotoAlbumPath;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShortVideoActivity extends BaseActivity implements PermissionManager.PermissionCallback, ShortVideoDialog.VideoSourceListener {

	/**
	 * Tile width in pixels, computed once in initViews and applied to both video and record tiles
	 * so three fit across the screen.
	 */
	private int itemWidth = 0;
	/**
	 * Caller tag from the "whichPage" extra; exitPage reports RESULT_OK only when it names
	 * ResumePreviewActivity.
	 */
	private String whichPage = "";
	/**
	 * Shared by the picker launch in onChooseLocal and the check in onActivityResult; both must
	 * use the same value.
	 */
	private final int requestCode = 257;
	private RelativeLayout recordVideoLayout;
	private LinearLayout addVideoLayout,noShortVideoLayout, haveShortVideoLayout;
	/**
	 * The whole cached document is kept, not just the array, so removeVideoFromList can put the
	 * edited array back under data.video and save it all.
	 */
	private JSONObject videoDataObject;
	private JSONArray videoArray;
	private final InfoRepository videoManager;

	public ShortVideoActivity() {
		videoManager = RepositoryProvider.getInstance().createRepository();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_short_video);
		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading here rather than in onCreate means a video added from the editor or recorder
		// shows up when the user returns to this screen.
		loadVideos();
	}

	private void initViews() {
		// Registers this activity with the shared PermissionManager so grant results reach
		// checkPermissionCallBack.
		PermissionManager.getInstance().setCallback(this);
		initTitleBar();
		setTitle2("短视频简历");
		noShortVideoLayout = (LinearLayout) findView(R.id.ll_noShortVideo);
		haveShortVideoLayout = (LinearLayout) findView(R.id.ll_haveShortVideo);
		addVideoLayout = (LinearLayout) findView(R.id.ll_addVideoItem);
		recordVideoLayout = (RelativeLayout) findView(R.id.rl_recordShortVideo);
		recordVideoLayout.setOnClickListener(this);
		findView(R.id.rl_recordShortVideo01).setOnClickListener(this);
		findView(R.id.tv_seeOtherVideo01).setOnClickListener(this);
		findView(R.id.tv_seeOtherVideo).setOnClickListener(this);
		DisplayMetrics dm = CommonUtils.getDisplayMetrics(this);
		// Divides the screen width minus 20 dp of margin into three tiles; e.g. 1080 px wide with
		// 20 dp as 60 px gives (1080 - 60) / 3 = 340 px each, integer division dropping any
		// remainder.
		itemWidth = (dm.widthPixels - CommonUtils.dpToPx(20.0F)) / 3;
		whichPage = getIntent().getStringExtra("whichPage");
	}

	private void loadVideos() {
		try {
			UserCache cache = videoManager.loadCache(CommonUtils.getStrippedUserId());
			// With no cache or no JSON no list is built; a parse failure such as a missing data or
			// video key is logged and the views stay as they were.
			if (cache != null && cache.getJson() != null) {
				videoDataObject = new JSONObject(cache.getJson());
				JSONObject dataObject = videoDataObject.getJSONObject("data");
				videoArray = dataObject.getJSONArray("video");
				if (videoArray == null) {
					videoArray = new JSONArray();
				}
				refreshVideoList();
			}
		} catch (Exception e) {
			ExceptionLog.logMessage(e.getLocalizedMessage());
		}
	}

	@Override
	public void onBackClick() {
		super.onBackClick();
		exitPage();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.rl_recordShortVideo:
			case R.id.rl_recordShortVideo01:
				ShortVideoDialog dialog = new ShortVideoDialog(this);
				dialog.setListener(this);
				dialog.show();
				break;
			case R.id.tv_seeOtherVideo:
			case R.id.tv_seeOtherVideo01:
				CommonUtils.launchActivity(this, ShortVideoDemoActivity.class);
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Handles only the picker started by onChooseLocal; the returned content URI is turned
		// into a file path before validation.
		if (requestCode == this.requestCode && resultCode == RESULT_OK && null != data) {
			handleSelectedVideo(GetPhotoAlbumPath.getPath(this, data.getData()));
		}
	}

	/**
	 * Rejects missing files and names not ending in .mp4 or .3gp (case-sensitive), then picks an
	 * editor mode from the duration, treated as milliseconds.
	 */
	private void handleSelectedVideo(String path) {
		try {
			File file = new File(path);
			if (!file.exists()) {
				ToastUtils.showToast("视频处理失败，请重新选择");
				return;
			}
			long duration = CommonUtils.getVideoDuration(path);
			if (path.endsWith(".mp4") || path.endsWith(".3gp")) {
				if (duration < 5 * 60 * 1000) {
					// Clips over 20000 ms open in LONG_MODE, others in SHORT_MODE; e.g. 45 s gives
					// 45000 and LONG_MODE, 15 s gives SHORT_MODE, while 6 min gives 360000, fails
					// the 300000 limit and shows the hint dialog instead.
					int mode = duration > (10 + 10) * 1000 ? EditVideoActivity.LONG_MODE : EditVideoActivity.SHORT_MODE;
					Intent intent = new Intent(this, EditVideoActivity.class);
					intent.putExtra("path", path);
					intent.putExtra(EditVideoActivity.EXTRA_MODE_KEY, mode);
					startActivity(intent);
				} else {
					new CommonHintDialog(this, "视频时长超过5分钟,请更换视频", true).show();
				}
			} else {
				ToastUtils.showToast("暂不支持该格式视频,请使用MP4/3gp格式视频");
			}
		} catch (Exception e) {
			ExceptionLog.logMessage(e.getLocalizedMessage());
		}
	}

	private void requestRecordPermission() {
		PermissionManager.getInstance().requestPermission(this, PermissionManager.REQUEST_CAMERA);
	}

	/**
	 * Clears and rebuilds the tile row from videoArray; an empty or null array switches to the
	 * empty-state layout instead.
	 */
	private void refreshVideoList() {
		try {
			addVideoLayout.removeAllViews();
			if (videoArray != null && videoArray.length() > 0) {
				haveShortVideoLayout.setVisibility(View.VISIBLE);
				noShortVideoLayout.setVisibility(View.GONE);
				// With 1 or 2 videos the record button and an extra record tile are shown; at
				// exactly 3 both are left out.
				recordVideoLayout.setVisibility(videoArray.length() < 3 ? View.VISIBLE : View.GONE);
				for (int i = 0; i < videoArray.length(); i++) {
					View view = createVideoItem(videoArray.optJSONObject(i));
					addVideoLayout.addView(view);
				}
				if (videoArray.length() != 3) {
					addVideoLayout.addView(createRecordItem());
				}
			} else {
				haveShortVideoLayout.setVisibility(View.GONE);
				noShortVideoLayout.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.getLocalizedMessage();
		}
	}

	/**
	 * Tapping the tile plays the downloaded copy if it exists under AppPaths.videoDir, otherwise
	 * the remote URL; the delete icon hands this entry to deleteVideo.
	 */
	private View createVideoItem(final JSONObject object) {
		try {
			View view = LayoutInflater.from(this).inflate(R.layout.activity_short_video_item_layout, null);

			final String videoUrl = object.optString("video_url");
			String imageUrl = object.optString("video_image_url");

			// Keeps the last path segment including its slash; e.g. a URL ending in "/abc.mp4"
			// maps to AppPaths.videoDir + "/abc.mp4".
			final String localPath = AppPaths.videoDir + videoUrl.substring((videoUrl.lastIndexOf("/")), videoUrl.length());
			// Checked once when the tile is built, so a file downloaded later is noticed only when
			// the list is rebuilt.
			final boolean isLocal = new File(localPath).exists();


			RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.rl_videoThumbnail);
			ImageView deleteView = (ImageView) view.findViewById(R.id.iv_deleteVideo);
			ImageView imageView = (ImageView) view.findViewById(R.id.iv_videoThumbnail);

			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layout.getLayoutParams();
			layoutParams.width = itemWidth;
			layout.setLayoutParams(layoutParams);

			if (!TextUtils.isEmpty(imageUrl)) {
				ImageLoader.getInstance().display(this, imageUrl, imageView, R.mipmap.vdio_img);
			}

			layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CommonUtils.launchActivityWithExtra(ShortVideoActivity.this, PLVideoTextureActivity.class, "videoUrl", isLocal ? localPath : videoUrl);
				}
			});

			deleteView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					deleteVideo(object);
				}
			});
			return view;
		} catch (Exception e) {
			e.getLocalizedMessage();
			return null;
		}
	}



	/**
	 * The add tile gets the same width as video tiles, and a tap anywhere on it opens the same
	 * source dialog as the buttons in onClick.
	 */
	private View createRecordItem() {
		try {
			View view = LayoutInflater.from(this).inflate(R.layout.activity_short_video_record_item_layout, null);
			RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.rl_recordShortVideo);
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layout.getLayoutParams();
			layoutParams.width = itemWidth;
			layout.setLayoutParams(layoutParams);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ShortVideoDialog dialog = new ShortVideoDialog(ShortVideoActivity.this);
					dialog.setListener(ShortVideoActivity.this);
					dialog.show();
				}
			});
			return view;
		} catch (Exception e) {
			e.getLocalizedMessage();
			return null;
		}
	}

	/**
	 * The server identifies the entry by video_id sent as div_id under part "video"; the local
	 * list changes only after the reply reports success.
	 */
	private void deleteVideo(final JSONObject object) {
		showLoading("删除中...");
		HashMap<String, String> map = new HashMap<>();
		map.put("part", "video");
		map.put("div_id", object.optString("video_id"));
		ApiClient.post(this, "delete_resume", map, new StringCallback() {
			@Override
			public void onResult(String json) {
				try {
					JSONObject jsonObject = new JSONObject(json);
					if (jsonObject.optBoolean("success")) {
						removeVideoFromList(object);
						ToastUtils.showToast("删除成功");
					} else {
						ToastUtils.showToast(jsonObject.optString("msg"));
					}
				} catch (Exception e) {
					e.getLocalizedMessage();
				} finally {
					// In finally so the loading indicator goes away whether the reply succeeds,
					// fails or cannot be parsed.
					dismissLoading();
				}
			}
		});
	}

	/**
	 * Rebuilds the array without every entry whose video_id matches, so duplicates of that id are
	 * all dropped, then saves and redraws.
	 */
	private void removeVideoFromList(JSONObject object) {
		if (object == null) {
			return;
		}
		try {
			JSONArray array = new JSONArray();
			for (int i = 0; i < videoArray.length(); i++) {
				JSONObject videoObject = videoArray.optJSONObject(i);
				if (!videoObject.optString("video_id").equals(object.optString("video_id"))) {
					array.put(videoObject);
				}
			}
			videoArray = array;
			videoDataObject.getJSONObject("data").put("video", videoArray);
			videoManager.saveToken(videoDataObject.toString());
			refreshVideoList();
		} catch (Exception e1) {
			e1.getLocalizedMessage();
		}
	}

	/**
	 * Both back routes end here so the result code is set the same way before finishing.
	 */
	private void exitPage() {
		if (!TextUtils.isEmpty(whichPage) && whichPage.equals("ResumePreviewActivity")) {
			setResult(RESULT_OK);
		}
		finish();
	}

	@Override
	public void onBackPressed() {
		exitPage();
	}

	@Override
	public void checkPermissionCallBack(Object object, List<String> permission, boolean isGranted) {
		if (com.yanzhenjie.permission.AndPermission.hasPermission((Context) this, permission) && isGranted) {
			for (String p : permission) {
				if (p.equals(Manifest.permission.CAMERA)) {
					PermissionManager.getInstance().requestPermission(this, PermissionManager.REQUEST_MICROPHONE);
					PermissionManager.getInstance().setCallback(this);
					break;
				}
				if (p.equals(Manifest.permission.RECORD_AUDIO)) {
					CommonUtils.launchActivity(this, VideoRecodeActivity.class);
					break;
				}
			}
		}
	}

	@Override
	public void onTakeVideo() {
		requestRecordPermission();
	}

	@Override
	public void onChooseLocal() {
		// Any video MIME type is offered; format and length are checked afterwards in
		// handleSelectedVideo.
		Intent intent = new Intent();
		intent.setType("video/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(intent, requestCode);
	}
}
