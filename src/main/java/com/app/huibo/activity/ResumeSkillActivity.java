/*
 * Adds, edits or deletes one skill entry of the user's resume. The constructor loads the cached
 * resume JSON. initData reads the skill_id extra, where an empty id means a new skill, and fills
 * the form from the cached data.skill array. Saving and deleting call the server; only on success
 * does updateLocalData mirror the change in the cached JSON and write it back, after which the
 * screen returns RESULT_OK. Leaving by either back path goes through a confirm dialog.
 */
package com.app.huibo.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.cache.InfoRepository;
import com.app.huibo.cache.RepositoryProvider;
import com.app.huibo.model.StringCallback;
import com.app.huibo.model.UserCache;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.OptionPicker;
import com.app.huibo.widget.CommonHintDialog;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 简历技能类
 */
public class ResumeSkillActivity extends BaseActivity implements View.OnClickListener {
	private InfoRepository dataStore;
	private TextView tvCancel, tvSkillLevel;
	private EditText etSkillName;
	// json数据
	private JSONObject jsonResume = null;
	/**
	 * skillLevel holds the level code sent to the server. skillId stays empty, or null from the
	 * intent, for a new skill until the save response supplies one.
	 */
	private String skillId = "", skillLevel = "01";// skillLevel未选择时为01
	private HashMap<String, String> map = new HashMap<String, String>();
	/**
	 * Runs before onCreate, so the cached resume is ready when initData fills the form. jsonResume
	 * stays null if no cache exists, if its JSON is empty, or if it fails to parse.
	 */
	public ResumeSkillActivity() {
		dataStore = RepositoryProvider.getInstance().createRepository();
		UserCache data = dataStore.loadCache(CommonUtils.getStrippedUserId());
		if (data != null) {
			try {
				if (!TextUtils.isEmpty(data.getJson()))
					jsonResume = new JSONObject(data.getJson());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_resume_skill);
		initViews();
		initData();
	}

	private void initViews() {
		initTitleBar();
		setTitle2("技能专长");
		setRightVisible(false);
		etSkillName = (EditText) findViewById(R.id.et_skillName);
		tvSkillLevel = (TextView) findView(R.id.tv_skillLevel);
		tvCancel = (TextView) findViewWithClick(R.id.tv_cancel, true);
		tvCancel.setText("删  除");
		findViewWithClick(R.id.tv_save, true);
		findViewWithClick(R.id.rl_skillLevel, true);
	}

	private void initData() {
		/* skill_id存在，即为修改已有技能 */
		skillId = getIntent().getStringExtra("skill_id");
		// Delete is offered only when editing an existing skill.
		tvCancel.setVisibility(TextUtils.isEmpty(skillId) ? View.GONE : View.VISIBLE);
		fillSkillFromJson();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		hideKeyboard();
		switch (v.getId()) {
		case R.id.rl_skillLevel:// 技能等级
			OptionPicker.getInstance().showListPicker(this, tvSkillLevel, "24", "", new OptionPicker.OnPickedListener() {
				@Override
				public void onPicked() {
					// The picker's chosen code is read back from the tag of tvSkillLevel; an empty
					// tag falls back to the unselected code 01.
					skillLevel = TextUtils.isEmpty(CommonUtils.getViewTag(tvSkillLevel)) ? "01" : CommonUtils.getViewTag(tvSkillLevel);
				}
			});
			break;
		case R.id.tv_cancel:
			CommonHintDialog commonHintDialog = new CommonHintDialog(ResumeSkillActivity.this,"是否确定删除此信息", "确定", "取消");
			commonHintDialog.setListener(new CommonHintDialog.CommonHintDialogListener() {

				@Override
				public void onConfirm() {
					deleteSkill();
				}

				@Override
				public void onCancel() {

				}
			});
			commonHintDialog.show();
			break;
		case R.id.tv_save:
			saveSkill();
			break;
		}
	}

	/**
	 * 使用jsonResume填充skill界面
	 */
	private void fillSkillFromJson() {
		try {
			if (!TextUtils.isEmpty(skillId)) {
				// Expects jsonResume to contain data.skill; a missing key throws JSONException,
				// which is logged and leaves the form blank.
				JSONArray jsonArray = jsonResume.getJSONObject("data").getJSONArray("skill");
				JSONObject jsonObject = null;
				for (int i = 0; i < jsonArray.length(); i++) {
					jsonObject = jsonArray.getJSONObject(i);
					if (jsonObject.getString("skill_id").equals(skillId)) {
						etSkillName.setText(jsonObject.getString("skill_name"));
						tvSkillLevel.setText(jsonObject.getString("skill_level_text"));
						// Skill entries are matched by skill_id, and an empty skill_level falls
						// back to 01 as in the picker.
						skillLevel = (TextUtils.isEmpty(jsonObject.getString("skill_level"))) ? "01" : jsonObject.getString("skill_level");
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onBackClick() {
		super.onBackClick();
		// Routes the title-bar back through onBackPressed so both back paths show the same confirm
		// dialog.
		onBackPressed();
	}

	/** 保存 **/
	private void saveSkill() {
		String skillName = etSkillName.getText().toString();
		if (TextUtils.isEmpty(skillName)) {
			showMessageDialog("请输入技能名称!");
			return;
		} else if (skillName.length() < 2 || skillName.length() > 20) {
			showMessageDialog("请输入2-20个字符的技能名称");
			return;
		}
		showLoading("保存中...");
		map.clear();
		map.put("part", "skill");
		// For a new skill both ids are sent empty; for an edit both carry the existing id.
		map.put("skill_id", skillId);
		map.put("div_id", skillId);
		map.put("resume_id", "");
		map.put("skill_name", etSkillName.getText().toString());
		map.put("skill_level", skillLevel);
		map.put("skill_level_text", tvSkillLevel.getText().toString());
		ApiClient.request(this, "save_resume", map, new StringCallback() {
			@Override
			public void onResult(String result) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					if (jsonObject.getBoolean("success")) {
						if (TextUtils.isEmpty(skillId)) {
							// The new id must be stored before updateLocalData(1), because that
							// call writes skillId into the appended cache entry.
							skillId = jsonObject.getJSONObject("data").getString("skill_id");
							updateLocalData(1);
						} else {
							updateLocalData(2);
						}
						// The result is set before finishLoading so the caller sees RESULT_OK once
						// this screen closes.
						setResult(RESULT_OK);
						finishLoading("保存成功", true, true);
					} else {
						finishLoading("保存失败", false, false);
					}
				} catch (JSONException e) {
					finishLoading("保存失败", false, false);
					e.getLocalizedMessage();
				}
			}

		});
	}

	/** 删除 **/
	private void deleteSkill() {
		showLoading("删除中...");
		map.clear();
		map.put("part", "skill");
		map.put("div_id", skillId);
		ApiClient.request(this, "delete_resume", map, new StringCallback() {
			@Override
			public void onResult(String result) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					if (jsonObject.getBoolean("success")) {
						updateLocalData(3);
						setResult(RESULT_OK);
						finishLoading("删除成功", true, true);
					} else {
						finishLoading("删除失败", false, false);
					}
				} catch (JSONException e) {
					finishLoading("删除失败", false, false);
					e.getLocalizedMessage();
				}
			}
		});
	}

	/*** 保存完成，更新缓存 ***/
	public void updateLocalData(int type) {
		// Type 1 appends an entry, type 2 updates in place the first entry with skillId, and type
		// 3 rebuilds data.skill without any entry of that id. In all three cases the whole resume
		// is then written back through saveBasicInfo. Nothing happens when no cached resume was
		// loaded.
		try {
			if (jsonResume != null) {
				JSONArray jsonArray = jsonResume.getJSONObject("data").getJSONArray("skill");
				if (type == 1) {// 保存添加
					JSONObject obj = new JSONObject();
					obj.put("skill_id", skillId);
					obj.put("skill_name", etSkillName.getText().toString());
					obj.put("skill_level", skillLevel);
					obj.put("skill_level_text", tvSkillLevel.getText().toString());
					jsonArray.put(obj);
				} else if (type == 2) {// 保存修改
					JSONObject obj = null;
					for (int i = 0; i < jsonArray.length(); i++) {
						obj = jsonArray.getJSONObject(i);
						if (obj.getString("skill_id").equals(skillId)) {
							obj.put("skill_id", skillId);
							obj.put("skill_name", etSkillName.getText().toString());
							obj.put("skill_level", skillLevel);
							obj.put("skill_level_text", tvSkillLevel.getText().toString());
							break;
						}
					}
				} else if (type == 3) {// 删除
					// A new array is built because entries are filtered by id rather than removed
					// one by one; it then replaces data.skill.
					JSONArray jsonDelete = new JSONArray();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject job = jsonArray.getJSONObject(i);
						if (!job.getString("skill_id").equals(skillId)) {
							jsonDelete.put(job);
						}
					}
					jsonResume.getJSONObject("data").put("skill", jsonDelete);
				}
				dataStore.saveBasicInfo(jsonResume.toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		hideKeyboard();
		// The dialog is shown on every back press, whether or not anything was changed.
		CommonHintDialog commonHintDialog = new CommonHintDialog(ResumeSkillActivity.this, "您正在修改，是否直接退出");
		commonHintDialog.setListener(new CommonHintDialog.CommonHintDialogListener() {

			@Override
			public void onConfirm() {
				finish();
			}

			@Override
			public void onCancel() {

			}
		});
		commonHintDialog.show();

	}
}
