/*
 * Lets a user start a new discussion thread, optionally with one picture taken by the camera or
 * picked from the gallery. onCreate binds the views and wires listeners, then the stored ucode,
 * nickname and avatar fill the header while a worker thread fetches the current profile. The
 * picture button opens a popup whose choice starts an activity for result. onActivityResult
 * decodes the chosen bitmap and writes it to a cache file, which the send path checks later.
 * Sending runs on a worker thread, as a multipart post when that file exists or as a plain GET
 * otherwise; on success the main-thread handler records the time, broadcasts "newcomment" and
 * closes the screen.
 */
package com.dorrilia.lggwatch.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.dorrilia.lggwatch.R;
import com.dorrilia.lggwatch.dialog.MyCustomDialog2;
import com.dorrilia.lggwatch.dialog.SelectPicPopupWindow;
import com.dorrilia.lggwatch.model.MyConfig;
import com.dorrilia.lggwatch.model.PdtContentModel;
import com.dorrilia.lggwatch.utils.FormFile;
import com.dorrilia.lggwatch.utils.SocketHttpRequester;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 新建discuss
 */
public class CommentForDiscussNewActivity extends SherlockFragmentActivity
		implements View.OnClickListener {

	private ActionBar actionBar;
	private EditText editText1;
	private ImageView addPicture;
	private ImageView userHead;
	private TextView userName;
	private RelativeLayout userInfos;
	// 头像加载
	private DisplayImageOptions options;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	private SharedPreferences sp;
	private SharedPreferences.Editor editor;
	/**
	 * Despite its name, this holds the same preference value the reply screen calls ucode, and it
	 * is sent as the ucode parameter.
	 */
	private String deviceId;
	// 图片按钮弹出设置
	private SelectPicPopupWindow menuWindow;
	/**
	 * Progress dialog shown only around the multipart upload and dismissed when SEND_COMMENT_OK
	 * arrives.
	 */
	private MyCustomDialog2 mDialog;
	/**
	 * Set to true only after a bitmap has been decoded in onActivityResult. The upload thread
	 * reads it together with file to choose between the two post calls.
	 */
	private boolean hasImg = false;
	/**
	 * Cache file for the chosen picture. It is null until the first pick and is overwritten by
	 * each later pick.
	 */
	private File file;
	/**
	 * Request codes for the camera and the gallery. onActivityResult never reads requestCode and
	 * handles both results the same way.
	 */
	public static final int TAKE_PICTURE = 100;
	public static final int CHOOSE_PICTURE = 1000;
	/**
	 * Handler code whose msg.obj carries a Boolean telling whether the post succeeded.
	 */
	public static final int SEND_COMMENT_OK = 33652;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment_new_layout);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		findViews();
		setListener();
		initData();
	}

	private void setListener() {
		addPicture.setOnClickListener(this);
		userInfos.setOnClickListener(this);
	}

	private void findViews() {
		addPicture = (ImageView) findViewById(R.id.addPicture);
		userHead = (ImageView) findViewById(R.id.userHead);
		editText1 = (EditText) findViewById(R.id.editText1);
		userName = (TextView) findViewById(R.id.userName);
		userInfos = (RelativeLayout) findViewById(R.id.userInfos);
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setBackgroundDrawable(getResources()
				.getDrawable(R.drawable.actionbar_dest_bg));
	}

	private void initData() {
		String atname = getIntent().getStringExtra("username");
		sp = getSharedPreferences("7fa3218dd", MODE_PRIVATE);
		deviceId = sp.getString("c4cadcf22", "-1");
		// The editor is kept to record "lasttime" after each successful post.
		editor = sp.edit();
		options = new DisplayImageOptions.Builder().cacheOnDisc()
				.displayer(new RoundedBitmapDisplayer(8))
				.showImageOnFail(R.drawable.picfail).build();
		// The dialog is created once and reused for every upload.
		mDialog = MyCustomDialog2.createDialog(this);
		String username = sp.getString("nickname", "-1");
		String headpath = sp.getString("headpath", "-1");
		if (username != null && !"-1".equals(username)) {
			userName.setText(username);
		}
		if (headpath != null && !"-1".equals(headpath)) {
			File file = new File(headpath);
			if (file.exists()) {
				userHead.setImageURI(Uri.fromFile(file));
			}
		}
		if (atname != null && !"".equals(atname)) {
			editText1.setText("@" + atname + ": ");
		}

		String path = "http://api.forum-backend.example/love_start/tattoo/a_user.php?ucode="
				+ deviceId + "&version=1.0";
		updateUserInfomation(path);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.btnSend:
			// Same rule as replies: at least 6 characters.
			if (editText1.getText().length() > 5) {
				// 发新帖
				String path = "http://api.forum-backend.example/taolunqu/proc/post_a_thread.php?detail="
						+ Uri.encode(editText1.getText().toString()) + "&section=167"
						+ "&ucode=" + deviceId + "&version=1.0";
				path = path.replaceAll(" ", "%20");
				final String p = path;
				// The branch depends on the cache file being on disk, not on hasImg. A picture
				// written by an earlier pick still selects the upload path.
				if (file != null && file.exists()) {
					mDialog.show();
					// These values form the post body. Section and version come from MyConfig
					// here, while the GET fallback uses the literals 167 and 1.0.
					Map<String, String> paramsText = new HashMap<String, String>();
					paramsText.put("ucode", deviceId);
					paramsText.put("version", MyConfig.version);
					paramsText.put("section", MyConfig.section);
					paramsText.put("detail", editText1.getText().toString());
					FormFile formfile = new FormFile(file, "pic", "image/*");
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								boolean result = false;
								// Inside the thread, the picture is attached only if a bitmap was
								// also decoded. Otherwise the same text fields are posted as
								// UTF-8.
								if(file!=null && hasImg){
									result = SocketHttpRequester.post(
											"http://api.forum-backend.example/taolunqu/proc/post_a_thread.php",
											paramsText, formfile);
								}else{
									result = SocketHttpRequester.post(
											"http://api.forum-backend.example/taolunqu/proc/post_a_thread.php",
											paramsText, "UTF-8");
								}
								// The boolean is boxed into msg.obj, and the handler unboxes it to
								// decide between success and failure.
								handler.sendMessage(handler.obtainMessage(
										SEND_COMMENT_OK, result));
							} catch (Exception e) {
								e.printStackTrace();
								handler.sendMessage(handler.obtainMessage(SEND_COMMENT_OK, false));
							}
						}
					}).start();
				} else {
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								URL url = new URL(p);
								HttpURLConnection conn = (HttpURLConnection) url
										.openConnection();
								conn.setConnectTimeout(60000);
								conn.setRequestMethod("GET");
								// On the GET path, status 200 sends 291, which the handler treats
								// like a true SEND_COMMENT_OK. No dialog is shown on this path, so
								// dismissing it is harmless.
								if (conn.getResponseCode() == 200) {
									handler.sendEmptyMessage(291);
								} else {
									handler.sendMessage(handler.obtainMessage(SEND_COMMENT_OK, false));
								}
							} catch (Exception e) {
								e.printStackTrace();
								handler.sendMessage(handler.obtainMessage(SEND_COMMENT_OK, false));
							}
						}
					}).start();
				}
			} else {
				Toast.makeText(getApplicationContext(), "Too few words~",
						Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.main_send_submit, menu);
		return super.onCreateOptionsMenu(menu);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			
			if (what == 291) {
				// 最新发表评论时间
				editor.putLong("lasttime", System.currentTimeMillis());
				editor.commit();
				Toast.makeText(getApplicationContext(), "success",
						Toast.LENGTH_SHORT).show();
				sendBroadcast(new Intent("newcomment"));
				CommentForDiscussNewActivity.this.finish();
			} else if (what == PersonalActivity.USER_LOADED) {
				PdtContentModel content = (PdtContentModel) msg.obj;
				userName.setText(content.getNickName());
				// 得到头像地址
				String headp = "http://api.forum-backend.example" + content.getUserHead();
				imageLoader.displayImage(headp, userHead, options,
						animateFirstListener);
			}else if(what == SEND_COMMENT_OK){
				// Dismissed before the result is checked, so the dialog closes on failure as well
				// as success.
				mDialog.dismiss();
				// A thread that did not reach the server keeps the screen open to send again.
				if (!(Boolean) msg.obj) {
					Toast.makeText(getApplicationContext(), "failed",
							Toast.LENGTH_SHORT).show();
					return;
				}
				// Same success steps as code 291: save the time, announce "newcomment" and close.
				editor.putLong("lasttime", System.currentTimeMillis());
				editor.commit();
				Toast.makeText(getApplicationContext(), "success",
						Toast.LENGTH_SHORT).show();
				sendBroadcast(new Intent("newcomment"));
				CommentForDiscussNewActivity.this.finish();
			}
		}

	};

	/**
	 * Same profile fetch as the reply screen: worker thread, HTTP 200 with "the_user" JSON, result
	 * sent as USER_LOADED. Failures are only logged.
	 */
	private void updateUserInfomation(final String path) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					URL url = new URL(path);
					conn = (HttpURLConnection) url
							.openConnection();
					conn.setConnectTimeout(60000);
					conn.setRequestMethod("GET");
					// A non-2xx status throws an IOException here, before the status check, and is
					// caught below.
					InputStream inputStream = conn.getInputStream();
					// read
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(inputStream));
					String line = null;
					StringBuffer sb = new StringBuffer();
					if (conn.getResponseCode() == 200) {
						while ((line = reader.readLine()) != null) {
							sb.append(line);
						}
						PdtContentModel content = new PdtContentModel();
						JSONObject jsonObject = new JSONObject(sb.toString());
						JSONObject user = (JSONObject) jsonObject
								.get("the_user");

						content.setNickName(user.getString("nickname"));
						content.setUserHead(user.getString("avatar"));
						handler.sendMessage(handler.obtainMessage(PersonalActivity.USER_LOADED,
								content));
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}).start();
	}

	/**
	 * 为弹出窗口实现监听类
	 */
	private View.OnClickListener itemsOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The popup is dismissed before either choice is handled.
			menuWindow.dismiss();
			switch (v.getId()) {
			// 从相册中选择
			case R.id.btn_take_photo:
				// ACTION_PICK returns the chosen image as a content Uri, read through
				// data.getData() in onActivityResult.
				Intent choosePictureIntent = new Intent(Intent.ACTION_PICK,
						null);
				choosePictureIntent.setType("image/*");
				startActivityForResult(choosePictureIntent, CHOOSE_PICTURE);
				break;
			// 拍照
			case R.id.btn_pick_photo:
				// No output file is given to the camera, so it returns a small bitmap in the
				// extras under "data", which the uri == null branch reads.
				Intent openCameraIntent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				startActivityForResult(openCameraIntent, TAKE_PICTURE);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.userInfos:
			Intent intent = new Intent(this, PersonalActivity.class);
			// The "where" extra tells PersonalActivity it was opened from this screen.
			intent.putExtra("where", "discuss");
			startActivity(intent);
			break;
		case R.id.addPicture:
			InputMethodManager imm = (InputMethodManager) getApplicationContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// The keyboard is hidden first so it does not cover the popup shown at the bottom of
			// the screen.
			imm.hideSoftInputFromWindow(editText1.getWindowToken(), 0);
			// 实例化SelectPicPopupWindow
			menuWindow = new SelectPicPopupWindow(CommentForDiscussNewActivity.this, itemsOnClick);
			// 显示窗口
			menuWindow.showAtLocation(findViewById(R.id.main),
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Finishes on Back before the default handling runs.
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		sp.getString("nickname", "-1");

		String path = "http://api.forum-backend.example/love_start/tattoo/a_user.php?ucode="
				+ deviceId + "&version=1.0";
		// The profile is fetched again on each resume, and twice on first start because onResume
		// follows onCreate.
		updateUserInfomation(path);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 处理返回的data,获取选择的图片，然后加载图片
		Bitmap headBit = null;
		// A cancelled result changes nothing, so an earlier picture and its file stay in place.
		if (resultCode == RESULT_OK) {
			Uri uri = data.getData();
			if (uri == null) {
				// use bundle to get data
				Bundle bd = data.getExtras();
				// Camera result: the thumbnail bitmap from the extras.
				headBit = (Bitmap) bd.get("data"); // 得到bitmap图片
				addPicture.setImageBitmap(headBit);
				hasImg = true;
			} else {
				ContentResolver cr = this.getContentResolver();
				try {
					// Gallery result: the full image is decoded through the content resolver. If
					// decoding fails, hasImg keeps its previous value.
					headBit = MediaStore.Images.Media.getBitmap(cr, uri);
					addPicture.setImageBitmap(headBit);
					hasImg = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			try {
				// A fixed file name, so each new pick replaces the previous picture on disk.
				file = new File(MyConfig.cachePath, "tempheadimg.png");// 缓存文件
				if (!file.exists())
					file.createNewFile();
				FileOutputStream fos = new FileOutputStream(file);
				try {
					// PNG is lossless, and Android ignores the quality value 50 for this format.
					headBit.compress(Bitmap.CompressFormat.PNG, 50, fos);
				} finally {
					fos.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// No picture was stored, so none is sent.
				file.delete();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		/**
		 * Static list shared by all instances of this listener. It gains one URI per first display
		 * and is never cleared.
		 */
		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

}
