/*
 * Lets a signed-in user write a reply to an existing discussion thread and send it to the forum
 * server. onCreate binds the views, wires the profile row, then reads the thread id and an
 * optional @-name from the launching Intent, and the nickname, avatar path and ucode from shared
 * preferences. Two kinds of worker thread talk to the server: one fetches the user's profile and
 * the other sends the reply as a GET request. Both report back only through the main-thread
 * handler, which is the only code here that updates views. A successful send broadcasts
 * "updatecomment" and closes the screen.
 */
package com.dorrilia.lggwatch.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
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
import com.dorrilia.lggwatch.model.PdtContentModel;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

/**
 * 评论,非发帖
 */
public class CommentForDiscussActivity extends SherlockFragmentActivity implements View.OnClickListener {

	private ActionBar actionBar;
	private EditText editText1;
	private ImageView userHead;
	private TextView userName;
	private RelativeLayout userInfos;
	/**
	 * Thread id taken from the Intent extra "id", sent URI-encoded as thread_id when the reply
	 * goes out.
	 */
	private String id;
	private String parent;
	// 头像加载
	private DisplayImageOptions options;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * One listener is shared by every avatar load, so the fade-in runs only once per image URI.
	 */
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

    private SharedPreferences sp;
    /**
     * Read once in initData. When nothing is stored it stays "-1", and that string is put into
     * every request URL as it is.
     */
    private String ucode;
    /**
     * Failure code for the handler; the success code is the literal 291. Both only have meaning
     * inside this activity's handler.
     */
    public static final int SEND_FAILED = 292;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment_layout);
		// ADJUST_RESIZE shrinks the layout while the keyboard is open, so the edit field stays
		// visible above it.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// findViews must run first because setListener and initData both use the view fields it
		// fills; in another order they would be null.
		findViews();
		setListener();
		initData();
	}
	
	private void setListener() {
		userInfos.setOnClickListener(this);
	}

	private void findViews() {
		userHead = (ImageView) findViewById(R.id.userHead);
		editText1 = (EditText) findViewById(R.id.editText1);
		userName = (TextView) findViewById(R.id.userName);
		userInfos = (RelativeLayout) findViewById(R.id.userInfos);

		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_dest_bg));
		setTitle("Your Comment");
		
	}
	

	private void initData() {
		String atname = getIntent().getStringExtra("username");
		id = getIntent().getStringExtra("id");
		parent = getIntent().getStringExtra("parent");
		// Avatars are cached on disk and drawn with corners rounded to a radius of 8 pixels.
		options = new DisplayImageOptions.Builder().cacheOnDisc()
				.displayer(new RoundedBitmapDisplayer(8)).build();
		sp = getSharedPreferences("7fa3218dd", MODE_PRIVATE);
		ucode = sp.getString("c4cadcf22", "-1");
		String username = sp.getString("nickname", "-1");
		String headpath = sp.getString("headpath", "-1");
		// "-1" is the default returned for a missing key, so only a real stored value replaces the
		// layout's placeholder text.
		if(username!=null && !"-1".equals(username)){
			userName.setText(username);
		}
		// A locally saved avatar is shown at once, if its file still exists, until the server
		// fetch replaces it.
		if(headpath!=null && !"-1".equals(headpath)){
			File file = new File(headpath);
			if(file.exists()){
				userHead.setImageURI(Uri.fromFile(file));
			}
		}
		// For example, username "bob" prefills the field with "@bob: ".
		if(atname!=null && !"".equals(atname)){
			editText1.setText("@"+atname+": ");
		}
		
		String path = "http://api.forum-backend.example/love_start/tattoo/a_user.php?ucode="+ucode+"&version=1.0";
		updateUserInfomation(path);
	}
	
	/**
	 * Created while the activity is constructed on the main thread, so it runs on the main looper;
	 * worker threads post here to change views.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			// 291 means the reply was accepted with HTTP 200.
			if(what == 291){
				Toast.makeText(getApplicationContext(), "success", Toast.LENGTH_SHORT).show();
				sendBroadcast(new Intent("updatecomment"));
				CommentForDiscussActivity.this.finish();
			}else if(what == SEND_FAILED){
				Toast.makeText(getApplicationContext(), "failed", Toast.LENGTH_SHORT).show();
			}else if(what == PersonalActivity.USER_LOADED){
				PdtContentModel content = (PdtContentModel) msg.obj;
				userName.setText(content.getNickName());
				// The server returns the avatar as a path that is appended to the host, e.g.
				// "/img/a.png" becomes the host plus "/img/a.png".
				String headp = "http://api.forum-backend.example" + content.getUserHead();
				imageLoader.displayImage(headp, userHead, options, animateFirstListener);
			}
		}
		
	};
	/**
	 * Fetches the profile on a new thread and, on success, hands a PdtContentModel to the handler
	 * as USER_LOADED; any failure is only logged and leaves the header unchanged.
	 */
	private void updateUserInfomation(final String path) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					URL url = new URL(path);
					conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(60000);
					conn.setRequestMethod("GET");
					// The stream is opened before the status is checked. For a non-2xx response
					// HttpURLConnection throws an IOException here, which is caught below, so no
					// message is sent.
					InputStream inputStream = conn.getInputStream();
					//read
					BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
					String line = null;
					StringBuffer sb = new StringBuffer();
					if (conn.getResponseCode() == 200) {
						while ((line = reader.readLine()) != null) {
							sb.append(line);
						}
						PdtContentModel content = new PdtContentModel();
						// Expects an object with "the_user" holding "nickname" and "avatar". A
						// missing key throws a JSONException and ends the same way as a network
						// error.
						JSONObject jsonObject = new JSONObject(sb.toString());
						JSONObject user = (JSONObject) jsonObject.get("the_user");
						
						content.setNickName(user.getString("nickname"));
						content.setUserHead(user.getString("avatar"));
						handler.sendMessage(handler.obtainMessage(PersonalActivity.USER_LOADED, content));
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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.userInfos:
			// The "where" extra tells PersonalActivity it was opened from this screen.
			Intent intent = new Intent(CommentForDiscussActivity.this, PersonalActivity.class);
			intent.putExtra("where", "discuss");
			startActivity(intent);
			// Passing 0, 0 turns off the transition animation.
			overridePendingTransition(0, 0);
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(0, 0);
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Every onResume is paired with onPause below, so the analytics session matches the time
		// this screen is visible.
		sp.getString("nickname", "-1");
		
		String path = "http://api.forum-backend.example/love_start/tattoo/a_user.php?ucode="+ucode+"&version=1.0";
		// onResume follows onCreate, so on first start the profile request is issued twice. Later
		// it runs again each time the user comes back, for example from PersonalActivity.
		updateUserInfomation(path);
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			overridePendingTransition(0, 0);
            return true;
		case R.id.btnSend:
			// Needs at least 6 characters. A prefilled "@bob: " is exactly 6, so it already passes
			// with nothing typed after it.
			if(editText1.getText().length()>5){
				// 回复帖子
				String path = "http://api.forum-backend.example/taolunqu/proc/post_a_comment.php?thread_id="+Uri.encode(id)+"&detail="+
				Uri.encode(editText1.getText().toString())+"&section=167&ucode="+ucode+"&version=1.0";
				// Uri.encode has already encoded detail and thread_id. Only unencoded parts such
				// as ucode can still hold spaces here.
				path = path.replaceAll(" ", "%20");
				final String p = path;
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							URL url = new URL(p);
							HttpURLConnection conn = (HttpURLConnection) url.openConnection();
							conn.setConnectTimeout(60000);
							conn.setRequestMethod("GET");
							// Only the status code is checked and the body is never read: 200
							// sends 291, any other status or exception sends SEND_FAILED.
							if (conn.getResponseCode() == 200) {
								handler.sendEmptyMessage(291);
							} else {
								handler.sendEmptyMessage(SEND_FAILED);
							}
						} catch (Exception e) {
							e.printStackTrace();
							handler.sendEmptyMessage(SEND_FAILED);
						}
					}
				}).start();
			}else{
				Toast.makeText(getApplicationContext(), "Too few words~", Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		// true marks the send item as handled so the menu does not pass it on.
		return true;
	}
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.main_send_submit, menu);
        return super.onCreateOptionsMenu(menu);
    }
	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		/**
		 * Static, so the list is shared by all instances of this listener and outlives the
		 * activity. It gains one entry per new URI and is never cleared here.
		 */
		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			// A failed load brings a null bitmap, which skips the fade and does not record the
			// URI.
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
