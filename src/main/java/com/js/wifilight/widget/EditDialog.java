package com.js.wifilight.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.js.wifilight.R;

/**
 * A dialog with a title, an edit field (a password unless setTextType is called) or a message
 * (setText hides the field), OK and Cancel. Either button closes the dialog, then calls back.
 */
public class EditDialog extends Dialog implements View.OnClickListener {
	private TextView tvTitle;
	private TextView tvMessage;
	private EditText etContent;
	private Button btnOk;
	private EditCallback editCallback;

	public interface EditCallback {
		void callback(String text);

		void cancel();
	}

	public EditDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_edit);
		tvTitle = (TextView) findViewById(R.id.tv_dialog_title);
		tvMessage = (TextView) findViewById(R.id.tv_message);
		etContent = (EditText) findViewById(R.id.et_content);
		btnOk = (Button) findViewById(R.id.btn_ok);
		btnOk.setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
	}

	public void setMyTitle(String title) {
		tvTitle.setText(title);
	}

	public void setText(String text) {
		tvMessage.setText(text);
		tvMessage.setVisibility(View.VISIBLE);
		etContent.setVisibility(View.GONE);
	}

	public void setContent(String content) {
		etContent.setText(content);
	}

	public void setTextType() {
		etContent.setInputType(InputType.TYPE_CLASS_TEXT);
	}

	public void setButtonOkText(String text) {
		btnOk.setText(text);
	}

	public void setEditCallback(EditCallback callback) {
		editCallback = callback;
	}

	@Override
	public void onClick(View v) {
		dismiss();
		if (v.getId() == R.id.btn_ok) {
			// In message mode the hidden field is empty, so OK hands back "".
			editCallback.callback(etContent.getText().toString());
		} else {
			editCallback.cancel();
		}
	}
}
