/*
 * Sends a free-text guide request to the guide server. The send item checks the length on the main
 * thread, then posts the text with fixed game and version fields on a worker thread. handler
 * thanks the user and closes the screen only when the post reports success.
 */
package com.dorrilia.lggwatch.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dorrilia.lggwatch.R;
import com.dorrilia.lggwatch.model.MyConfig;
import com.dorrilia.lggwatch.utils.SocketHttpRequester;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * 要求攻略
 */
public class RequestGuideActivity extends SherlockFragmentActivity {

	private EditText editText1;
	/**
	 * The only code handler acts on; any other message is ignored.
	 */
	public static final int SEND_OK = 291;
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == SEND_OK) {
				Toast.makeText(getApplicationContext(), "Thanks! Your request was sent", Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_request_guide);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_dest_bg));
		setTitle("Request a guide");
		editText1 = (EditText) findViewById(R.id.editText1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.main_send_submit, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.btnSend:
			final String content = editText1.getText().toString();
			// At least 6 characters are needed, spaces included: "abcde" (5) gets the toast,
			// "abcdef" (6) is sent.
			if (content.length() > 5) {
				new Thread(new Runnable() {
					public void run() {
						Map<String, String> params = new HashMap<String, String>();
						// The game value is fixed here, not taken from the user.
						params.put("game", "lggwatch");
						params.put("content", content);
						params.put("version", MyConfig.version);
						try {
							if (SocketHttpRequester.post("http://app.guideserver.example/gonglue_xilie/request_guide.php",
									params, "UTF-8")) {
								handler.sendEmptyMessage(SEND_OK);
							}
						} catch (Exception e) {
							// A failed or rejected post is only logged; the screen stays open with
							// the text still in the field.
							e.printStackTrace();
						}
					}
				}).start();
			} else {
				Toast.makeText(getApplicationContext(), "Too few words~", Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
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
