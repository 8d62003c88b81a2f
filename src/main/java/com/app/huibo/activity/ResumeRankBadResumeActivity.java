/*
 * Shows the result of the resume competitiveness test. It reads a parameter map passed to the
 * screen, then shows a score and a beaten-percentage derived from that score, plus one row per
 * missing resume section. Each row's button opens the matching editor for a result. When that
 * editor returns OK, onActivityResult adds back the section's deduction, drops its key from the
 * map and calls showView again. When the map holds fewer than two entries, the screen hands the
 * map to ResumeRankGoodResume and closes.
 */
package com.app.huibo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.huibo.R;
import com.app.huibo.cache.InfoRepository;
import com.app.huibo.cache.RepositoryProvider;
import com.app.huibo.utils.CommonUtils;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.util.HashMap;

public class ResumeRankBadResumeActivity extends BaseActivity {
	private LinearLayout addItemAra;
	private TextView tvFail, tvScore;
	private HashMap<String, String> choseMap = new HashMap<>();
	/**
	 * The six arrays are parallel: index i of name, contentS, scoreS, addsS, typeS and typeSNum
	 * describes the same section, so they must keep the same length and order.
	 */
	private String[] name = {"基本资料没填写", "求职意向没填写", "工作经历没填写", "教育经历没填写"};
	private String[] contentS = {"基本资料不完整，怎么显示出诚意", "求职意向没填写，不知道你想找什么工作", "工作经历没填写，会给企业留下不好的印象哦", "教育培训经历没填写，企业可很看重哦"};
	/**
	 * Points shown for a missing section. The work (20) and education (10) deductions are the
	 * amounts onActivityResult adds back; the empty entries add nothing.
	 */
	private String[] scoreS = {"", "", "-20分", "-10分"};
	private String[] addsS = {"addBasicinfo", "addJobIntent", "addWorkexpererence", "addEdu"};
	private String[] typeS = {"baseinfo", "expectinfo", "workinfo", "eduinfo"};
	private String[] typeSNum = {"1", "2", "3", "4"};
	private InfoRepository dataStore = RepositoryProvider.getInstance().createRepository();
	/**
	 * Current score parsed from the map's code entry; onActivityResult builds the new score from
	 * it.
	 */
	private int code;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_resume_rank_bad_resume);
		initViews();
		initData();
	}

	private void initViews() {
		initTitleBar();
		tvFail = (TextView) findViewById(R.id.tv_fail);
		tvScore = (TextView) findViewById(R.id.tv_showScore);
		addItemAra = (LinearLayout) findViewById(R.id.addItemAra);
	}

	private void initData() {
		choseMap.clear();
		choseMap = CommonUtils.getParamMap(this);
		setTitle2("测测竞争力");
		showView();
	}


	public void showView() {
		if (choseMap.size() >= 2) {
			code = Integer.valueOf(choseMap.get("code"));
			// Integer division buckets the score by five: code 50 gives ((45/5)*4)+7 = 43, and
			// code 52 also gives 43.
			int ID = ((code - 5) / 5) * 4 + 7;
			tvFail.setText(Html.fromHtml("恭喜你，击败了优聘<font color=#ff564e>" + ID + "%</font>的求职者"));
			tvScore.setText(Html.fromHtml("简历得分<font color='#ff564e'>" + code + "分" + "</font>"));
			// Clears old rows so a redraw after an edit does not duplicate them.
			addItemAra.removeAllViews();
			for (int i = 0; i < name.length; i++) {
				// A row appears only when the section's key holds its own marker, e.g. workinfo
				// equal to 3; a missing key skips the row.
				if (choseMap.get(typeS[i]) != null && choseMap.get(typeS[i]).equals(typeSNum[i])) {
					View v = LayoutInflater.from(this).inflate(R.layout.activity_resume_rank_bad_resume_item, null);
					TextView tvTitle = (TextView) v.findViewById(R.id.title);
					TextView tvContent = (TextView) v.findViewById(R.id.et_content);
					// This local is the row's own score view and shadows the tvScore field inside
					// the loop.
					TextView tvScore = (TextView) v.findViewById(R.id.code);
					Button add = (Button) v.findViewById(R.id.add);
					tvTitle.setText(name[i]);
					tvContent.setText(contentS[i]);
					tvScore.setText(scoreS[i]);
					// The tag carries the section's addsS key, which onClick matches to choose the
					// editor.
					add.setTag(addsS[i]);
					add.setOnClickListener(this);
					addItemAra.addView(v);
				}
			}

		} else {
			CommonUtils.launchActivityWithParams(this, ResumeRankGoodResume.class, choseMap);
			finish();
		}
	}

	@Override
	public void onBackClick() {
		super.onBackClick();
		finish();

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getTag() != null) {
			if (v.getTag().equals(addsS[0])) {
				MiStatInterface.recordCountEvent("汇博通过测试简历进入编辑简历事件", "test_editResume_event");
				// Request codes 257 to 260 follow addsS order and are matched again in
				// onActivityResult.
				CommonUtils.launchActivityForResult(this, ResumeBaseInfoActivity.class, 257);
			}else if (v.getTag().equals(addsS[1])) {
				MiStatInterface.recordCountEvent("汇博通过测试简历进入编辑简历事件", "test_editResume_event");
				CommonUtils.launchActivityForResult(this, ResumeJobIntentionActivity.class, 258);
			} else if (v.getTag().equals(addsS[2])) {
				MiStatInterface.recordCountEvent("汇博通过测试简历进入编辑简历事件", "test_editResume_event");
				CommonUtils.launchActivityWithExtraForResult(this, ResumeWorkActivity.class, "work_id", "", 259);
			} else if (v.getTag().equals(addsS[3])) {
				MiStatInterface.recordCountEvent("汇博通过测试简历进入编辑简历事件", "test_editResume_event");
				CommonUtils.launchActivityWithExtraForResult(this, ResumeEduActivity.class, "edu_id", "", 260);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 257 && resultCode == RESULT_OK) {
			choseMap.put("code", String.valueOf(code));
			choseMap.remove(typeS[0]);
			showView();
		} else if (requestCode == 258 && resultCode == RESULT_OK) {
			choseMap.put("code", String.valueOf(code));
			choseMap.remove(typeS[1]);
			showView();
		} else if (requestCode == 259 && resultCode == RESULT_OK) {
			// Adding the work experience restores its 20-point deduction: a score of 60 becomes 80
			// before showView redraws.
			choseMap.put("code", String.valueOf(code + 20));
			choseMap.remove(typeS[2]);
			showView();
		} else if (requestCode == 260 && resultCode == RESULT_OK) {
			choseMap.put("code", String.valueOf(code + 10));
			choseMap.remove(typeS[3]);
			showView();
		}

	}
}
