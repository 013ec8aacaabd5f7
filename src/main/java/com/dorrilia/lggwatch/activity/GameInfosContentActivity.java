/*
 * Shows one guide item fetched by the id in the launching intent, with actions to upvote it, save
 * it to a local file, share it by email and open comments, plus banner and timed interstitial ads.
 * onCreate looks up the views, wires the full-screen video chrome client, then initData shows a
 * progress dialog and starts a background fetch whose result reaches the UI thread as a
 * CONTENT_LOAD_FINISH message on the handler. That message fills the header and injects the item's
 * HTML into an asset template. While the dialog is showing, the digg, save and share actions do
 * nothing beyond their network check, so they only act on loaded content. onResume starts a
 * 5-second message loop that can load an interstitial at most once every 45 seconds, and the loop
 * stops once windowFocus is false.
 */
package com.dorrilia.lggwatch.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.ads.InterstitialAd;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.dorrilia.lggwatch.R;
import com.dorrilia.lggwatch.dialog.MyCustomDialog2;
import com.dorrilia.lggwatch.model.GameInfosModel;
import com.dorrilia.lggwatch.model.MyConfig;
import com.dorrilia.lggwatch.utils.MyUtils;
import com.dorrilia.lggwatch.view.VideoEnabledWebChromeClient;
import com.dorrilia.lggwatch.view.VideoEnabledWebView;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class GameInfosContentActivity extends SherlockFragmentActivity
		implements AdListener {
	private VideoEnabledWebChromeClient webChromeClient;
	private DisplayImageOptions options;
	private TextView tvTitle;
	private LinearLayout adViewLayout;
	private TextView userName;
	private ImageView userHead;
	/**
	 * Set by the fullscreen callback; while true the ad loop skips loading an interstitial so a
	 * playing video is not covered.
	 */
	private boolean isFullScreen = false;
	private InterstitialAd interstitial;
	
	
	private String id;
	/**
	 * Replaced by the background fetch in initData; the handler and the menu actions read only
	 * element 0.
	 */
	private List<GameInfosModel> list;
	private TextView tvTime;
	private VideoEnabledWebView webView;
	private ActionBar actionBar;

	private String type;
	private boolean networkState;
	private MyCustomDialog2 mDialog;
	private File fileCollectPath;
	private String imgPath ;
	
	// ad
	private AdView adView;
	private DisplayMetrics mDisplayMetrics ;
	private AdSize banner;
	private SharedPreferences sp;
	private SharedPreferences.Editor editor;
	// ad

	private ImageLoader imageLoader = ImageLoader.getInstance();
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	/**
	 * Stays 0 until an upvote request gets HTTP 200; after that, further digg taps only show a
	 * toast and send nothing.
	 */
	private int diggTag = 0;
	public static boolean interceptTag = true;
	/**
	 * True between onResume and onPause; the ADMOB_TIME loop reschedules itself only while this is
	 * true.
	 */
	private boolean windowFocus = false;
	private String webHtmlContent;
	/**
	 * Message codes for the handler below; they only need to differ from one another.
	 */
	public static final int CONTENT_LOAD_FINISH = 2184;
	public static final int DELETE_FINISH = 2457;
	public static final int DIGG_ALREADY = 1911;
	public static final int ADMOB_TIME = 1638;
	/**
	 * Runs on the main thread, so background threads post these codes here instead of touching
	 * views directly.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Both the null check and the dialog dismissal are needed: the fetch may yield no
			// rows, and the dialog must close either way.
			if (msg.what == CONTENT_LOAD_FINISH) {
				if (list != null && list.size() > 0) {
					GameInfosModel info = list.get(0);
					tvTitle.setText(info.getTvTitle());
					SimpleDateFormat format = new SimpleDateFormat(
							"MM-dd-yyyy");
					// getTvTime holds seconds, so it is multiplied by 1000 for the
					// millisecond-based formatter; 1400000000 becomes 1400000000000 ms before
					// formatting as MM-dd-yyyy.
					String lastTime = format.format(Long.parseLong(info
							.getTvTime()) * 1000);
					tvTime.setText(lastTime);
					userName.setText(info.getNickName());
					imageLoader.displayImage(info.getAvatar(), userHead, options,
							animateFirstListener);
					WebSettings settings = webView.getSettings();
					webView.setHorizontalScrollBarEnabled(false);
					webView.setVerticalScrollBarEnabled(false);
					webView.setBackgroundColor(0x00000000);
					// Video pages keep the normal layout so embedded players are not squeezed into
					// a single column.
					if (!"video".equals(type)) {
						settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
					}
					settings.setPluginsEnabled(true);
					settings.setPluginState(WebSettings.PluginState.ON);
					settings.setAllowFileAccess(true);
					settings.setLoadWithOverviewMode(true);
					// Lines are joined without newlines; if the asset cannot be read the buffer
					// stays empty and the page loads with no content.
					StringBuffer sb = new StringBuffer();
					try {
						InputStream open = getAssets().open("default.html");
						BufferedReader reader = new BufferedReader(new InputStreamReader(open));
						String line;
						while((line = reader.readLine())!= null){
							sb.append(line);
						}
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					DisplayMetrics metric = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(metric);
					int width = metric.widthPixels;     // 屏幕宽度（像素）
					// Embedded frames sized 240x135 are rescaled to the screen: on a 720 px wide
					// screen the width becomes 720-230 = 490 and the height 490/1.7, about 288.24,
					// written as a double.
					String content = info.getTvContent().replace("height=\"135\" width=\"240\"", "height=\""+(width-230)/1.7+"\" width=\""+(width-230)+"\"");
					// The template marks where the item's HTML goes with the token %imafull.
					webHtmlContent = sb.toString().replace("%imafull", content);
					webView.loadDataWithBaseURL("", webHtmlContent, "text/html", "utf-8", null);
				}
				mDialog.dismiss();
			}else if(msg.what == DELETE_FINISH){
				Toast.makeText(getApplicationContext(), "Finish", Toast.LENGTH_SHORT).show();
				mDialog.dismiss();
			}else if(msg.what == DIGG_ALREADY){
				Toast.makeText(getApplicationContext(), "Digg", Toast.LENGTH_SHORT).show();
				diggTag++;
			}else if(msg.what == ADMOB_TIME){
				// When focus is gone no new message is posted, which ends this loop until the next
				// onResume starts it again.
				if(windowFocus){
					// The default of -1 makes the first check pass, since any current time is more
					// than 45000 ms past it.
					long adTime = sp.getLong("adtime", -1);
					if(System.currentTimeMillis() - adTime > 45*1000){
						if(!isFullScreen){
							interstitial = new InterstitialAd(GameInfosContentActivity.this, "YOUR_ADMOB_PUBLISHER_ID");
							AdRequest adRequest = new AdRequest();
							interstitial.loadAd(adRequest);
							interstitial.setAdListener(GameInfosContentActivity.this);
							// The time is stored when the load starts, not when the ad shows, so a
							// failed load still waits out the 45 seconds.
							editor.putLong("adtime", System.currentTimeMillis());
							editor.commit();
						}
						handler.sendEmptyMessageDelayed(ADMOB_TIME, 5000);
					}else{
						handler.sendEmptyMessageDelayed(ADMOB_TIME, 5000);
					}
					
				}
			}
		};
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_infos_content_above);
		findViews();
		setListener();
		initData();
	}

	private void setListener() {
	}

	private void findViews() {
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		adViewLayout = (LinearLayout) findViewById(R.id.adView);
		actionBar = getSupportActionBar();
		tvTime = (TextView) findViewById(R.id.releaseTime);
		userName = (TextView) findViewById(R.id.userName);
		userHead = (ImageView) findViewById(R.id.userHead);
		initWebview();
	}

	private void initWebview() {
		webView = (VideoEnabledWebView) findViewById(R.id.webView);
		View nonVideoLayout = findViewById(R.id.nonVideoLayout);
		ViewGroup videoLayout = (ViewGroup) findViewById(R.id.videoLayout);
		View loadingView = getLayoutInflater().inflate(R.layout.view_loading_video, null);
		// Progress updates are ignored on purpose; the progress dialog is driven by the data
		// fetch, not by page loading.
		webChromeClient = new VideoEnabledWebChromeClient(nonVideoLayout, videoLayout, loadingView, webView) {
			@Override
			public void onProgressChanged(WebView view, int progress) {
			}
		};
		webChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
			@Override
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@SuppressLint("NewApi")
			public void toggledFullscreen(boolean fullscreen) {
				// Entering fullscreen hides the action bar, sets a black background, keeps the
				// screen on and dims system bars on API 14+; leaving undoes each step.
				if (fullscreen) {
					isFullScreen = true;
					actionBar.hide();
					videoLayout.setBackgroundResource(R.color.black);
					WindowManager.LayoutParams attrs = getWindow().getAttributes();
					attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
					attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
					getWindow().setAttributes(attrs);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
					}
				} else {
					isFullScreen = false;
					actionBar.show();
					videoLayout.setBackgroundResource(R.color.white);
					WindowManager.LayoutParams attrs = getWindow().getAttributes();
					attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
					attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
					getWindow().setAttributes(attrs);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
					}
				}
			}
		});
		webView.setWebChromeClient(webChromeClient);
    }
	
	@Override
	public void onBackPressed() {
		// Back is first offered to the chrome client, then to the web history, and only then
		// closes the activity.
		if (!webChromeClient.onBackPressed()) {
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				super.onBackPressed();
			}
		}
	}

	private void initData() {
		// Saved items live as one file per id in this folder; onCreateOptionsMenu and the save
		// action both rely on it.
		fileCollectPath = new File(MyConfig.cachePath+File.separator+"collection");
		if(!fileCollectPath.exists()){
			fileCollectPath.mkdirs();
		}
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_dest_bg));
		// The editor created from these preferences is reused by the ad loop to store the last ad
		// time.
		sp = getSharedPreferences("7fa3218dd", MODE_PRIVATE);
		editor = sp.edit();
		imgPath = getIntent().getStringExtra("imgpath");
		id = getIntent().getStringExtra("id");
		type = getIntent().getStringExtra("type");
		options = new DisplayImageOptions.Builder().cacheOnDisc()
				.displayer(new RoundedBitmapDisplayer(8))
				.showImageOnFail(R.drawable.picfail).build();
		mDialog = MyCustomDialog2.createDialog(this);
		// Maps the type extra to a screen title; an unknown or missing type keeps the default
		// title.
		if("news".equals(type)){
			setTitle("News");
		}else if("guide".equals(type)){
			setTitle("Guide");
		}else if("tips".equals(type)){
			setTitle("Info");
		}else if("video".equals(type)){
			setTitle("Video");
		}else if("collect".equals(type)){
			setTitle("Collection");
		}else if("search".equals(type)){
			setTitle("Search");
		}else if("multiplayer".equals(type)){
			setTitle("Multiplayer");
		}else if("weapons".equals(type)){
			setTitle("Weapons");
		}else if("feature".equals(type)){
			setTitle("Features");
		}
		
		banner = AdSize.BANNER;	
		mDisplayMetrics = new DisplayMetrics( );
		getWindowManager( ).getDefaultDisplay( ).getMetrics(mDisplayMetrics);
		int W = mDisplayMetrics.widthPixels;
		int H = mDisplayMetrics.heightPixels;
		// The larger IAB banner is used only when both sides are large enough: a 720x1280 screen
		// still gets the standard banner because its width is below 800.
		if(W >= 800 && H >= 1200){
			banner = AdSize.IAB_BANNER;
		}
		adView = new AdView(this,banner, "YOUR_ADMOB_PUBLISHER_ID");
		adViewLayout.addView(adView);
		adView.loadAd(new AdRequest());
		list = new ArrayList<GameInfosModel>();
		// The dialog stays up until the handler processes CONTENT_LOAD_FINISH, and the menu
		// actions treat it as still loading.
		mDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				String url = "http://app.guides.example/gonglue_xilie/browse_a_guide.php?id="+id+"&version=1.0";
				list = MyUtils.getData(-1, -1, url);
				handler.sendEmptyMessage(CONTENT_LOAD_FINISH);
			}
		}).start();
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		windowFocus = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The first ad check runs 5 seconds after resume, then the handler keeps
					// posting every 5 seconds.
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(ADMOB_TIME);
			}
		}).start();
		// Invoked by reflection so the call works on platform levels where WebView does not expose
		// onResume publicly.
		callHiddenWebViewMethod("onResume");
	}
		
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		windowFocus = false;
		callHiddenWebViewMethod("onPause");
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onDestroy() {
		// The ad view is released before the activity is torn down.
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
		webView.onPause();
		callHiddenWebViewMethod("onPause");
	}
	
	@Override
	public void onDismissScreen(Ad ad) {
	}

	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
	}

	@Override
	public void onLeaveApplication(Ad ad) {
	}

	@Override
	public void onPresentScreen(Ad ad) {
	}

	@Override
	public void onReceiveAd(Ad ad) {
		// Only the interstitial is shown here; the banner's own receive events are ignored.
		if(ad == interstitial){
			interstitial.show();
		}
	}

	/**
	 * Fades an image in the first time its URI is displayed; the static list is shared by every
	 * instance in the process, so an image already shown elsewhere appears without animation.
	 */
	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.main1, menu);
		// A file named exactly like the id marks the item as saved, so the save button starts
		// disabled with the collected icon.
		File[] listFiles = fileCollectPath.listFiles();
		// Without the collection folder nothing is saved yet.
		for(int i = 0; listFiles != null && i < listFiles.length; i++){
			if(listFiles[i].getName().equals(id)){
				menu.findItem(R.id.action_save).setEnabled(false);
				menu.findItem(R.id.action_save).setIcon(R.drawable.btncollected);
				break;
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.action_digg:
			networkState = MyUtils.isNetworkAvailable(this);
			if(!networkState){
				MyUtils.toShowDialog(this, networkState);
			}else{
				if(!mDialog.isShowing()){
					if(diggTag == 0){
						// The upvote request counts as done only on HTTP 200; any other code or an
						// exception leaves diggTag at 0 so the user can try again.
						final String path = "http://app.guides.example/gonglue_xilie/proc/ding.php?id="+id+"&version=1.0";
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									URL url = new URL(path);
									HttpURLConnection conn = (HttpURLConnection) url.openConnection();
									conn.setConnectTimeout(5000);
									conn.setRequestMethod("GET");
									int code = conn.getResponseCode();
									if(code == 200){
										handler.sendEmptyMessage(DIGG_ALREADY);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}).start();
					}else{
						Toast.makeText(getApplicationContext(), "Digg", Toast.LENGTH_SHORT).show();
					}
				}
			}
			break;
		case R.id.action_save:
			networkState = MyUtils.isNetworkAvailable(this);
			if(!networkState){
				MyUtils.toShowDialog(this, networkState);
			}else{
				if(!mDialog.isShowing()){
					try {
						// The id comes from the intent, so the file path is checked to stay inside
						// the collection folder before anything is written.
						File file = new File(fileCollectPath, id);
						if(!isWithin(fileCollectPath, file)){
							throw new IOException("Invalid id: " + id);
						}
						// Without content nothing is stored and the item stays as it was.
						GameInfosModel info = list.get(0);
						if(!file.exists()){
							file.createNewFile();
						}
						FileOutputStream fos = new FileOutputStream(file);
						try {
							// Writes nine fields in a fixed order joined by -dolchn-, in UTF-8;
							// any reader must split in the same order.
							fos.write((info.getTvTitle() + "-dolchn-" + info.getTvDigg()
									+ "-dolchn-" + info.getTvReview() + "-dolchn-" + info.getTvDownloadNum()
									+ "-dolchn-" +info.getTvTime() + "-dolchn-" + imgPath + "-dolchn-" + id
									+ "-dolchn-" + info.getAvatar() + "-dolchn-" + info.getNickName()).getBytes("UTF-8"));
						} finally {
							fos.close();
						}
						// The button is disabled only after the write succeeds; any exception
						// skips this and leaves it enabled.
						item.setEnabled(false);
						item.setIcon(R.drawable.btncollected);
						Toast.makeText(getApplicationContext(), "Saved", Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			break;
		case R.id.action_share:
			networkState = MyUtils.isNetworkAvailable(this);
			if(!networkState){
				MyUtils.toShowDialog(this, networkState);
			}else{
				// A guide whose content did not load has nothing to share.
				if(!mDialog.isShowing() && list.size() > 0){
					String tvContent = list.get(0).getTvContent();
					// SENDTO with a mailto URI limits the chooser to email apps; the subject line
					// names a fixed title.
					Intent data = new Intent(Intent.ACTION_SENDTO);
					data.setType("text/html");
					data.setData(Uri.parse("mailto:"));
					data.putExtra(Intent.EXTRA_SUBJECT, "Guide for "+"Farm Heroes Saga");
					// The HTML is turned into styled text, and each image source is fetched from
					// its URL while building it; any failure returns null for that image.
					data.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(tvContent, new Html.ImageGetter() {							
						@Override
						public Drawable getDrawable(String sourse) {
							Drawable dr = null;
							try {
								URL url = new URL(sourse);
								InputStream is = (InputStream) url.getContent();
								dr = Drawable.createFromStream(is, "src");
								is.close();
								dr.setBounds(0, 0, dr.getIntrinsicWidth(),
										dr.getIntrinsicHeight());
							} catch (Exception e) {
								e.printStackTrace();
								dr = null;
							}
							return dr;
						}
					}, null));
					startActivity(data);
				}
			}
			break;
		case R.id.action_comment:
			Intent comment = new Intent(this, GuideCommentActivity.class);
			comment.putExtra("id", id);
			startActivity(comment);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	/**
	 * Compares canonical paths, so dot-dot segments and links are resolved first; the separator is
	 * appended so that for base /a/collection a path like /a/collection2/x is rejected while
	 * /a/collection/x passes.
	 */
	private static boolean isWithin(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return filePath.equals(basePath) || filePath.startsWith(prefix);
		} catch (IOException e) {
			// A path that cannot be resolved counts as outside.
			return false;
		}
	}
	
	/**
	 * Looks up a public no-argument WebView method by name and calls it; a missing method or
	 * failed call is only logged, and nothing happens before the web view exists.
	 */
	private void callHiddenWebViewMethod(String name) {
        if(webView != null){
            try {
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
                Log.i("No such method: " + name, e.toString());
            } catch (IllegalAccessException e) {
                Log.i("Illegal Access: " + name, e.toString());
            } catch (InvocationTargetException e) {
                Log.d("Invocation Target Exception: " + name, e.toString());
            }

        }
    }   
	
}
