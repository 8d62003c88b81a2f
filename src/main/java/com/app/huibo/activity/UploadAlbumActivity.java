/*
 * Manages the user's resume photo album: photos are read from the cached resume JSON under
 * data.album and shown in a grid. From there they can be added through PhotoSelectAndUploadUtils,
 * viewed full size, or deleted on the server in edit mode. albumItems holds each photo as a JSON
 * string plus a trailing placeholder whose url is add, so the counts, the add-cell test and the
 * viewer list all leave out that one entry. Back writes the remaining photos into the cache and
 * returns their count to the caller.
 */
package com.app.huibo.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.cache.InfoRepository;
import com.app.huibo.cache.RepositoryProvider;
import com.app.huibo.model.StringCallback;
import com.app.huibo.model.UserCache;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.ExceptionLog;
import com.app.huibo.utils.PhotoSelectAndUploadUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传形象照
 */
public class UploadAlbumActivity extends BaseActivity implements AdapterView.OnItemClickListener {


    private TextView addImageButton;
    private TextView uploadCountText;
    private GridView gridView;
    private AlbumGridAdapter adapter;
    private TextView saveButton;
    private LinearLayout bottomBar;

    private String comeFromActivity = "";
    /**
     * JSON strings of album entries. loadAlbum appends the add placeholder last and new photos are
     * inserted at index 0, so the placeholder stays at the end.
     */
    private ArrayList<String> albumItems = new ArrayList<>();
    /**
     * Copy of the real photos, without the placeholder, handed to the full-size viewer.
     */
    private ArrayList<String> selectedItems = new ArrayList<>();
    /**
     * When true, tapping a grid cell deletes that photo instead of opening it.
     */
    private boolean editMode = false;

    private InfoRepository resumeStore = RepositoryProvider.getInstance().createRepository();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_album);
        initView();
        loadAlbum();
    }

    public void initView() {
        comeFromActivity = getIntent().getStringExtra("comeFromThatActivity");
        initTitleBar();
        addImageButton = (TextView) findViewWithClick(R.id.tv_addImage, true);
        uploadCountText = (TextView) findView(R.id.tv_uploadImageCount);
        bottomBar = (LinearLayout) findView(R.id.ll_skipOrNext);
        gridView = (GridView) findView(R.id.gridView);
        findViewWithClick(R.id.tv_skip, true);
        saveButton = (TextView) findViewWithClick(R.id.tv_saveWorkAndNext, true);
        gridView.setOnItemClickListener(this);
        setTitle2("上传形象照");
    }

    private void loadAlbum() {
        try {
            // The bottom bar appears only inside the BlueResumeCreateWorkActivity flow.
            if (!TextUtils.isEmpty(comeFromActivity) && comeFromActivity.equals(BlueResumeCreateWorkActivity.class.getSimpleName())) {
                bottomBar.setVisibility(View.VISIBLE);
            } else {
                bottomBar.setVisibility(View.GONE);
            }

            // Photos are kept as raw object strings, so saveAlbum can write them back with their
            // original fields.
            UserCache token = resumeStore.loadCache(CommonUtils.getStrippedUserId());
            if (token != null && token.getJson() != null) {
                JSONObject jsonObject = new JSONObject(token.getJson());
                jsonObject = jsonObject.getJSONObject("data");
                JSONArray albumArray = jsonObject.getJSONArray("album");
                if (albumArray != null && albumArray.length() > 0) {
                    for (int i = 0; i < albumArray.length(); i++) {
                        albumItems.add(albumArray.optJSONObject(i).toString());
                    }
                }
            }

            // The edit action is offered only when at least one photo exists.
            setRightTextWithVisibility(albumItems.size() > 0, "编辑");
            // placeholder entry shown as the "add image" cell
            JSONObject addObject = new JSONObject();
            addObject.put("url", "add");
            albumItems.add(addObject.toString());

            adapter = new AlbumGridAdapter(this);
            gridView.setAdapter(adapter);
            refreshAlbumView();
        } catch (Exception ex) {
            ExceptionLog.logMessage(ex.getLocalizedMessage());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_skip:
                finish();
                break;
            case R.id.tv_addImage:
                PhotoSelectAndUploadUtils.getInstance().photoSelect(UploadAlbumActivity.this);
                break;
            case R.id.tv_saveWorkAndNext:
                // More than one item means at least one real photo besides the placeholder.
                if (albumItems.size() > 1) {
                    finish();
                } else {
                    showMessageDialog("请先上传形象照");
                }
                break;
            default:
                break;
        }
        super.onClick(v);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        PhotoSelectAndUploadUtils.getInstance().selectPhotoReturn(data, requestCode, resultCode, this, EditPicturesActivity.class, UploadAlbumActivity.class.getSimpleName(), new PhotoSelectAndUploadUtils.PhotoResultCallback() {
            @Override
            public void onPhotoResult(String value, int valueType) {
                // Only an edited photo result is added, at the front, so the placeholder stays
                // last.
                if (valueType == PhotoSelectAndUploadUtils.PHOTO_EDIT && !TextUtils.isEmpty(value)) {
                    albumItems.add(0, value);
                    refreshAlbumView();
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Outside edit mode the last cell is the placeholder and opens the picker. For example,
        // with two photos, position 2 picks a new one while positions 0 and 1 open the viewer.
        if (!editMode && position == (albumItems.size() - 1)) {
            PhotoSelectAndUploadUtils.getInstance().photoSelect(this);
        } else {
            if (editMode) {
                deleteAlbumItem(position);
            } else {
                selectedItems.clear();
                // The viewer gets every item but the placeholder, so grid positions map onto it
                // directly.
                for (int i = 0; i < albumItems.size() - 1; i++) {
                    selectedItems.add(albumItems.get(i));
                }

                LookAtTheBigPictureActivity.startWithImages(this, position, selectedItems, null);
            }
        }
    }

    @Override
    public void onBackClick() {
        super.onBackClick();
        onBackPressed();
    }

    @Override
    public void onRightClick() {
        super.onRightClick();
        // The label names the action of the next tap: entering edit mode shows the done text, and
        // leaving it restores the edit text.
        setRightText(editMode ? "编辑" : "完成");
        editMode = !editMode;
        adapter.setData(albumItems, editMode);
    }

    private void deleteAlbumItem(final int position) {
        showLoading("删除中...");
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("part", "album");
        try {
            // The server identifies the photo by its id field.
            hashMap.put("div_id", (new JSONObject(albumItems.get(position))).optString("id"));
        } catch (JSONException e) {
            ExceptionLog.logMessage(e.getLocalizedMessage());
        }

        StringCallback callback = new StringCallback() {
            @Override
            public void onResult(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getBoolean("success")) {
                        // The item is removed only after the server reports success; position is
                        // the cell that was tapped when the request was sent.
                        albumItems.remove(position);
                        refreshAlbumView();
                        finishLoading("删除成功...", true, false);
                    } else {
                        finishLoading("删除失败...", false, false);
                    }
                } catch (JSONException e) {
                    finishLoading("删除失败...", false, false);
                    ExceptionLog.logMessage(e.getLocalizedMessage());
                }
            }
        };

        ApiClient.request(this, "delete_resume", hashMap, callback);
    }

    private void refreshAlbumView() {
        try {
            // isEditSuccess means at least one real photo exists, so the grid replaces the add
            // button. For example, three items show 2 of 6 uploaded.
            boolean isEditSuccess = albumItems.size() > 1;
            addImageButton.setVisibility(isEditSuccess ? View.GONE : View.VISIBLE);
            gridView.setVisibility(isEditSuccess ? View.VISIBLE : View.GONE);
            uploadCountText.setText("已上传：" + (isEditSuccess ? albumItems.size() - 1 : 0) + "/6张");

            // Edit mode ends once only the placeholder is left.
            if (albumItems.size() == 1 || albumItems.size() == 0) {
                editMode = false;
            }
            setRightTextWithVisibility(isEditSuccess, editMode ? "完成" : "编辑");
            gridView.setAdapter(adapter);
            adapter.setData(albumItems, editMode);

            saveButton.setBackgroundDrawable(getResources().getDrawable((albumItems.size() > 1 ?
                    R.drawable.common_submit_btn_click_style :
                    R.drawable.shape_solid_f1f1f1_corners2)));

            saveButton.setTextColor(Color.parseColor(albumItems.size() > 1 ?
                    "#ffffff" :
                    "#cccccc"));
        } catch (Exception ex) {
            ExceptionLog.logMessage(ex.getLocalizedMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // The caller receives the number of saved photos, or 0 when no cache entry exists.
        int albumSize = saveAlbum();
        Intent data = new Intent();
        data.putExtra("data", albumSize);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    private int saveAlbum() {
        try {
            UserCache token = resumeStore.loadCache(CommonUtils.getStrippedUserId());
            if (token != null && !TextUtils.isEmpty(token.getJson())) {
                JSONObject jsonObject = new JSONObject(token.getJson());
                JSONObject userObject = jsonObject.optJSONObject("data");
                // Rebuilds data.album from albumItems without the placeholder, then saves the
                // whole resume JSON back through the repository.
                JSONArray albumArray = new JSONArray();
                for (String item : albumItems) {
                    JSONObject albumObject = new JSONObject(item);
                    if (!albumObject.optString("url").equals("add")) {
                        albumArray.put(albumObject);
                    }
                }
                userObject.put("album", albumArray);
                resumeStore.saveToken(jsonObject.toString());
                return albumArray.length();
            }
        } catch (JSONException e) {
            ExceptionLog.logMessage(e.getLocalizedMessage());
        }
        return 0;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
