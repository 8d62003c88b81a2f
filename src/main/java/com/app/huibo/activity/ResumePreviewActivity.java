/*
 * Shows a read-only preview of the signed-in user's resume, built from JSON held in the local
 * cache. loadResume reads the cache entry for the current user and takes its "data" object. It
 * passes each section to a bind method that fills that section's layout area or hides it. Sections
 * read with getJSONObject or getJSONArray must be present: a missing one throws, the no-data
 * layout appears, and later sections are not bound. The "winning" and "video" arrays are optional.
 * Taps open the editor, the photo and video upload screens, or an email dialog that calls
 * ApiClient. When an upload screen returns, only the album or video section is rebound from the
 * cache; onRestart rebinds everything.
 */
package com.app.huibo.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.cache.InfoRepository;
import com.app.huibo.cache.RepositoryProvider;
import com.app.huibo.model.StringCallback;
import com.app.huibo.model.UserCache;
import com.app.huibo.utils.AppPaths;
import com.app.huibo.utils.AppPreferences;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.ImageLoader;
import com.app.huibo.utils.ToastUtils;
import com.app.huibo.widget.CommonHintDialog;
import com.app.huibo.widget.EmailDialog;
import com.app.huibo.widget.GuideDialog;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles its own clicks for the back button, the two upload placeholders and the two bottom
 * actions. initViews binds every view field once, and each bind method reuses those fields on
 * every reload.
 */
public class ResumePreviewActivity extends BaseActivity implements OnClickListener {

	//基本信息
	private LinearLayout baseArea;
	/**
	 * The section containers below are shown or hidden by their bind methods, each according to
	 * whether its JSON part is empty.
	 */
	private LinearLayout jobIntentArea;
	private LinearLayout workArea;
	private LinearLayout eduArea;
	private LinearLayout appraiseArea;
	private LinearLayout lifePhotosArea;
	private LinearLayout projectArea;
	private LinearLayout languageArea;//语言能力
	private LinearLayout skillArea;//计算机水平
	private LinearLayout certificateArea;//其它证书


	/**
	 * Hidden only when both the job state and the arrival time are empty.
	 */
	private LinearLayout jobStateArea;//求职状态
	private LinearLayout jobSortLayout;
	/**
	 * Shown over the content when the cache entry is missing or parsing fails.
	 */
	private LinearLayout noDataLayout;
private LinearLayout winningLayout;
	/**
	 * The bind method for videos always makes this visible and then picks either the placeholder
	 * or the thumbnail row.
	 */
	private LinearLayout videoArea;
	private LinearLayout haveVideoLayout;
	private ImageView userPhotoImage;
	private ImageView sexImage;
	private TextView ageText,educationText,workExperienceText,jobStateText,jobArrivalTimeText,marriageText,addressText,userNameText,phoneText,emailText,intentionPositionText,hopeSalaryText,hopeAddressText,hopeIndustryText,appraiseText,titleText,intentionJobSortText,emptyMsgText,heightText,uploadPhotoText,uploadVideoText;
	private RelativeLayout noPhotoLayout, noVideoLayout;//无图,无视频

	/**
	 * Divider views next to the basic fields; bindBasicInfo shows or hides each one according to
	 * whether its field is empty.
	 */
	private View ageLine,addressLine, eduLine, arrivalTimeLine, marryLine,workLine;
	/**
	 * Created with the activity. Its cache is read by loadResume and again by onActivityResult
	 * after an upload.
	 */
	private InfoRepository infoRepository = RepositoryProvider.getInstance().createRepository();


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_resume_preview);
		// Views must be looked up before loadResume, because every bind method writes into fields
		// that initViews assigns.
		initViews();
		loadResume();
	}

	private void initViews() {
		// The guide dialog opens only while the stored preview flag is false, and "6" is passed
		// through as it stands.
		if (!AppPreferences.getResumePreviewFlag()) {
			new GuideDialog(this, "6").show();
		}

		emptyMsgText=(TextView)findViewById(R.id.empty_msg_textView);
		noDataLayout = (LinearLayout) findViewById(R.id.ll_nodata);

		baseArea=(LinearLayout)findViewById(R.id.baseArea);


		jobIntentArea=(LinearLayout)findViewById(R.id.jobIntentArea);
		workArea=(LinearLayout)findViewById(R.id.workArea);
		eduArea=(LinearLayout)findViewById(R.id.eduArea);
		appraiseArea=(LinearLayout)findViewById(R.id.appraiseArea);
		lifePhotosArea=(LinearLayout)findViewById(R.id.lifePhotosArea);
		projectArea=(LinearLayout)findViewById(R.id.projectArea);
		languageArea=(LinearLayout)findViewById(R.id.languageArea);
		skillArea=(LinearLayout)findViewById(R.id.skillArea);
		certificateArea=(LinearLayout)findViewById(R.id.certificateArea);


		jobStateArea=(LinearLayout)findViewById(R.id.jobStateArea);
		jobSortLayout=(LinearLayout)findViewById(R.id.ll_jobsort);

		winningLayout=(LinearLayout)findView(R.id.ll_winning);
		videoArea = (LinearLayout) findViewById(R.id.ll_videoArea);

		haveVideoLayout = (LinearLayout) findView(R.id.ll_haveVideo);//有视频时,将已加载的视频缩略图添加进层级
		heightText = (TextView) findViewById(R.id.height_tv);
		uploadVideoText=(TextView)findViewById(R.id.tv_uploadVideo);
		noPhotoLayout = (RelativeLayout) findViewById(R.id.rl_noPhoto);
		noVideoLayout = (RelativeLayout) findViewById(R.id.rl_noVideo);
		userPhotoImage = (ImageView) findViewById(R.id.userphoto_iv);
		sexImage = (ImageView) findViewById(R.id.iv_sex);
		ImageView backButton = (ImageView) findViewById(R.id.back_btn);
		userNameText = (TextView) findViewById(R.id.username_tv);
		titleText=(TextView)findViewById(R.id.title_name);
		ageText = (TextView) findViewById(R.id.age_tv);
		educationText = (TextView) findViewById(R.id.education_tv);
		workExperienceText = (TextView) findViewById(R.id.workExperience_tv);
		addressText = (TextView) findViewById(R.id.address);
		phoneText = (TextView) findViewById(R.id.tv_phone);
		emailText = (TextView) findViewById(R.id.tv_email);
		intentionPositionText = (TextView)findViewById(R.id.tv_intention_position);// 意向职位
		hopeSalaryText = (TextView)findViewById(R.id.tv_hopeSalary);//期望薪资
		hopeAddressText = (TextView)findViewById(R.id.tv_hopeAddress);//期望地点
		hopeIndustryText = (TextView)findViewById(R.id.tv_hopehangye);//期望行业
		jobStateText = (TextView) findViewById(R.id.tv_jobState);
		jobArrivalTimeText = (TextView) findViewById(R.id.tv_jobArrivalTime);
		appraiseText = (TextView) findViewById(R.id.tv_appreaise);
		marriageText = (TextView) findViewById(R.id.ismarriage);
		intentionJobSortText= (TextView) findViewById(R.id.tv_intention_jobsort);
		uploadPhotoText=(TextView)findViewById(R.id.tv_uploadPhoto);

		backButton.setOnClickListener(this);

		titleText.setText("预览简历");
		// Html.fromHtml turns the font tag into a coloured span, so only the action words change
		// colour.
		uploadPhotoText.setText(Html.fromHtml("点击<font color='#0ddfce'>立即上传</font>形象照"));
		((TextView) findView(R.id.tv_uploadWorks)).setText(Html.fromHtml("请登录<font color='#0ddfce'>www.jobsite.example</font>进行添加"));

		// These dividers are not clickable. bindBasicInfo toggles them field by field.
		ageLine=findViewById(R.id.view_ageLine);
		eduLine=findViewById(R.id.view_eduLine);
		arrivalTimeLine=findViewById(R.id.view_arrivalTimeLine);
		marryLine=findViewById(R.id.view_marryLine);
		workLine=findViewById(R.id.view_workLine);
		addressLine=findViewById(R.id.view_addressLine);

		// Tapping either placeholder opens an upload screen with a request code that
		// onActivityResult checks.
		noVideoLayout.setOnClickListener(this);
		noPhotoLayout.setOnClickListener(this);

		// onClick has a case for each of these two ids: one opens the editor and the other opens
		// the email dialog.
		findViewWithClick(R.id.tv_editResume, true);
		findViewWithClick(R.id.tv_resumeSendEmail, true);
	}
	private void loadResume() {
		// The cache is keyed by the stripped user id. With no entry or empty JSON, the method
		// shows the empty message and returns, and the sections keep whatever they showed before.
		UserCache userCache = infoRepository.loadCache(CommonUtils.getStrippedUserId());
		if (userCache == null || TextUtils.isEmpty(userCache.getJson())) {
			noDataLayout.setVisibility(View.VISIBLE);
			emptyMsgText.setText("对不起，没找到您要的信息");
			return;
		}
		try {
			// Hidden before parsing, so a reload that succeeds clears a no-data view left by an
			// earlier failure.
			noDataLayout.setVisibility(View.GONE);

			JSONObject resumeObject = new JSONObject(userCache.getJson()).getJSONObject("data");

			// The order matters. For example, if "edu" were missing, basic, expect, work, album
			// and appraise would already be bound, getJSONArray("edu") would throw, and edu,
			// project, language, skill and certificate would be left untouched.
			JSONObject basicObject = resumeObject.getJSONObject("basic");
			bindBasicInfo(basicObject);

			JSONObject intentionObject =resumeObject.getJSONObject("expect");
			bindExpectInfo(intentionObject);

			JSONArray workList =  resumeObject.getJSONArray("work");
			bindWorkList(workList);

			JSONArray albumObject = resumeObject.getJSONArray("album");
			bindAlbum(albumObject);

			JSONArray appraiseList = resumeObject.getJSONArray("appraise");
			bindAppraiseList(appraiseList);

			JSONArray eduList = resumeObject.getJSONArray("edu");
			bindEduList(eduList);

			JSONArray projectList = resumeObject.getJSONArray("project");
			bindProjectList(projectList);

			JSONArray languageList = resumeObject.getJSONArray("language");
			bindLanguageList(languageList);

			JSONArray skillList = resumeObject.getJSONArray("skill");
			bindSkillList(skillList);

			JSONArray certificateList = resumeObject.getJSONArray("certificate");
			bindCertificateList(certificateList);

			/*奖项*/
			JSONArray winning = resumeObject.optJSONArray("winning");
			bindWinningList(winning);

			/*视频*/
			JSONArray videoObject = resumeObject.optJSONArray("video");
			bindVideoList(videoObject);

		} catch (JSONException e) {
			// Any JSONException from the required keys lands here. The no-data layout appears, and
			// sections already bound stay underneath it.
			noDataLayout.setVisibility(View.VISIBLE);
			emptyMsgText.setText("对不起，没找到您要的信息");
			e.getLocalizedMessage();
		}
	}

	@Override
	public void onClick(View view) {
		// Dispatches on the view id. Ids without a case fall to default and do nothing.
		switch (view.getId()) {
			case R.id.back_btn:
				finish();
				break;
			case R.id.btn_register:
				// Opens the editor but, unlike tv_editResume, keeps this preview open.
				CommonUtils.launchActivity(this, ResumeEditActivity.class);
				break;
			case R.id.rl_noPhoto://上传图片 静态
				// Records a count event with the statistics SDK first, then opens the album upload
				// screen with request code 0x105.
				MiStatInterface.recordCountEvent("汇博个人形象上传图片点击事件", "huibo_photo_click_event");
				CommonUtils.launchActivityForResult(this, UploadAlbumActivity.class, 0x105);
				break;
			case R.id.rl_noVideo://上传视频,静态
				// Passes this activity's name as the "whichPage" extra and uses request code
				// 0x106, which onActivityResult matches to rebind videos.
				CommonUtils.launchActivityWithExtraForResult(this, ShortVideoActivity.class,"whichPage", "ResumePreviewActivity",0x106);
				break;
			case R.id.tv_editResume: //编辑简历
				CommonUtils.launchActivity(this, ResumeEditActivity.class);
				// Finishing takes this preview out of the back stack under the editor. A new
				// preview is built the next time one is opened.
				finish();
				break;
			case R.id.tv_resumeSendEmail: //发送到邮箱
				sendResumeByEmail();
				break;
			default:
				break;
		}
	}

	private void sendResumeByEmail(){
		// The dialog is pre-filled with the email view's current text, which bindBasicInfo sets
		// only when the resume has an address.
		EmailDialog dialog = new EmailDialog(this, emailText.getText().toString());
		dialog.show();
		dialog.setListener(new EmailDialog.EmailListener() {
			@Override
			public void onEmailConfirmed(String email) {
				ApiClient.request(ResumePreviewActivity.this, "send_resume_to_email&email=" + Uri.encode(email), null, new StringCallback() {
					@Override
					public void onResult(String json) {
						try {
							JSONObject responseJson = new JSONObject(json);
							// optBoolean returns false when "success" is missing, so such a
							// response goes to the toast branch and shows "msg", or an empty
							// string.
							if (responseJson.optBoolean("success")){
								// String.valueOf turns the Spanned result into plain text, so the
								// hint dialog gets a plain sentence with the address in it.
								String msg = String.valueOf(Html.fromHtml("简历已作为邮箱附件发送至你的邮箱<font color='#0ddfce'>" + email + "</font>,请注意查收~"));
								CommonHintDialog hintDialog = new CommonHintDialog(ResumePreviewActivity.this, msg, true);
								hintDialog.show();
							}else {
								ToastUtils.showToast(responseJson.optString("msg"));
							}
						}catch (JSONException e){
							e.printStackTrace();
						}
					}
				});
			}
		});
	}

	//基本信息
	private void bindBasicInfo(JSONObject basic) {
		// Age, degree_text, work_year, user_name, photo_display, accession_time_text and sex are
		// read with getString or getInt, so a missing one throws. The catch only logs it, and
		// views set before that point keep their new values. Fields read with optString default to
		// "".
		try {
			if(!TextUtils.isEmpty(basic.toString())){
				String stature=basic.optString("stature");//身高
				String age=basic.getString("age");	//年龄
				String degreeText=basic.getString("degree_text");	//学历
				// Replacing an empty degree with "未知" means eduLine further down is always
				// visible.
				if(TextUtils.isEmpty(degreeText))degreeText="未知";
				String workYears=basic.getString("work_year");	//工作年限
				String userName=basic.getString("user_name");//名称
				String ImagUrl=basic.getString("photo_display");//头像
				String address=basic.optString("cur_area_text");//所在城市


				if(!TextUtils.isEmpty(basic.toString())){
					phoneText.setText(basic.optString("mobile_phone"));//手机
					String mail =basic.optString("email");
					// Hidden when the resume has no email. sendResumeByEmail reads this view's
					// text as the default address.
					if ( TextUtils.isEmpty(mail)) {
						emailText.setVisibility(View.GONE);
					}
					else {
						emailText.setVisibility(View.VISIBLE);
						emailText.setText(mail);//邮箱
					}
				}

				// The unit is appended only to a non-empty value: "175" shows as "175cm", and ""
				// stays blank.
				heightText.setText(TextUtils.isEmpty(stature)?"":(stature+"cm"));
				// The literal 0 is the value of View.VISIBLE.
				baseArea.setVisibility(0);
				// With a URL, the loader shows the default logo as its fallback image. Without
				// one, the default is set directly, so an old photo does not stay on reload.
				if(!TextUtils.isEmpty(ImagUrl)){
					ImageLoader.getInstance().display(this, ImagUrl, userPhotoImage,  R.mipmap.sign_logo_icon);
				}else{
					userPhotoImage.setImageResource(R.mipmap.sign_logo_icon);
				}

				addressText.setText(address);
				userNameText.setText(userName);
				// A sex of 1 picks the male icon, and any other value picks the female icon.
				sexImage.setImageResource(basic.getInt("sex")==1
						?R.mipmap.resume_male_icon:R.mipmap.resume_female_icon);

				ageText.setText(age);
				educationText.setText(degreeText);
				workExperienceText.setText(workYears);

				String strStatus = basic.optString("marriage");
				// marryLine is shown for any non-empty value, but the text is set only for codes
				// 1, 2 and 3. Other codes leave the view with whatever text it had before.
				if(!TextUtils.isEmpty(strStatus)){
					marryLine.setVisibility(View.VISIBLE);
					if(Integer.parseInt(strStatus)==2){
						marriageText.setText("已婚已育");
					}
					else if(Integer.parseInt(strStatus)==3){
						marriageText.setText("已婚未育");
					}
					else if(Integer.parseInt(strStatus)==1){
						marriageText.setText("未婚");
					}
				}else{
					marryLine.setVisibility(View.GONE);
				}

				String jobStatus = basic.optString("job_state_text");	//求职状态
				String jobArrivalTime = basic.getString("accession_time_text");//到岗时间
				jobArrivalTimeText.setText(jobArrivalTime);
				jobStateText.setText(jobStatus);
				// The area is hidden only when both values are empty. If one is present, the row
				// shows with the other one blank.
				if(TextUtils.isEmpty(jobStatus)&TextUtils.isEmpty(jobArrivalTime)){
					jobStateArea.setVisibility(View.GONE);
				}else{
					jobStateArea.setVisibility(View.VISIBLE);
				}
				//求职状态为不考虑换工作时，到岗时间不显示
				if(jobStatus.trim().equals("不考虑换工作")){
					jobArrivalTimeText.setVisibility(View.GONE);
				}else{
					jobArrivalTimeText.setVisibility(View.VISIBLE);
				}
				// The divider between state and arrival time needs both values, unlike the area
				// check above.
				if(TextUtils.isEmpty(jobStatus)||TextUtils.isEmpty(jobArrivalTime)){
					arrivalTimeLine.setVisibility(View.GONE);
				}else{
					arrivalTimeLine.setVisibility(View.VISIBLE);
				}
				// Each divider follows its own field. workLine is keyed on stature, and because of
				// the replacement above, eduLine is never hidden.
				ageLine.setVisibility(TextUtils.isEmpty(age)?View.GONE:View.VISIBLE);
				eduLine.setVisibility(TextUtils.isEmpty(degreeText)?View.GONE:View.VISIBLE);
				workLine.setVisibility(TextUtils.isEmpty(stature)?View.GONE:View.VISIBLE);
				addressLine.setVisibility(TextUtils.isEmpty(address)?View.GONE:View.VISIBLE);

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	//求职意向
	private void bindExpectInfo(JSONObject expect) {
		try {
			// station, salary_text, areas, callings and jobsorts are read with getters that throw
			// when the key is missing. The catch then skips every step after the failing one.
			if(!TextUtils.isEmpty(expect.toString())){
				jobIntentArea.setVisibility(View.VISIBLE);
				intentionPositionText.setText(expect.getString("station"));
				// An empty salary text is shown as "不限".
				hopeSalaryText.setText(expect.getString("salary_text").equals("")?"不限":expect.getString("salary_text"));

				/**期望地点*/
				JSONArray areas = expect.getJSONArray("areas");
				// Names are joined with commas and no trailing comma. For ["A","B","C"], i=0 gives
				// "A,", i=1 gives "A,B,", and i=2 gives "A,B,C". An empty array leaves the
				// previous address text in place.
				if(areas.length()>0) {
					String AreaName = "";
					for (int i = 0; i < areas.length(); i++) {
						JSONObject dataObj = areas.getJSONObject(i);
						if (i == (areas.length() - 1)) {
							AreaName = AreaName + dataObj.getString("name");
						} else {
							AreaName = AreaName + dataObj.getString("name") + ",";
						}
					}
					hopeAddressText.setText(AreaName);
				}

				/**期望行业*/
				JSONArray callings = expect.getJSONArray("callings");

				if(callings.length() > 0){
					String hangyeName = "";
					for (int i = 0; i < callings.length(); i++) {
						JSONObject dataObj = callings.getJSONObject(i);
						if (i == (callings.length() - 1)) {
							hangyeName = hangyeName + dataObj.getString("name");
						} else {
							hangyeName = hangyeName + dataObj.getString("name") + ",";
						}
					}
					hopeIndustryText.setText(hangyeName);
				} else {
					hopeIndustryText.setText("不限");
				}

				/**意向职能*/
				JSONArray jobSortArray = expect.getJSONArray("jobsorts");
				// With no job sorts, the whole row is hidden rather than showing an empty value.
				if(jobSortArray.length() > 0) {
					String jobName ="";
					for (int i = 0; i < jobSortArray.length(); i++) {
						JSONObject dataObj = jobSortArray.getJSONObject(i);
						if (i == (jobSortArray.length() - 1)) {
							jobName = jobName + dataObj.getString("name");
						} else {
							jobName = jobName + dataObj.getString("name") + ",";
						}
					}
					jobSortLayout.setVisibility(View.VISIBLE);
					intentionJobSortText.setText(jobName);
				} else {
					jobSortLayout.setVisibility(View.GONE);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	//工作经验
	private void bindWorkList(JSONArray work) {
		try {
			// A null or empty array hides the section and skips inflation.
			if (work== null || work.length() <= 0) {
				workArea.setVisibility(View.GONE);
				return;
			}
			workArea.setVisibility(View.VISIBLE);
			final LinearLayout contentArea = (LinearLayout) findViewById(R.id.work_content_area);
			// Clearing first keeps a reload from onRestart from adding a second copy of every row.
			contentArea.removeAllViews();
			for (int i = 0; i < work.length(); i++) {
				JSONObject workObject = work.getJSONObject(i);
				View item = inflateContentItem();
				final TextView contentView = (TextView) item.findViewById(R.id.tv_3);
				TextView tv1=(TextView) item.findViewById(R.id.tv_1);
				TextView tv2=(TextView) item.findViewById(R.id.tv_2);

				String beginTime = workObject.getString("start_time");//开始时间
				// CommonUtils.getFirstSevenChars cuts both times to their first seven characters
				// before they are shown.
				beginTime=CommonUtils.getFirstSevenChars(beginTime);

				String endTime = workObject.getString("end_time");//结束时间
				endTime=CommonUtils.getFirstSevenChars(endTime);

				String workContent = workObject.getString("work_content");//工作内容

				String monthlySalary = workObject.optString("salary_month");//收入


				final StringBuilder tvTitle=new StringBuilder();
				tvTitle.append(beginTime);
				// An empty end time means the job is current. For example, begin X, no end and
				// salary 8000 give "X 至今 | 8000元/月".
				tvTitle.append(TextUtils.isEmpty(endTime) ? " 至今": " 至 "+endTime);
				if(!TextUtils.isEmpty(monthlySalary)){
					tvTitle.append(" | "+monthlySalary+"元/月");
				}
				tv1.setText(Html.fromHtml("<font color='#333333'>" +tvTitle.toString()+"</font>"));

				// A voice entry hides the text body, shows a pending-transcription note in place
				// of station/company, and gets no expand listener.
				if (workObject.optString("is_voice").equals("1")) {
					contentView.setVisibility(View.GONE);
					tv2.setText(Html.fromHtml("<font color=#ff8767>(系统将在12小时内将你的语音转化为文字)</font>"));
				}else {
					if (!TextUtils.isEmpty(workContent)) {
						contentView.setVisibility(View.VISIBLE);
						contentView.setText(workContent);
						// Rows start collapsed to three lines, and the tag records the state:
						// false means collapsed and true means expanded.
						contentView.setMaxLines(3);
						contentView.setTag(false);
					}else {
						contentView.setVisibility(View.GONE);
					}

					final StringBuilder tvSubTitle=new StringBuilder();
					tvSubTitle.append(workObject.getString("station"));
					tvSubTitle.append("/" + workObject.getString("company_name"));

					tv2.setText(Html.fromHtml("<font color=#2b3233>"+tvSubTitle.toString()+"</font>"));

					contentView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// A null or true tag collapses the text to three lines; false expands
							// it to fifty. So the first tap on a collapsed row expands it.
							if (v.getTag() == null || (boolean) v.getTag()) {
								contentView.setTag(false);
								contentView.setMaxLines(3);
							} else {
								contentView.setMaxLines(50);
								contentView.setTag(true);
							}
						}
					});
				}

				String jobType = workObject.optString("job_type");
				//标识实习、兼职职位
				if(jobType.equals("3")){
					tv1.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.mipmap.resume_internship_icon, 0);
				}else if(jobType.equals("2")){
					tv1.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.mipmap.resume_parttime_icon, 0);
				}

				contentArea.addView(item);
			}

		} catch (JSONException e) {
			// Hides the whole section even if some rows were added before the failing entry.
			workArea.setVisibility(View.GONE);
			e.printStackTrace();
		}
	}

	//教育经历
	private void bindEduList(JSONArray edu) {
		try {
			if (edu == null || edu.length() <= 0) {
				eduArea.setVisibility(View.GONE);
				return;
			}
			eduArea.setVisibility(View.VISIBLE);
			LinearLayout contentArea = (LinearLayout) findViewById(R.id.edu_content_area);
			contentArea.removeAllViews();

			for (int i = 0; i < edu.length(); i++) {
				JSONObject eduObject = edu.getJSONObject(i);

				View item = inflateContentItem();
				TextView tv_3=(TextView) item.findViewById(R.id.tv_3);
				TextView tv1=(TextView) item.findViewById(R.id.tv_1);
				TextView tv2=(TextView) item.findViewById(R.id.tv_2);
				String degree = eduObject.optString("degree");
				Spanned titleString=null;
				// A degree of "-1" marks a training entry. Its title leaves out degree_text, and
				// below it gets the training icon and has no score or duty line.
				if(degree.equals("-1")){
					titleString= Html.fromHtml("<font color=#333333>"+eduObject.getString("school")+"/"+eduObject.getString("major_desc") + " </font>");
				}else{
					titleString= Html.fromHtml("<font color=#333333>"+eduObject.getString("degree_text")+"/"+eduObject.getString("school")+"/"+eduObject.getString("major_desc") + " </font>");
				}

				StringBuilder tvTitle=new StringBuilder();//在校时间

				String beginTime = eduObject.getString("start_time");//开始时间
				beginTime=CommonUtils.getFirstSevenChars(beginTime);

				String endTime = eduObject.getString("end_time");//结束时间
				endTime=CommonUtils.getFirstSevenChars(endTime);

				tvTitle.append(beginTime);
				// An empty end time shows as " 至今 ", meaning the entry is still ongoing.
				tvTitle.append(endTime.equals("") ? " 至今 " : " 至 " + endTime);

				tv1.setText(Html.fromHtml("<font color=#333333>"+tvTitle.toString()+"</font>"));

				tv2.setText(titleString);

				StringBuilder tv_3String=new StringBuilder();//在校成绩
				String score1=eduObject.optString("score1");
				String score2=eduObject.optString("score2");

				String duty=eduObject.optString("duty");

				if (degree.equals("-1")) {
					//标识培训经历
					tv1.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.mipmap.resume_train_icon, 0);
					tv_3.setVisibility(View.GONE);
				}else {

					// A score line is added only when both scores are present. For example, "10"
					// and "50" with no duty give "在校成绩：10/50\n", so tv_3 is shown.
					if(!TextUtils.isEmpty(score1)&&!TextUtils.isEmpty(score2)){
						tv_3String.append("在校成绩："+score1+"/"+score2+"\n");
					}

					if(!TextUtils.isEmpty(duty)){
						tv_3String.append("校内职位："+duty);
					}

					// With neither scores nor duty, the builder stays empty and tv_3 is hidden.
					if(!TextUtils.isEmpty(tv_3String.toString())){
						tv_3.setText(tv_3String.toString());
						tv_3.setVisibility(View.VISIBLE);
					}else{
						tv_3.setVisibility(View.GONE);
					}
				}
				contentArea.addView(item);
			}

		} catch (JSONException e) {
			eduArea.setVisibility(View.GONE);
			e.printStackTrace();
		}
	}

	//项目经验
	private void bindProjectList(JSONArray project) {
		try {
			// A null or empty project list hides the section.
			if (project == null || project.length() <= 0) {
				projectArea.setVisibility(View.GONE);
				return;
			}
			projectArea.setVisibility(View.VISIBLE);
			LinearLayout contentArea = (LinearLayout) findViewById(R.id.project_content_area);
			contentArea.removeAllViews();
			for (int i = 0; i < project.length(); i++) {
				JSONObject dataObj = project.getJSONObject(i);

				final View item = inflateContentItem();
				final TextView tv_3=(TextView) item.findViewById(R.id.tv_3);
				TextView tv1=(TextView)item.findViewById(R.id.tv_1);
				TextView tv2=(TextView)item.findViewById(R.id.tv_2);

				// Times, name and duty are read with optString and may be blank, but
				// project_detail below uses getString and throws if it is missing.
				String beginTime = dataObj.optString("start_time");
				beginTime=CommonUtils.getFirstSevenChars(beginTime);

				String endTime = dataObj.optString("end_time");
				endTime=CommonUtils.getFirstSevenChars(endTime);

				StringBuilder tvTitle=new StringBuilder();

				tvTitle.append(beginTime);
				tvTitle.append(endTime.equals("") ? " 至今" : " 至 " + endTime);

				StringBuilder tvSubTitle=new StringBuilder();
				tvSubTitle.append(dataObj.optString("project_name"));
				tvSubTitle.append("/" + dataObj.optString("duty"));

				tv1.setText(Html.fromHtml("<font color='#333333'>"+tvTitle.toString()+"<font>"));
				tv2.setText(Html.fromHtml("<font color=#2b3233>"+tvSubTitle.toString()+" </font>"));

				String workContent = dataObj.getString("project_detail");
				if (!TextUtils.isEmpty(workContent)) {
					tv_3.setVisibility(View.VISIBLE);
					tv_3.setText(workContent);
					tv_3.setMaxLines(3);
					tv_3.setTag(false);
				}else {
					tv_3.setVisibility(View.GONE);
				}

				tv_3.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Only a false tag expands the text to fifty lines. Any other state,
						// including null, collapses it to three.
						if (v.getTag() != null && !(boolean)v.getTag()) {
							tv_3.setMaxLines(50);
							tv_3.setTag(true);
						}
						else {
							tv_3.setTag(false);
							tv_3.setMaxLines(3);
						}
					}
				});
				contentArea.addView(item);
			}

		} catch (JSONException e) {
			projectArea.setVisibility(View.GONE);
			e.printStackTrace();
		}
	}

	//比赛奖项
	private void bindWinningList(JSONArray winning) {
		try {
			// A null array, from a missing "winning" key, hides the layout.
			if (winning == null || winning.length() <= 0) {
				winningLayout.setVisibility(View.GONE);
				return;
			}
			winningLayout.setVisibility(View.VISIBLE);
			LinearLayout winListLayout = (LinearLayout) findViewById(R.id.win_data_div);
			winListLayout.removeAllViews();
			for(int i = 0; i < winning.length(); i++){
				// The catch takes any Exception. A non-object element makes optJSONObject return
				// null, the call that follows throws, and the whole layout is hidden.
				JSONObject winningObj = winning.optJSONObject(i);

				View winItem = inflateContentItem();
				TextView tv1=(TextView)winItem.findViewById(R.id.tv_1);
				TextView tv2=(TextView)winItem.findViewById(R.id.tv_2);
				TextView tv3=(TextView)winItem.findViewById(R.id.tv_3);
				tv1.setVisibility(View.GONE);
				tv3.setVisibility(View.GONE);
				String otherIntroduction = winningObj.optString("winning_desc");
				// The description is wrapped in parentheses only when present. Time T, name N and
				// description D give "T  N  (D)", with each &nbsp; shown as a space.
				if (!TextUtils.isEmpty(otherIntroduction)) otherIntroduction="("+otherIntroduction+")";
				tv2.setText(Html.fromHtml("<font color=#666666>"+winningObj.optString("short_time")+"&nbsp;&nbsp;"
						+winningObj.optString("winning_name")+"&nbsp;&nbsp;"
						+otherIntroduction));

				winListLayout.addView(winItem);
			}
		}catch (Exception e){
			winningLayout.setVisibility(View.GONE);
			e.getLocalizedMessage();
		}
	}

	//語言
	private void bindLanguageList(JSONArray language) {
		try {
			if (language == null || language.length() <= 0) {
				languageArea.setVisibility(View.GONE);
				return;
			}
			languageArea.setVisibility(View.VISIBLE);
			LinearLayout languageContentArea = (LinearLayout) findViewById(R.id.language_content_area);
			languageContentArea.removeAllViews();

			JSONObject languageObject;

			for (int i = 0; i < language.length(); i++) {
				languageObject = language.getJSONObject(i);
				View item = inflateContentItem();

				TextView tv1=(TextView)item.findViewById(R.id.tv_1);
				tv1.setVisibility(View.GONE);
				TextView tv2=(TextView)item.findViewById(R.id.tv_2);
				TextView tv3=(TextView)item.findViewById(R.id.tv_3);
				tv3.setVisibility(View.GONE);


				StringBuilder content = new StringBuilder();
				content.append("<font color=#666666>");
				content.append(languageObject.optString("language_type_text"));

				// The level and the certificates are each added with two spaces in front only when
				// non-empty. For example, a type with no level and a certificate C gives "type
				// C".
				if (!TextUtils.isEmpty(languageObject.optString("skill_level_text"))) {
					content.append("&nbsp;&nbsp;");
					content.append(languageObject.getString("skill_level_text"));
				}

				if (!TextUtils.isEmpty(languageObject.optString("certificates"))){
					content.append("&nbsp;&nbsp;");
					content.append(languageObject.optString("certificates"));
				}

				content.append("</font>");
				tv2.setText(Html.fromHtml(content.toString()));

				languageContentArea.addView(item);
			}
		} catch (JSONException e) {
			languageArea.setVisibility(View.GONE);
			e.printStackTrace();
		}
	}

	//計算水平
	private void bindSkillList(JSONArray skill) {
		try {
			if (skill == null || skill.length() <= 0) {
				skillArea.setVisibility(View.GONE);
				return;
			}
			skillArea.setVisibility(View.VISIBLE);
			LinearLayout skillContentArea = (LinearLayout) findViewById(R.id.skill_content_area);
			skillContentArea.removeAllViews();
			for (int i = 0; i < skill.length(); i++) {
				JSONObject skillObject = skill.getJSONObject(i);

				View item = inflateContentItem();
				// The local names are shifted: tv1 holds the tv_2 view and tv2 holds the tv_3
				// view. Only tv_2 is shown.
				TextView tv1=(TextView)item.findViewById(R.id.tv_2);
				TextView tv2=(TextView)item.findViewById(R.id.tv_3);
				tv2.setVisibility(View.GONE);
				((TextView) item.findViewById(R.id.tv_1)).setVisibility(View.GONE);

				// skill_name and skill_level_text are both read with getString, so one missing
				// value hides the whole section through the catch.
				tv1.setText(Html.fromHtml("<font color=#666666>"+skillObject.getString("skill_name")+"&nbsp;&nbsp;"+skillObject.getString("skill_level_text")+"</font>"));
				skillContentArea.addView(item);

			}
		} catch (JSONException e) {
			skillArea.setVisibility(View.GONE);
			e.printStackTrace();
		}

	}
	//其它证书
	public void bindCertificateList(JSONArray certificate)  {
		try{
			if (certificate == null || certificate.length() <= 0) {
				certificateArea.setVisibility(View.GONE);
				return;
			}
			certificateArea.setVisibility(View.VISIBLE);
			LinearLayout certificateContentArea = (LinearLayout) findViewById(R.id.certificate_content_area);
			certificateContentArea.removeAllViews();
			for (int i = 0; i < certificate.length(); i++) {
				JSONObject dataObj = certificate.getJSONObject(i);

				View item = inflateContentItem();
				TextView tv1=(TextView)item.findViewById(R.id.tv_1);
				tv1.setVisibility(View.GONE);
				TextView tv2=(TextView)item.findViewById(R.id.tv_2);
				TextView tv3=(TextView)item.findViewById(R.id.tv_3);
				tv3.setVisibility(View.GONE);

				// Only the first four characters of gain_time are shown, followed by "年".
				tv2.setText(Html.fromHtml("<font color=#666666>"+CommonUtils.getFirstFourChars(dataObj.getString("gain_time"))+"年&nbsp;&nbsp;"+dataObj.getString("certificate_name")+"</font>"));
				certificateContentArea.addView(item);
			}

		} catch (JSONException e) {
			certificateArea.setVisibility(View.GONE);
			e.printStackTrace();
		}
	}
	//自我评价
	private void bindAppraiseList(JSONArray appraise) {
		try {
			if (appraise == null || appraise.length() <= 0) {
				appraiseArea.setVisibility(View.GONE);
				return;
			}
			// Every entry writes to the same appraiseText, so only the last one is shown. The area
			// is made visible when any entry has content; if all are empty, it keeps its previous
			// visibility.
			for (int i = 0; i < appraise.length(); i++) {
				JSONObject dataObj = appraise.getJSONObject(i);

				if (!TextUtils.isEmpty(dataObj.getString("content"))) {
					appraiseArea.setVisibility(View.VISIBLE);
				}

				appraiseText.setText(Html.fromHtml("<font color=#666666>"+ dataObj.getString("content")+"</font>"));
			}

		} catch (JSONException e) {
			appraiseArea.setVisibility(View.GONE);
			e.printStackTrace();
		}

	}

	//个人形象
	private void bindAlbum(JSONArray album) {
		// The section is always visible, and with no photos it shows the upload placeholder
		// instead of thumbnails.
		lifePhotosArea.setVisibility(View.VISIBLE);
		if (album == null || album.length() <= 0){
			noPhotoLayout.setVisibility(View.VISIBLE);
			return;
		}
		try {
			// A new list is made on each call and captured by every thumbnail's listener, so the
			// viewer gets exactly this bind's URLs in order.
			final ArrayList<String> imageUrls = new ArrayList<String>();
			imageUrls.clear();
			noPhotoLayout.setVisibility(View.GONE);
			LinearLayout contentArea = (LinearLayout) findViewById(R.id.ll_havePhoto);
			contentArea.removeAllViews();
			for (int i = 0; i < album.length(); i++) {
				final View itemView = LayoutInflater.from(this).inflate(R.layout.common_item_horizontal_image, null);
				ImageView ivImage = (ImageView) itemView.findViewById(R.id.iv_image);
				JSONObject dataObj = album.getJSONObject(i);
				String url = dataObj.getString("url");
				imageUrls.add(url);
				ImageLoader.getInstance().display(this, url, ivImage, R.mipmap.weijiazaizhaopianx1);
				// The tag holds the entry's index, so the big-picture viewer opens at the tapped
				// photo.
				itemView.setTag(i);
				itemView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						LookAtTheBigPictureActivity.startWithImages(ResumePreviewActivity.this, (int)itemView.getTag(), imageUrls, null);
					}
				});
				contentArea.addView(itemView);
			}

		} catch (JSONException e) {
			e.getLocalizedMessage();
		}
	}

	//视频简历
	private void bindVideoList(JSONArray video) {
		videoArea.setVisibility(View.VISIBLE);
		// Hidden first so that an empty list leaves only the placeholder showing.
		haveVideoLayout.setVisibility(View.GONE);
		if (video == null || video.length() <= 0){
			noVideoLayout.setVisibility(View.VISIBLE);
			return;
		}

		try {
			noVideoLayout.setVisibility(View.GONE);
			haveVideoLayout.removeAllViews();
			haveVideoLayout.setVisibility(View.VISIBLE);

			//缩略图宽度为屏幕宽的1/3
			int length = CommonUtils.getDisplayMetrics(this).widthPixels/3;

			//根据服务器解析缩略图,如有则加载,没有则用本地默认图片代替
			for(int i = 0; i < video.length(); i++){
				JSONObject videoObj = video.optJSONObject(i);
				View videoItemView = LayoutInflater.from(this).inflate(R.layout.activity_short_video_item_layout, null);
				RelativeLayout videoItem = (RelativeLayout) videoItemView.findViewById(R.id.rl_videoThumbnail);

				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) videoItem.getLayoutParams();
				layoutParams.width = length;
				videoItem.setLayoutParams(layoutParams);

				final String videoImage = videoObj.optString("video_image_url");
				videoItemView.findViewById(R.id.iv_deleteVideo).setVisibility(View.INVISIBLE);
				ImageView iv = (ImageView) videoItemView.findViewById(R.id.iv_videoThumbnail);
				// With no thumbnail URL, the item keeps the image from its layout.
				if (!TextUtils.isEmpty(videoImage)){
					ImageLoader.getInstance().display(this, videoImage, iv, R.mipmap.vdio_img);
				}

				final String videoLink = videoObj.optString("video_url");
				// The name keeps its leading slash: "a/b/c.mp4" becomes "/c.mp4", which is then
				// added to the video directory. A link with no slash makes lastIndexOf return -1,
				// substring throws, and the catch ends the loop.
				String name = videoLink.substring(videoLink.lastIndexOf("/"), videoLink.length());
				final String videoPath = AppPaths.videoDir + name;
				// Whether the file exists is checked once when the item is bound. The tap uses
				// that stored result to choose the local path or the online link.
				final boolean fileExists = new File(videoPath).exists();
				//播放视频:首先判定视频是否已下载进本地,若没有,则在线播放视频,若本地有则播放本地视频
				iv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						CommonUtils.launchActivityWithExtra(ResumePreviewActivity.this, PLVideoTextureActivity.class, "videoUrl", fileExists ? videoPath : videoLink);
					}
				});
				haveVideoLayout.addView(videoItemView);
			}


		} catch (Exception e) {
			e.getLocalizedMessage();
		}
	}
	private View inflateContentItem() {
		// Every list row comes from this shared layout with tv_1, tv_2 and tv_3, and the jintous
		// view is hidden in each row.
		View item = LayoutInflater.from(this).inflate(R.layout.activity_resume_content_item, null);
		item.findViewById(R.id.jintous).setVisibility(View.GONE);
		return item;

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Acts only on RESULT_OK. After a photo upload, it reads the cache again and rebinds just
		// the album, leaving the other sections as they are.
		if (resultCode == RESULT_OK && requestCode == 0x105) {//上传图片
			try {
				UserCache userCache = infoRepository.loadCache(CommonUtils.getStrippedUserId());
				if (userCache == null || TextUtils.isEmpty(userCache.getJson()))
					return;
				JSONObject resumeObject = new JSONObject(userCache.getJson()).getJSONObject("data");
				bindAlbum(resumeObject.getJSONArray("album"));
			} catch (Exception e) {
				e.getLocalizedMessage();
			}
		} else if (resultCode == RESULT_OK && requestCode == 0x106) {//上传视频
			try {
				UserCache userCache = infoRepository.loadCache(CommonUtils.getStrippedUserId());
				if (userCache == null || TextUtils.isEmpty(userCache.getJson()))
					return;
				JSONObject resumeObject = new JSONObject(userCache.getJson()).getJSONObject("data");
				bindVideoList(resumeObject.optJSONArray("video"));
			} catch (Exception e) {
				e.getLocalizedMessage();
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Rebinds every section each time the activity comes back to the front. Because each bind
		// method clears its container first, rows are not duplicated.
		loadResume();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
