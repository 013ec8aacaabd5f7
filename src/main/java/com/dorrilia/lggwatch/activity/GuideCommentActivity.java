/*
 * Lets the user write a comment for the guide id passed in the intent and stores it as a new file
 * in a per-id folder under the cache path. The name shown in the header can be edited in place
 * before sending. Each sent comment becomes one file named by the current time in milliseconds,
 * holding the name and text joined by -dolchn-.
 */
package com.dorrilia.lggwatch.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrilia.lggwatch.R;
import com.dorrilia.lggwatch.model.MyConfig;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class GuideCommentActivity extends Activity implements View.OnClickListener {

	private Button btnBack;
	private Button btnSend;
	private EditText etContent;
	private String id;
	private File fileSavePath;
	private Button btnChangeName;
	private TextView tvName;
	private EditText editName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide_comment_layout);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		findViews();
		setListener();
		initData();
	}

	private void setListener() {
		btnBack.setOnClickListener(this);
		btnSend.setOnClickListener(this);
		btnChangeName.setOnClickListener(this);
	}

	private void findViews() {
		btnBack = (Button) findViewById(R.id.btnCancel);
		btnSend = (Button) findViewById(R.id.btnSend);
		btnChangeName = (Button) findViewById(R.id.changeName);
		tvName = (TextView) findViewById(R.id.niceName);
		etContent = (EditText) findViewById(R.id.editText1);
		editName = (EditText) findViewById(R.id.editName);
	}
	
	private void initData(){
		id = getIntent().getStringExtra("id");
		fileSavePath = new File(MyConfig.cachePath+File.separator+id);
		// The folder is created only when the id keeps it inside the cache path; otherwise it is
		// left missing and sending later fails.
		if(!fileSavePath.exists() && isWithin(new File(MyConfig.cachePath+File.separator), fileSavePath)){
			fileSavePath.mkdirs();
		}
	}

	/**
	 * Canonical paths resolve dot-dot segments before the prefix test, and the appended separator
	 * stops a sibling such as cache2 from matching cache.
	 */
	private static boolean isWithin(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return filePath.equals(basePath) || filePath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSend:
			// The text must be longer than five characters: "hello" is refused, "hello!" is
			// accepted.
			if(etContent.getText().toString().length() > 5){
				File file = new File(fileSavePath, String.valueOf(System.currentTimeMillis()));
				try {
					// The folder check is repeated here so an id that escapes the cache path ends
					// in the failed toast rather than a write.
					if(!isWithin(new File(MyConfig.cachePath+File.separator), fileSavePath)){
						throw new IOException("Invalid id: " + id);
					}
					// A file that cannot be created throws, and the catch below reports failure
					// without closing the screen.
					file.createNewFile();
					FileOutputStream fos = new FileOutputStream(file);
					try {
						fos.write((tvName.getText().toString()+"-dolchn-"+etContent.getText().toString()).getBytes("UTF-8"));
					} finally {
						fos.close();
					}
					Toast.makeText(getApplicationContext(), "successful", Toast.LENGTH_SHORT).show();
					finish();
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), "failed", Toast.LENGTH_SHORT).show();
				}
			}else{
				Toast.makeText(getApplicationContext(), "Too few words~", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.btnCancel:
			finish();
			break;
		case R.id.changeName:
			// The same button toggles between edit and confirm; an empty name is refused and the
			// editor stays open.
			if(editName.getVisibility() == View.GONE){
				btnChangeName.setText("confirm");
				tvName.setVisibility(View.GONE);
				editName.setVisibility(View.VISIBLE);
			}else{
				if(editName.getText().length() > 0){
					btnChangeName.setText("ChangeName");
					editName.setVisibility(View.GONE);
					tvName.setText(editName.getText().toString());
					tvName.setVisibility(View.VISIBLE);
				}else{
					Toast.makeText(getApplicationContext(), "Too few words~", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
