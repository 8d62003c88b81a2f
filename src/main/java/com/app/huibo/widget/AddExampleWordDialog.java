/*
 * Shows a centered input dialog for adding a common phrase, preset with optional text. On confirm
 * it checks that the text is non-empty and at most 60 characters, then passes the raw text to the
 * registered InputListener and closes. Cancel just closes. The listener must be set before the
 * user confirms, because confirm only closes the dialog after it has notified a listener.
 */
package com.app.huibo.widget;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import com.app.huibo.R;
import com.app.huibo.utils.ToastUtils;

/**
 * 功能：添加常用语弹框
 */
public class AddExampleWordDialog extends BaseDialog implements View.OnClickListener {

    /**
     * Holds the initial contents of the input field, applied in initViews; the one-argument
     * constructor leaves it empty.
     */
    private String presetText = "";

    public AddExampleWordDialog(Context context) {
        super(context, R.style.Activity_Dialog);
    }

    public AddExampleWordDialog(Context context, String text) {
        super(context, R.style.Activity_Dialog);
        this.presetText = text;
    }

    private EditText exampleWordInput;
    private InputListener listener;

    public void setListener(InputListener listener) {
        this.listener = listener;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_chat_add_example_word);
        initViews();
    }


    private void initViews() {
        setDimAmountAndGravity(0.7f, Gravity.CENTER);
        // The view lookups must follow setContentView in onCreate, or findViewById returns nothing
        // to bind.
        exampleWordInput = findViewById(R.id.et_addExampleWord);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        findViewById(R.id.tv_sure).setOnClickListener(this);
        exampleWordInput.setText(presetText);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_cancel:
                dismiss();
                break;
            case R.id.tv_sure:
                if (TextUtils.isEmpty(exampleWordInput.getText().toString())) {
                    ToastUtils.showToast("添加内容不能为空");
                    return;
                }
                // The limit counts UTF-16 chars in the untrimmed text, so 61 characters, including
                // spaces, shows the toast and keeps the dialog open.
                if (exampleWordInput.getText().toString().length() > 60) {
                    ToastUtils.showToast("最多只能输入60字");
                    return;
                }
                // When no listener is set, the confirm click passes validation but does nothing,
                // and the dialog stays visible.
                if (listener != null) {
                    listener.onInput(exampleWordInput.getText().toString());
                    dismiss();
                }
                break;
            default:
                break;
        }
    }


    public interface InputListener {
        void onInput(String word);
    }
}
