/*
 * Edits the user's forum nickname and avatar. On start it shows the values saved in preferences;
 * if no nickname was saved, it fetches the forum profile on a worker thread and shows it through
 * handler. Picking an image writes a new PNG into the cache folder. Save stores the nickname and
 * that path locally, then posts the nickname, with the image if one was picked, on a worker
 * thread. Once the server reports success, handler closes the screen.
 */
package com.dorrilia.lggwatch.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dorrilia.lggwatch.R;
import com.dorrilia.lggwatch.model.MyConfig;
import com.dorrilia.lggwatch.model.PdtContentModel;
import com.dorrilia.lggwatch.utils.FormFile;
import com.dorrilia.lggwatch.utils.MyUtils;
import com.dorrilia.lggwatch.utils.SocketHttpRequester;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 个人资料: 昵称和头像, 保存到本地并发送到论坛
 */
public class PersonalActivity extends SherlockFragmentActivity implements View.OnClickListener {

	/**
	 * Request code given to startActivityForResult for the gallery pick.
	 */
	public static final int CHOOSE_PICTURE = 1000;
	public static final int USER_LOADED = 0x45DF;
	public static final int SAVE_FINISH = 291;
	private EditText etNickname;
	private ImageView imgHead;
	private SharedPreferences sp;
	private String ucode;
	/** 新选的头像文件 */
	private File file;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == USER_LOADED) {
				PdtContentModel content = (PdtContentModel) msg.obj;
				etNickname.setText(content.getNickName());
				// The server's avatar value is appended to the forum base address, so it is
				// treated as a relative path.
				ImageLoader.getInstance().displayImage(ForumsActivity.FORUM + content.getUserHead(), imgHead);
			} else if (msg.what == SAVE_FINISH) {
				Toast.makeText(getApplicationContext(), "success", Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_dest_bg));
		setTitle("Profile");
		etNickname = (EditText) findViewById(R.id.etNickname);
		imgHead = (ImageView) findViewById(R.id.imgHead);
		imgHead.setOnClickListener(this);
		// All profile values share this preferences file; "-1" is the default that marks a value
		// as not stored.
		sp = getSharedPreferences("7fa3218dd", MODE_PRIVATE);
		// Sent with both the profile fetch and the save.
		ucode = sp.getString("c4cadcf22", "-1");
		String nickname = sp.getString("nickname", "-1");
		// When headpath was never saved, "-1" itself is used as the path, and exists() decides
		// whether an image is shown.
		File head = new File(sp.getString("headpath", "-1"));
		if (head.exists()) {
			imgHead.setImageURI(Uri.fromFile(head));
		}
		if (!"-1".equals(nickname)) {
			etNickname.setText(nickname);
		} else {
			// 还没保存过资料时显示论坛上的资料
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						JSONObject user = new JSONObject(MyUtils.httpGet(ForumsActivity.FORUM
								+ "/love_start/tattoo/a_user.php?ucode=" + ucode + "&version=" + MyConfig.version))
								.getJSONObject("the_user");
						PdtContentModel content = new PdtContentModel();
						content.setNickName(user.getString("nickname"));
						content.setUserHead(user.getString("avatar"));
						handler.sendMessage(handler.obtainMessage(USER_LOADED, content));
					} catch (Exception e) {
						// A failed fetch is only logged and leaves the fields empty.
						e.printStackTrace();
					}
				}
			}).start();
		}
	}

	@Override
	public void onClick(View v) {
		// 从相册中选择头像
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		// Any image type; the chosen image comes back in onActivityResult.
		intent.setType("image/*");
		startActivityForResult(intent, CHOOSE_PICTURE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// requestCode is not checked, since this screen starts only one kind of request.
		if (resultCode == RESULT_OK) {
			try {
				// Some pickers return a content Uri, others only a bitmap in the data extra; both
				// paths end in a Bitmap.
				Bitmap headBit = data.getData() == null ? (Bitmap) data.getExtras().get("data")
						: MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
				// 每次一个新文件, 不保存时原来的头像不变
				file = new File(MyConfig.cachePath, "head" + System.currentTimeMillis() + ".png");
				FileOutputStream fos = new FileOutputStream(file);
				// PNG is lossless, so the quality argument of 100 has no effect.
				headBit.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.close();
				// The preview changes at once, but nothing goes into preferences until Save.
				imgHead.setImageBitmap(headBit);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.main_send_submit, menu);
		menu.findItem(R.id.btnSend).setTitle("Save");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.btnSend:
			String nickname = etNickname.getText().toString();
			SharedPreferences.Editor editor = sp.edit();
			// Stored even when empty; any stored value, "" included, makes later visits skip the
			// server fetch.
			editor.putString("nickname", nickname);
			if (file != null)
				editor.putString("headpath", file.getPath());
			editor.commit();
			final Map<String, String> params = new HashMap<String, String>();
			params.put("ucode", ucode);
			params.put("nickname", nickname);
			params.put("version", MyConfig.version);
			// Captured into a final local, so picking another image while the upload runs does not
			// change what is sent.
			final File head = file;
			new Thread(new Runnable() {
				@Override
				public void run() {
					String path = ForumsActivity.FORUM + "/love_start/tattoo/update_user.php";
					try {
						// With an image, the multipart post sends it in field pic as image/png;
						// without one, a plain UTF-8 form post. A true result posts SAVE_FINISH,
						// which shows a toast and closes the screen; false or an exception leaves
						// it open.
						if (head != null ? SocketHttpRequester.post(path, params, new FormFile(head, "pic", "image/png"))
								: SocketHttpRequester.post(path, params, "UTF-8")) {
							handler.sendEmptyMessage(SAVE_FINISH);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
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
