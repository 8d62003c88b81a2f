/*
 * AutoCompleteTextView that suggests email domains: while the user types the part before "@", the
 * dropdown lists that part joined to each suffix. performFiltering turns the typed text into a
 * suffix prefix for ArrayAdapter's filter, SuffixAdapter builds each row by joining the current
 * local part to a suffix, and replaceText joins them when a row is picked. On focus loss the whole
 * text is checked against a pattern and a toast is shown if it fails.
 */
package com.app.huibo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.huibo.R;

/**
 * 邮件下拉列表匹配输入控件
 */
public class EmailAutoCompleteTextView extends AutoCompleteTextView {
    /**
     * 默认下拉列表的后缀字符串数据
     */
    private String[] domainSuffixes = {
            "@qq.com",
            "@163.com",
            "@139.com",
            "@vip.qq.com",
            "@vip.sina.com",
            "@126.com",
            "@gmail.com",
            "@sina.com",
            "@hotmail.com",
            "@yahoo.cn",
            "@sohu.com",
            "@foxmail.com",
            "@yeah.net"
    };

    public EmailAutoCompleteTextView(Context context) {
        super(context);
        initView(context);
    }

    public EmailAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public EmailAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * 设置下拉列表的后缀数据
     *
     * @param suffixes 后缀数组字符串
     */
    public void setAdapterString(String[] suffixes) {
        if (suffixes != null && suffixes.length > 0) {
            domainSuffixes = suffixes;
            setAdapter(new SuffixAdapter(getContext(), R.layout.register_auto_complete_item, domainSuffixes));
        }
    }


    private void initView(final Context context) {
        SuffixAdapter adapter = new SuffixAdapter(context, R.layout.register_auto_complete_item, domainSuffixes);
        setAdapter(adapter);
        // 下拉输入1个字符 即开始匹配
        setThreshold(1);
        setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Regaining focus with text present reopens the suggestions.
                if (hasFocus) {// 获得焦点

                    String str = getText().toString();
                    if (!"".equals(str))
                        performFiltering(str, 0);
                } else {// 失去焦点
                    EmailAutoCompleteTextView actv = (EmailAutoCompleteTextView) v;
                    String str = actv.getText().toString();
                    boolean validFormat = str != null && str.matches("^[a-zA-Z0-9_.]+@[a-zA-Z0-9]+(\\.[a-zA-Z0-9]+)+$");
                    if (!validFormat && str != null) {
                        Toast.makeText(context, "邮件地址格式不正确", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }


    @Override
    protected void replaceText(CharSequence text) {
        String str = getText().toString();
        int index = str.indexOf("@");
        // 找到@前的字符串
        if (index != -1)
            str = str.substring(0, index);
        super.replaceText(str + text);
    }


    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        // Example: "tom" filters by "@" and shows all suffixes; "tom@1" filters by "@1" and keeps
        // @163.com, @139.com and @126.com; "tom.x" has no "@" and a dot, so the dropdown closes.
        String str = text.toString();
        int index = str.indexOf("@");
        if (index == -1) {
            boolean filter = str.matches("^[a-zA-Z0-9_]+$");
            if (filter)
                // 提示默认后缀名
                super.performFiltering("@", keyCode);
            else
                dismissDropDown();
        } else {
            // 提示剩余后缀名
            super.performFiltering(str.substring(index), keyCode);
        }
    }

    /**
     * 自定义邮件后缀数据的适配器
     */
    private class SuffixAdapter extends ArrayAdapter<String> {

        public SuffixAdapter(Context context, int layoutResId,
                             String[] datas) {
            super(context, layoutResId, datas);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (convertView == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.register_auto_complete_item,
                        null);
            } else
                view = convertView;

            TextView tv = (TextView) view.findViewById(R.id.tv);

            String str = getText().toString();
            int index = str.indexOf("@");
            // 找到@前的字符串
            if (index != -1)
                str = str.substring(0, index);
            tv.setText(str + getItem(position));
            return view;
        }
    }

}
