/*
 * Runs one step of resume creation: it collects education or training entries and keeps them in
 * the cached user JSON under data.edu. The screen has two states, chosen by setPageState: an entry
 * form, and a list of saved entries. onCreate builds the views, then loadEduList reads the cache
 * and picks the state. In the form, save runs validateInput, which appends the entry to the cache
 * and reloads the list. In the list, save uploads the whole array, and static flags on
 * ResumeBaseInfoActivity decide which page opens next.
 */
package com.app.huibo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.model.StringCallback;
import com.app.huibo.utils.AppPreferences;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.FileUtils;
import com.app.huibo.utils.OptionPicker;
import com.app.huibo.utils.ToastUtils;
import com.app.huibo.widget.AlignTextView;
import com.app.huibo.widget.CommonHintDialog;

import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创建简历-教育经历页
 */

public class ResumeCreateEduActivity extends BaseActivity implements TextWatcher {

	/**
	 * The form holds two row containers that toggle: rl_educationArea is hidden in training mode,
	 * and rl_graduateState holds the score and school-position inputs.
	 */
	private RelativeLayout rl_educationArea,rl_graduateState;
	private EditText et_schoolName,et_major,et_jobContent,et_getPoint,et_fullPoint;
	private TextView tv_eduEducation,tv_eduStartTime,tv_eduEndTime,tv_eduType,tv_schoolJobSize,tv_createResumePrompt,tv_createEduGoOnAdd,tv_cancel,tv_save;
	private AlignTextView tv_schoolName,tv_major;
    private View view_eduEndTimeLine;
    private LinearLayout ll_eduResumeEduItemArea,ll_eduOKArea;
	/**
	 * Holds the tag of the picked education level; saveEduToCache writes it as "degree" for
	 * non-training entries, and clearInputs empties it.
	 */
	private String degreeCode;
	/**
	 * Holds the request parameters for the upload; submitToServer clears it before each send, so
	 * only the latest "json" entry goes out.
	 */
	private HashMap<String, String> requestParams = new HashMap<>();

	/** 入学时间 */
	private final String ENROLL_TIME = "入学时间";
	/** 毕业时间*/
	private final String GRADUATE_TIME = "毕业时间";

	/**
	 * The order matters: initViews must bind every view before initData, because loadEduList calls
	 * setPageState, which touches most of those fields.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_resume_create_edu);
		initViews();
		initData();
	}

	/**
	 * 设置显示成功添加描述的状态
	 * @param flag 值为1，显示填写教育经历状态；值为2显示已添加教育经历状态
	 */
	public void setPageState(int flag){
		ll_eduOKArea.setVisibility(flag == 2 ? View.VISIBLE : View.GONE);
		ll_eduResumeEduItemArea.setVisibility(flag == 1 ? View.VISIBLE : View.GONE);
		tv_createEduGoOnAdd.setVisibility(flag == 2 ? View.VISIBLE : View.GONE);
		if (flag == 1) {
			clearInputs();
		}
        tv_cancel.setVisibility(flag == 1 && ResumeBaseInfoActivity.notCollegeDegree ? View.VISIBLE : View.GONE);

		tv_save.setText(flag == 2?"下一步":"保存");
		tv_createResumePrompt.setVisibility(flag == 1 ? View.VISIBLE : View.GONE);
		if (flag == 1){
			//为入学时间和毕业时间添加默认值
			if (TextUtils.isEmpty(tv_eduStartTime.getText().toString())&&!TextUtils.isEmpty(ResumeBaseInfoActivity.lastBirthday)){
				// The year is added as an int before the string is joined. For a birthday of
				// 1998-05-12, "1998" becomes 1998 + 18 = 2016, which gives "2016-09".
				tv_eduStartTime.setText(Integer.valueOf(CommonUtils.getFirstFourChars(ResumeBaseInfoActivity.lastBirthday)) + 18 + "-09");
			}
			if (TextUtils.isEmpty(tv_eduEndTime.getText().toString())&&!TextUtils.isEmpty(tv_eduEducation.getText().toString())&&!TextUtils.isEmpty(tv_eduStartTime.getText().toString())){
				// The graduation default comes from the start year: three years later for 大专 and
				// four years for 本科, always in July. A start of "2016-09" gives "2019-07" or
				// "2020-07". Other levels leave the field empty.
				if (tv_eduEducation.getText().toString().equals("大专"))
					tv_eduEndTime.setText(Integer.valueOf(CommonUtils.getFirstFourChars(tv_eduStartTime.getText().toString())) + 3 + "-07");
				else if (tv_eduEducation.getText().toString().equals("本科"))
					tv_eduEndTime.setText(Integer.valueOf(CommonUtils.getFirstFourChars(tv_eduStartTime.getText().toString())) + 4 + "-07");
			}
		}
	}

	/**
	 * Binds the views and wires their clicks to onClick. The form starts in academic mode (tag
	 * "1"), and the position text is capped at 100 characters to match the counter in
	 * onTextChanged.
	 */
	private void initViews() {
		initTitleBar();
		setRightVisible(false);
		setTitle2("教育/培训经历");
		tv_eduEducation = (TextView)findViewById(R.id.tv_eduEducation);
		tv_schoolName = (AlignTextView)findViewById(R.id.tv_schoolName);
		tv_major = (AlignTextView)findViewById(R.id.tv_eduMajor);
		tv_createResumePrompt = (TextView) findView(R.id.tv_createResumePrompt);
		tv_eduStartTime = (TextView) findView(R.id.tv_eduStartTime);
		tv_eduEndTime = (TextView) findView(R.id.tv_eduEndTime);
		tv_createEduGoOnAdd = (TextView) findViewWithClick(R.id.tv_createEduGoOnAdd, true);
		tv_save = (TextView) findViewWithClick(R.id.tv_save, true);
		et_getPoint = (EditText) findViewById(R.id.et_getPoint);
		et_fullPoint = (EditText) findViewById(R.id.et_fullPoint);
		et_schoolName = (EditText) findViewById(R.id.et_eduSchool);
		et_major = (EditText) findViewById(R.id.et_eduMajor);
		et_jobContent = (EditText) findViewById(R.id.et_workJobContent);
		ll_eduResumeEduItemArea = (LinearLayout) findViewById(R.id.ll_create_edu_item_area);
		ll_eduOKArea = (LinearLayout) findViewById(R.id.ll_create_edu_ok_area);
		tv_cancel = (TextView)findViewWithClick(R.id.tv_cancel,true);
        tv_cancel.setText("跳  过");
		findViewWithClick(R.id.tv_save,true);
		rl_graduateState = (RelativeLayout) findViewById(R.id.rl_graduateState);
		findViewWithClick(R.id.rl_eduType, true);
		rl_educationArea = (RelativeLayout) findViewWithClick(R.id.rl_educationArea, true);
		tv_eduType = (TextView) findViewById(R.id.tv_eduType);
		tv_schoolJobSize = (TextView) findViewById(R.id.tv_schoolJobSize);
		view_eduEndTimeLine = findViewById(R.id.view_eduEndTimeLine);
		et_jobContent.addTextChangedListener(this);

		findViewWithClick(R.id.rl_eduStartTime, true);
		findViewWithClick(R.id.rl_eduEndTime, true); // 显示毕业时间的日期滚轮选择器

		tv_eduType.setTag("1");
		tv_eduType.setText("学历教育");

		InputFilter[] f = {new InputFilter.LengthFilter(100)};
		et_jobContent.setFilters(f);

		et_fullPoint.setInputType(8194);//设置成可输入数字小数点类型
		et_getPoint.setInputType(8194);
	}

	/**
	 * The back arrow is hidden, so onBackPressed and its confirmation dialog are the only way out
	 * besides skip and save. updateFormMode(false) sets academic labels before the cache decides
	 * the page state.
	 */
	private void initData() {
        tv_cancel.setText("跳  过");
        tv_cancel.setVisibility(ResumeBaseInfoActivity.notCollegeDegree ? View.VISIBLE : View.GONE);
		setBackVisible(false);
		updateFormMode(false);

		loadEduList();
	}

	//读取jsonArray教育经历数据
	private void loadEduList(){
		try {
			ll_eduOKArea.removeAllViews();
			String response = FileUtils.loadUserCache();
			if (!TextUtils.isEmpty(response.trim())) {
				JSONArray eduArray = new JSONObject(response).getJSONObject("data").getJSONArray("edu");
				if (eduArray != null&&eduArray.length()>0){
					setPageState(2);
					showEduList(eduArray);
				}else {
					setPageState(1);
				}
			}
		} catch (JSONException e) {
			setPageState(1);
			e.getLocalizedMessage();
		}
	}

	/**
	 * The keyboard is hidden before every click so that pickers and dialogs are not covered.
	 */
	@Override
	public void onClick(View v) {
		super.onClick(v);
		hideKeyboard();
		switch (v.getId()) {
			case R.id.rl_educationArea:
				OptionPicker.getInstance().showListPicker(
						this,
						tv_eduEducation,
						"12",
						"",
						new OptionPicker.OnPickedListener() {

							@Override
							public void onPicked() {
								// The picker stores the chosen code as the view's tag; it is kept
								// in degreeCode so that saveEduToCache can write it.
								degreeCode = CommonUtils.getViewTag(tv_eduEducation);
								//为离校时间赋初始值
								if (TextUtils.isEmpty(tv_eduEndTime.getText().toString()) && !TextUtils.isEmpty(tv_eduStartTime.getText().toString())) {
									if (tv_eduEducation.getText().toString().equals("大专"))
										tv_eduEndTime.setText(Integer.valueOf(CommonUtils.getFirstFourChars(tv_eduStartTime.getText().toString())) + 3 + "-07");
									else if (tv_eduEducation.getText().toString().equals("本科"))
										tv_eduEndTime.setText(Integer.valueOf(CommonUtils.getFirstFourChars(tv_eduStartTime.getText().toString())) + 4 + "-07");
								}
							}
						});
				break;
			case R.id.rl_eduType:
				OptionPicker.getInstance().showListPicker(
						this,
						tv_eduType,
						"17",
						"",
						new OptionPicker.OnPickedListener() {

							@Override
							public void onPicked() {
								// Any tag other than "1" switches to training mode. updateFormMode
								// also clears the school and major inputs.
								updateFormMode(!CommonUtils.getViewTag(tv_eduType).equals("1"));
							}
						});
				break;
			case R.id.tv_createEduGoOnAdd:
				// Request code 258 is shared with the list-row clicks, so onActivityResult reloads
				// the list after either an add or an edit.
				CommonUtils.launchActivityWithExtraForResult(this, ResumeEduActivity.class, "whichPage", "ResumeCreateEduActivity", 258);
				break;
			case R.id.tv_cancel:
                // Skip goes to the work-experience page when workStartNotFuture is set. Otherwise
                // it opens the resume editor only when no change is recorded in the preferences.
                // In every case the page returns RESULT_OK and closes.
                boolean isChange = AppPreferences.getChange();
                if (ResumeBaseInfoActivity.workStartNotFuture){
                    CommonUtils.launchActivity(this, ResumeCreateWorkActivity.class);
                }else if (!isChange){
                    CommonUtils.launchActivityWithExtra(this, ResumeEditActivity.class,"createResume", "success");
                }
				setResult(RESULT_OK);
				finish();
				break;
			// The same button acts as "保存" in the form and "下一步" in the list, so the visible
			// container decides between local validation and upload.
			case R.id.tv_save://可以创建多个教育经历
				if (ll_eduResumeEduItemArea.getVisibility() == View.VISIBLE)
					validateInput();
				else if (ll_eduOKArea.getVisibility() == View.VISIBLE)
                    submitToServer();
				break;
			case R.id.rl_eduStartTime:
				showDatePicker(tv_eduStartTime,ENROLL_TIME);
				break;
			case R.id.rl_eduEndTime:
				showDatePicker(tv_eduEndTime,GRADUATE_TIME);
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The cache is the source of truth: ResumeEduActivity is expected to have changed it, and
		// reloading rebuilds the rows and the page state from it.
		if (requestCode == 258 && resultCode == RESULT_OK){
			loadEduList();//更新列表数据
		}
	}

	//验证输出框的内容格式
	private void validateInput(){
		// In training mode the education level is not required, and names need only 2 characters
		// instead of 4.
		boolean trainMode = tv_eduType.getTag().toString().equals("2");
		// Scores and school position are checked only while the graduate rows are shown, which
		// updateFormMode allows only for recent starters in academic mode.
		boolean needScore = rl_graduateState.getVisibility() == View.VISIBLE && !trainMode; //需要填写成绩，未毕业
		String posInSchool =et_jobContent.getText().toString();
		String getScore = et_getPoint.getText().toString();
		String fullScore = et_fullPoint.getText().toString();
		String school = et_schoolName.getText().toString().trim();

		if (TextUtils.isEmpty(school)){
			showMessageDialog(trainMode?"请填写培训机构名称":"请填写学校名称");
			return;
		}
		if (school.length() < (trainMode ? 2 : 4) || school.length() > 30){
			showMessageDialog(trainMode?"请输入2-30个字符的培训机构名称":"请输入4-30个字符的学校名称");
			return;
		}
		if (!trainMode && TextUtils.isEmpty(tv_eduEducation.getText().toString().trim())){  //培训经历，隐藏学历项目
			showMessageDialog("请选择学历");
			return;
		}
		if (et_major.getText().toString().trim().equals("")){
			showMessageDialog(trainMode?"请填写培训项目":"请填写专业");
			return;
		}
		if (et_major.getText().toString().trim().length() < 2 || et_major.getText().toString().trim().length() > 20){
			showMessageDialog(trainMode?"请输入2-20个字符的培训项目名称":"请输入2-20个字符的专业名称");
			return;
		}
		//验证入学时间和离校时间
		String beginTime = tv_eduStartTime.getText().toString();
		String endTime = tv_eduEndTime.getText().toString();
		if (beginTime.trim().equals("")){
			showMessageDialog("请选择入学时间");
			return;
		}
		if (endTime.trim().equals("")){
			showMessageDialog("请选择毕业时间");
			return;
		}
		// Dates are compared as numbers after each "-" becomes "0". For example, "2016-09" becomes
		// 2016009 and "2020-07" becomes 2020007. Two-digit months keep the order correct, and an
		// equal start and end date is rejected.
		if (Integer.valueOf(beginTime.trim().replaceAll("-","0")) >= Integer.valueOf(endTime.trim().replaceAll("-","0"))){
			showMessageDialog("结束时间必须大于开始时间");
			return;
		}
		//验证在整分数的数值
		if (needScore && (!TextUtils.isEmpty(getScore) || !TextUtils.isEmpty(fullScore))){
			// The two scores are required as a pair; either one alone is rejected before any
			// numeric checks.
			if (!TextUtils.isEmpty(fullScore)&&TextUtils.isEmpty(getScore)){
				showMessageDialog("请输入在校所得绩点");
				return;
			}else if (TextUtils.isEmpty(fullScore)&&!TextUtils.isEmpty(getScore)){
				showMessageDialog("请输入在校满分绩点");
				return;
			}
			double score1 = Double.valueOf(getScore);
			double score2 = Double.valueOf(fullScore);
			// Both scores are capped at 5, and the earned score may equal the full score but not
			// exceed it. For example, 3.6/4.0 passes, while 4.5/4.0 fails.
			if (score1 > 5){
				showMessageDialog("在校绩点不能大于5");
				return;
			}
			if (score2 > 5){
				showMessageDialog("在校满分绩点不能大于5");
				return;
			}
			if (score1 > score2){
				showMessageDialog("在校所得绩点不能大于满分绩点");
				return;
			}
		}
		//验证在校职务
		if (needScore && !TextUtils.isEmpty(posInSchool) && posInSchool.length() < 2){
			showMessageDialog("请输入2-100字的校内职位");
			return;
		}
		//校验通过
		saveEduToCache(); //保存到缓存
		// Reloading after the save switches the page to the list, because the array now has at
		// least one entry.
		loadEduList();
	}

	/** 更新表单模式 */
	private void updateFormMode(boolean trainMode){
        rl_educationArea.setVisibility(trainMode ? View.GONE : View.VISIBLE);
		tv_schoolName.setText(trainMode ? "培训机构" : "学校");
		tv_major.setText(trainMode ? "培训项目" : "专业");
		et_schoolName.setText("");
		et_major.setText("");
		//控制是否显示成绩
		if (ResumeBaseInfoActivity.workStartRecent && !trainMode) {
			rl_graduateState.setVisibility(View.VISIBLE);
			view_eduEndTimeLine.setVisibility(View.GONE);
		} else {
			rl_graduateState.setVisibility(View.GONE);
			view_eduEndTimeLine.setVisibility(View.VISIBLE);
		}

	}

	//上传教育经历信息
	private void submitToServer() {
		showLoading("保存中...");
		try {
			JSONArray eduArray = new JSONObject(FileUtils.loadUserCache()).getJSONObject("data").getJSONArray("edu");
			JSONObject json = new JSONObject();
			json.put("edu",eduArray);
			requestParams.clear();
			requestParams.put("json", json.toString());
		} catch (JSONException e) {
			finishLoading("保存失败", false, false);
			e.printStackTrace();
		}
		ApiClient.post(this, "save_resume_json", requestParams, new StringCallback() {
			@Override
			public void onResult(String result) {
				try {
					JSONObject json = new JSONObject(result);
					if (json.getBoolean("success")) {
						//跳回简历编辑页面
                        if (ResumeBaseInfoActivity.workStartNotFuture){
                            CommonUtils.launchActivity(ResumeCreateEduActivity.this,ResumeCreateWorkActivity.class);
                        }else {
                            boolean isChange = AppPreferences.getChange();  //做了修改的简历，不跳转
                            if (!isChange){
                                CommonUtils.launchActivityWithExtra(ResumeCreateEduActivity.this, ResumeEditActivity.class,"createResume", "success");
                            }
                            setResult(RESULT_OK);
                        }

						dismissLoading();
						ToastUtils.showToast("保存成功");
						finish();

					} else {
						dismissLoading();
						ToastUtils.showToast(json.optString("msg"));
					}
				} catch (JSONException e) {
					dismissLoading();
					ToastUtils.showToast("保存失败");
					e.getLocalizedMessage();
				}
			}
		});
	}

	/**
	 * Appends one entry to data.edu and rewrites the whole cache. An empty cache saves nothing.
	 * Each entry gets a fresh UUID as edu_id, which list rows later pass to ResumeEduActivity.
	 */
	public void saveEduToCache(){
		try {
			String response = FileUtils.loadUserCache();
			if (!TextUtils.isEmpty(response)) {
				JSONObject obj = new JSONObject(response);
				JSONArray eduArray = obj.getJSONObject("data").getJSONArray("edu");
				JSONObject jsonObject = new JSONObject();
				boolean isTraining = tv_eduType.getTag().toString().equals("2");
                jsonObject.put("edu_id", CommonUtils.generateUuid());
				// Month values gain "-01", so "2016-09" is stored as "2016-09-01"; showEduList
				// trims it back to seven characters.
				jsonObject.put("start_time",tv_eduStartTime.getText().toString().trim() + "-01");
				jsonObject.put("end_time",tv_eduEndTime.getText().toString().trim() + "-01");
				jsonObject.put("school",et_schoolName.getText().toString().trim());
				jsonObject.put("major_desc",et_major.getText().toString().trim());
				// Training entries are marked with degree "-1" and use the type label as their
				// text. showEduList and createEduItemView both detect training by this marker.
				jsonObject.put("degree", isTraining ? "-1" : degreeCode);
                jsonObject.put("degree_text", isTraining ? tv_eduType.getText().toString() : tv_eduEducation.getText().toString().trim());
				jsonObject.put("duty",et_jobContent.getText().toString());
				jsonObject.put("score1",et_getPoint.getText().toString());
				jsonObject.put("score2",et_fullPoint.getText().toString());
		        eduArray.put(jsonObject);
				FileUtils.saveUserCache(obj.toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resets every input except the type, so academic or training mode stays as chosen.
	 */
	private void clearInputs() {
        degreeCode = "";
		tv_eduStartTime.setText("");
		tv_eduEndTime.setText("");
		et_schoolName.setText("");
		et_major.setText("");
		tv_eduEducation.setText("");
		et_getPoint.setText("");
		et_fullPoint.setText("");
		et_jobContent.setText("");
	}

	//显示多个教育经历
	private void showEduList(JSONArray jsonArray){
		try {
			ll_eduOKArea.removeAllViews();
			for (int i = 0;i < jsonArray.length();i++){
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				boolean flag = i == jsonArray.length() - 1;

                String edu_id = jsonObject.getString("edu_id");
				String degree = jsonObject.optString("degree");

				Spanned content;
				// Training rows show "school/project" only, because their degree_text would just
				// repeat the type label.
				if (degree.equals("-1"))
					content = Html.fromHtml("<font color=#2b3233>" + jsonObject.getString("school") + "/"
							+ jsonObject.getString("major_desc") + " </font>");
				else
					content = Html.fromHtml("<font color=#2b3233>" + jsonObject.getString("degree_text") + "/" + jsonObject.getString("school") + "/"
							+ jsonObject.getString("major_desc") + " </font>");

				// An empty end date shows as "今", for example "2016-09 至 今".
				String time = CommonUtils.getFirstSevenChars(jsonObject.getString("start_time")) + " 至 "
						+ (CommonUtils.getFirstSevenChars(jsonObject.getString("end_time")).equals("") ? "今" : CommonUtils.getFirstSevenChars(jsonObject.getString("end_time")));

				View optionView = createEduItemView(flag, time, content, "","edu_id", edu_id, ResumeEduActivity.class, degree.equals("-1"));

				ll_eduOKArea.addView(optionView);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	//创建教育经历项目
	private View createEduItemView(boolean flag,CharSequence firstText,CharSequence secondText,CharSequence thirdText,
                                   final String keyName,final String keyValue,final Class targetClass,final boolean isTraining){
		View optionView = LayoutInflater.from(this).inflate(R.layout.activity_resume_content_item, null);
		View optionView1 = optionView.findViewById(R.id.view1);
		View optionView2 = optionView.findViewById(R.id.view2);
		TextView tv1 = (TextView) optionView.findViewById(R.id.tv_1);
		TextView tv2 = (TextView) optionView.findViewById(R.id.tv_2);
		TextView tv3 = (TextView) optionView.findViewById(R.id.tv_3);

		tv1.setText(firstText);
		tv2.setText(secondText);
		tv3.setText(thirdText);

        tv1.setVisibility(TextUtils.isEmpty(firstText) ? View.GONE : View.VISIBLE);
        tv2.setVisibility(TextUtils.isEmpty(secondText) ? View.GONE : View.VISIBLE);
        tv3.setVisibility(TextUtils.isEmpty(thirdText) ? View.GONE : View.VISIBLE);

        // Training rows get an icon at the end of the first line.
        if (isTraining) {
            tv1.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.mipmap.resume_train_icon, 0);
        }

		// The last row shows view2 and hides view1; every other row does the reverse.
		if (flag == true){
			optionView2.setVisibility(View.VISIBLE);
			optionView1.setVisibility(View.GONE);
		}else{
			optionView2.setVisibility(View.GONE);
			optionView1.setVisibility(View.VISIBLE);
		}
		optionView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ResumeCreateEduActivity.this,targetClass);
				intent.putExtra(keyName,keyValue);
                intent.putExtra("edu_type", isTraining ? "-1" : "1"); //1 学历教育；-1 培训经历
				intent.putExtra("whichPage","ResumeCreateEduActivity");
                startActivityForResult(intent, 258);
			}
		});
		return optionView;
	}

	/**
	 * An empty field opens the picker at the current year: September for enrollment and June for
	 * graduation. Otherwise the picker starts from the shown value.
	 */
	private void showDatePicker(TextView view, String tag) {
		String beginDate = view.getText().toString().trim();
		Calendar c = Calendar.getInstance();
		if (view.getText().toString().trim().equals("至今")){
			beginDate = c.get(Calendar.YEAR) + "-2131165914";
		}else if (tag.equals(ENROLL_TIME) && TextUtils.isEmpty(beginDate)){
			beginDate = c.get(Calendar.YEAR) + "-09";//默认9月入学
		}else if (tag.equals(GRADUATE_TIME)&&TextUtils.isEmpty(beginDate)){
			beginDate = c.get(Calendar.YEAR) + "-06";//默认6月毕业
		}
		OptionPicker.getInstance().showDatePicker(this, view,beginDate, 2, "5","");
	}

	@Override
	public void onBackPressed() {
		CommonHintDialog commonHintDialog= new CommonHintDialog(this,"您正在创建，是否直接退出");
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

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
								  int after) {}
	@Override
	public void onTextChanged(CharSequence s, int start, int before,
							  int count) {
		if (s.length()<=100)
			tv_schoolJobSize.setText(s.length() + "/100");
		else {
			ToastUtils.showToast("最多输入100个字");
		}
	}
	@Override
	public void afterTextChanged(Editable s) {}
}
