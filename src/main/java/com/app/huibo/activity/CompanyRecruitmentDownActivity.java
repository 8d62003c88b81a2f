/*
 * Shows the contact phone and a download button that opens DOWNLOAD_URL in the browser, both taken
 * from CompanyRecruitmentRegisterActivity's static fields; the back icon just finishes.
 */
package com.app.huibo.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.app.huibo.R;
import com.app.huibo.utils.CommonUtils;

/*
*企业注册成功下载app
*/
public class CompanyRecruitmentDownActivity extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_company_recruitment_dwon);

		TextView txt_phone = (TextView) findView(R.id.tv_phoneNumber);
		// The label is greyed through the font tag while the number follows in the view's default
		// color.
		txt_phone.setText(
				CommonUtils.parseHtml("<font color=#666666>联系电话：</font>" + CompanyRecruitmentRegisterActivity.PHONE_NUMBER));

		//下载按钮
		findView(R.id.btn_downApp).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				CommonUtils.openUrlInBrowser(CompanyRecruitmentRegisterActivity.DOWNLOAD_URL, CompanyRecruitmentDownActivity.this);
			}
		});
		//返回按钮
		findView(R.id.iv_back).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				finish();
			}
		});
	}
}
