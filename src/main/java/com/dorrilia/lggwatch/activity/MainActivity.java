/*
 * Runs the app's main screen: a navigation drawer whose entries either swap a content fragment
 * into the frame or launch another activity, plus an options menu offering search, feedback,
 * version and cache clearing. onCreate sets up the drawer, reads a stored user code from shared
 * preferences and starts a background thread that fetches a JSON status and posts it to the
 * handler. The handler shows an update or promotion dialog, but only while the activity is
 * resumed. Broadcasts from elsewhere dismiss the loading dialog and reveal the action bar. The
 * selected category key is published in a public static field.
 */
package com.dorrilia.lggwatch.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.content.SearchRecentSuggestionsProvider;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dorrilia.lggwatch.R;
import com.dorrilia.lggwatch.adapter.ListCategoryAdapter;
import com.dorrilia.lggwatch.dialog.MyCustomDialog2;
import com.dorrilia.lggwatch.dialog.UpdateDialog;
import com.dorrilia.lggwatch.fragment.PlanetFragment;
import com.dorrilia.lggwatch.model.GameInfosVersionModel;
import com.dorrilia.lggwatch.model.ListCategoryModel;
import com.dorrilia.lggwatch.model.MyConfig;
import com.dorrilia.lggwatch.utils.MyUtils;
import com.dorrilia.lggwatch.view.ActionBarDrawerToggleCompat;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshAttacher;

public class MainActivity extends SherlockFragmentActivity{
	
	/**
	 * Set by the handler when it checks whether the promoted package is installed; null means it
	 * is not installed.
	 */
	private PackageInfo packageInfo;
	
	/**actionbar*/
	private ActionBar actionBar;
	
	/**左边的栏目条*/
	private DrawerLayout mDrawerLayout;
	/**
	 * Drawer list; it is also the view passed to open, close and isDrawerOpen on the layout.
	 */
	private ListView listCategory;
	private List<ListCategoryModel> listCate;
	/**
	 * Title shown while the drawer is closed; setTitle keeps it current so closing the drawer
	 * restores it.
	 */
	private CharSequence mTitle;
	private CharSequence mDrawerTitle;
	private ActionBarDrawerToggleCompat mDrawerToggle;
	/**
	 * Indexed by drawer position; positions 4, 5 and 6 open other activities instead of showing a
	 * fragment.
	 */
	private String[] mPlanetTitles;
	/**
	 * Only indexed for positions 0 to 3 in selectItem, so its six entries cover every position
	 * that reaches it.
	 */
	private String[] mInterText;
	/**
	 * Category key of the fragment last shown, written in selectItem; being static, it is readable
	 * without an activity reference.
	 */
	public static String type="news";								//为了共享栏目名称
	/**
	 * Read once in onCreate, defaulting to "-1" when the key is absent, and forwarded to the
	 * forums screen.
	 */
	private String ucode;
	
	/**searchview查询所用*/
	private SearchView searchView;				//search框本身
	/**
	 * Must be set before onSearchRequested runs, since that method saves this field as a recent
	 * query.
	 */
	private String searchString;				//记录搜索的字符串
	
	/**
	 * Replaced each time a prompt is built; the click listeners dismiss whichever instance is
	 * current.
	 */
	private UpdateDialog updateDialog;					//刚打开的时候进行新版本的更新提示

	
	/**关于加载等待dialog*/
	private MyCustomDialog2 mDialog;
	
	/**关于缓存共享的获取*/
	private SharedPreferences sp;
	
	/**下拉刷新中所需依赖*/
	private PullToRefreshAttacher mPullToRefreshAttacher;
	
	/**标志位  首次进入时切换栏目不显示加载dialog*/
	private boolean loginFirst = true;
	
	/**界面是否处于前台  决定是否弹出更新提示*/
	private boolean windowFocus = false;
	

	/**
	 * Posted by the cache-clearing thread; UPDATE_TAG comes from the startup thread with a
	 * GameInfosVersionModel as obj.
	 */
	public static final int DELETE_FINISH = 291;
	public static final int UPDATE_TAG = 564;
	/**
	 * Created on the main thread, so handleMessage runs there and background threads can safely
	 * touch dialogs through it.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == DELETE_FINISH) {
				mDialog.dismiss();
				Toast.makeText(getApplicationContext(), "Done", Toast.LENGTH_SHORT).show();
			} else if (msg.what == UPDATE_TAG) {
				// A message arriving while paused is dropped, not retried.
				if (windowFocus) {
					final GameInfosVersionModel info = (GameInfosVersionModel) msg.obj;
					final String newVersionUrl = info.getUpdatePath();
					final String ntId = info.getNtId();
					// A non-empty update URL takes priority; the promotion branch runs only when
					// that URL is null or empty.
					if(newVersionUrl!=null&&!"".equals(newVersionUrl)){
						View.OnClickListener itemsOnClick = new View.OnClickListener(){
							public void onClick(View v) {
								updateDialog.dismiss();
								// Both buttons dismiss the dialog; only btnEnter opens the link in
								// a viewer.
								switch (v.getId()) {
								case R.id.btnEnter:
									Uri uri = Uri.parse(newVersionUrl);
									Intent intent = new Intent(Intent.ACTION_VIEW, uri);
									startActivity(intent);
									
									break;
								default:
									break;
								}
							}
						};
						updateDialog = new UpdateDialog(MainActivity.this,R.style.CustomDialog3,itemsOnClick);  
						updateDialog.show();
						updateDialog.setTvTitle("Update");
						updateDialog.setTvContent("Do you want to update now?");
					}else if(ntId!=null&&!"".equals(ntId)){
						try {
							// A package that is not installed throws NameNotFoundException, which
							// is mapped to null below.
							packageInfo = getPackageManager().getPackageInfo(ntId, 0);
						} catch (PackageManager.NameNotFoundException e) {
							packageInfo = null;
							e.printStackTrace();
						}
						final String ntPath = info.getNtPath();
						// Promotes only when the package is absent and there is a link to open.
						if(packageInfo==null&&ntPath!=null&&!"".equals(ntPath)){
							View.OnClickListener itemsOnClick = new View.OnClickListener(){
								public void onClick(View v) {
									updateDialog.dismiss();
									switch (v.getId()) {
									case R.id.btnEnter:
										Uri uri = Uri.parse(ntPath);
										Intent intent = new Intent(Intent.ACTION_VIEW, uri);
										startActivity(intent);
										break;
									default:
										break;
									}
								}
							};
							updateDialog = new UpdateDialog(MainActivity.this,R.style.CustomDialog3,itemsOnClick);  
							updateDialog.show();
							updateDialog.setTvTitle(info.getNtTitle());
							updateDialog.setTvContent(info.getNtMsg());
							updateDialog.setImgIcon(info.getPicPath());
						}
					}
				}
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		try {
			// Clears the framework's private permanent-menu-key flag so that devices with a
			// hardware menu key still show the overflow menu; any failure is ignored and leaves
			// the default.
			ViewConfiguration mconfig = ViewConfiguration.get(this); 
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");  
			if(menuKeyField != null){
			    menuKeyField.setAccessible(true);  
			    menuKeyField.setBoolean(mconfig, false);
			}
		
		} catch (Exception e) {}
		actionBar = this.getSupportActionBar();
		// Stays hidden until the pulldoorviewgone broadcast arrives.
		actionBar.hide();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_dest_bg));
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("bargone");
		filter.addAction("pulldoorviewgone");
		// Registered here and unregistered in onDestroy.
		registerReceiver(mReceiver, filter);
		
		// Created before selectItem(0), which may show it.
		mDialog = MyCustomDialog2.createDialog(this);
		
		//获取缓存信息
		sp = this.getSharedPreferences("7fa3218dd", MODE_PRIVATE);
		//获取登陆状态
		ucode = sp.getString("c4cadcf22", "-1");
		
		mPullToRefreshAttacher = new PullToRefreshAttacher(this);

		// Both titles start as the activity title; selectItem then overwrites mTitle through
		// setTitle.
		mTitle = mDrawerTitle = getTitle();
		mPlanetTitles = new String[]{"Guides","News","Video","Specs","Request a guide","Forums","Save"};
		mInterText = new String[]{"guide","news","video","specs","Forums",""};
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        listCategory = (ListView) findViewById(R.id.left_drawer);
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        
        listCate = MyUtils.getDataByCate();
        listCategory.setAdapter(new ListCategoryAdapter(this,listCate));
        listCategory.setOnItemClickListener(new DrawerItemClickListener());
        
        // Swaps the action bar title between mTitle and mDrawerTitle as the drawer settles.
        mDrawerToggle = new ActionBarDrawerToggleCompat(
                this,  mDrawerLayout,
                R.drawable.ic_drawer, 
                R.string.drawer_open,
                R.string.drawer_close
                ) {
			            /** Called when a drawer has settled in a completely closed state. */
			            public void onDrawerClosed(View view) {
			                actionBar.setTitle(mTitle);
			            }
			            /** Called when a drawer has settled in a completely open state. */
			            public void onDrawerOpened(View drawerView) {
			                actionBar.setTitle(mDrawerTitle);
			            }
        };

        // Set the drawer toggle as the DrawerListener
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        
        // Only on a fresh start; after recreation the fragment manager restores the fragment
        // already in content_frame.
        if (savedInstanceState == null) {
            selectItem(0);
        }
        //新版本下载信息推送   和软件交叉推广
		new Thread(new Runnable() {
			public void run() {
				try {
					// Delays the check by ten seconds after startup.
					Thread.sleep(10000);
					String path = "https://app.guideserver.example/gonglue_xilie/ping.php?id=com.dorrilia.lggwatch&version=1.0";
					URL url = new URL(path);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(60000);
					conn.setRequestMethod("GET");
					int responseCode = conn.getResponseCode();
					// Non-200 responses skip parsing; the connection is still disconnected below.
					if(responseCode==200){
						StringBuffer sb = new StringBuffer();
						String line;
						BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
						while((line=reader.readLine())!=null){
							sb.append(line);
						}
						reader.close();
						JSONObject object = new JSONObject(sb.toString());
						// Only status 1 posts a message; any other status shows nothing.
						if(object.getInt("status")==1){
							GameInfosVersionModel info = new GameInfosVersionModel();
							info.setUpdatePath(object.getString("update_url"));
							JSONArray array = object.getJSONArray("neitui_list");
							// Each entry overwrites the same model, so only the last entry's
							// fields reach the handler; an empty array sets no promotion fields.
							for(int i=0;i<array.length();++i){
								JSONObject item = array.getJSONObject(i);
								info.setNtTitle(item.getString("headline"));
								info.setNtMsg(item.getString("description"));
								info.setPicPath(item.getString("thumb_url"));
								info.setNtPath(item.getString("url"));
								info.setNtId(item.getString("url_scheme"));
							}
							//调用更新提示
							handler.sendMessage(handler.obtainMessage(UPDATE_TAG, info));
						}
					}
					conn.disconnect();
				} catch (Exception e) {
					// Network, parse or missing-key errors are printed, and no prompt appears.
					e.printStackTrace();
				}
			}
		}).start();
        
	}
	
	/* The click listner for ListView in the navigation drawer */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The list position maps directly to the indices used by selectItem.
            selectItem(position);
        }
    }
    
    @SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.main, menu);								//加载menu.xml布局文件
		MenuItem menuItem = menu.findItem(R.id.action_websearch);							//获取R.menu的websearch控件
		//此处用于判断并实现search功能
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
			SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
			searchView = (SearchView) menuItem.getActionView();
			searchView.setSearchableInfo(searchManager.getSearchableInfo(this.getComponentName()));
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				public boolean onQueryTextSubmit(String query) {
					// An empty query shows a toast instead; returning true marks the submission as
					// handled in either case.
					if(query!=null&&!"".equals(query)){
						searchString = query;
						onSearchRequested();
						// Percent-encodes the query, e.g. "boss fight" becomes "boss%20fight".
						String keyword = Uri.encode(query);
						String searchPath = "http://app.guideserver.example/gonglue_xilie/search_guides.php?game=lggwatch&keyword="+keyword+"&page=1&version=1.0";
						Intent searchIntent = new Intent(MainActivity.this,SearchResultActivity.class);
						searchIntent.putExtra("path", searchPath);
						startActivity(searchIntent);
					}else{
						Toast.makeText(getApplicationContext(), "Too few words~", Toast.LENGTH_SHORT).show();
					}
					return true;
				}
				public boolean onQueryTextChange(String newText) {
					// Returning false leaves typing to the SearchView's default handling.
					return false;
				}
			});
		}
		// Both callbacks return true so the action view is allowed to expand and collapse.
		menuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			public boolean onMenuItemActionExpand(MenuItem item) {
				return true;
			}
			public boolean onMenuItemActionCollapse(MenuItem item) {
				return true;
			}
		});
		
		//以下是自定义menu  1 自定义menu 2 设置不在actionbar上显示 然后在onOptionsItemSelected中进行监听
		MenuItem feedBack = menu.add(0, 0, 0, "FeedBack");
		MenuItem version = menu.add(0, 1, 0, "Version");
		MenuItem cleanCache = menu.add(0, 2, 0, "Clean Cache");
		feedBack.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		cleanCache.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		version.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	@SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		 switch (item.getItemId()) {
		 case 0:
			 Uri uri = Uri.parse("mailto:feedback@app-support.example");  
			 // Opens a chooser over the apps that handle a mailto ACTION_SENDTO intent.
			 startActivity(Intent.createChooser(new Intent(Intent.ACTION_SENDTO, uri), "请选择邮件类应用"));
			  break;
		 case 1:
			 Toast.makeText(getApplicationContext(), "Version:1.0", Toast.LENGTH_SHORT).show();
			  break;
		 case 2:
			 File file = new File(MyConfig.cachePath);
			 // listFiles returns null when the directory is missing or unreadable; null and empty
			 // both skip the dialog and the thread.
			 final File[] listFiles = file.listFiles();
			 if(listFiles!=null&&listFiles.length>0){
				mDialog.show();
				// Deletes on a background thread; DELETE_FINISH brings the dialog dismissal and
				// toast back to the main thread.
				new Thread(new Runnable() {
					public void run() {
						for(int i=0;i<listFiles.length;++i){
							listFiles[i].delete();
						}
						handler.sendEmptyMessage(DELETE_FINISH);
					}
				}).start();
			 }
			  break;
		 case 3:
			 Toast.makeText(getApplicationContext(), "We are YWH!", Toast.LENGTH_SHORT).show();
			  break;
		 case android.R.id.home:
			 // The home button toggles the drawer instead of navigating up.
			 handleNavigationDrawerToggle();
			 break;
		 case R.id.action_websearch:
			 // On newer versions the inline SearchView handles the item, so nothing is started
			 // here.
			 if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB){
				 Intent intent = new Intent(this,SearchActivity.class);
				 startActivity(intent);
			 }
            break;
		 default:
			 return super.onOptionsItemSelected(item);
		 }
		 return true;
	}
	/* Called when a navigation item is clicked */
	private void handleNavigationDrawerToggle() {
	    // Opens the drawer if it is closed and closes it if it is open.
	    if (mDrawerLayout.isDrawerOpen(listCategory)) {
	        mDrawerLayout.closeDrawer(listCategory);
	    } else {
	        mDrawerLayout.openDrawer(listCategory);
	    }
	}
	private void selectItem(int position) {
		// Positions 4, 6 and 5 launch activities without a transition and leave the fragment,
		// title and checked item unchanged.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		if(position==4){							//如果点击的是要求攻略项  则进行跳转	
			startActivity(new Intent(this,RequestGuideActivity.class));
			overridePendingTransition(0, 0);
		}else if(position==6){
			startActivity(new Intent(this,GuideCollectListActivity.class));
			overridePendingTransition(0, 0);
		}else if(position==5){
			Intent intent = new Intent(this,ForumsActivity.class);
			intent.putExtra("ucode", ucode);
			startActivity(intent);
			overridePendingTransition(0, 0);
		}else{
			// Skipped before the first pulldoorviewgone broadcast, which covers the initial
			// selectItem(0); the bargone broadcast dismisses it later.
			if(!loginFirst){
				mDialog.show();
			}
			// E.g. position 1 gives the key "news" and, below, the title "News".
			type = mInterText[position];							//控制发送key的种类
			// Create a new fragment and specify the planet to show based on position
			Fragment fragment = new PlanetFragment(MainActivity.this,type);
			Bundle args = new Bundle();
			args.putInt("planet_number", position);
			args.putString("type", type);
			fragment.setArguments(args);
			// Insert the fragment by replacing any existing fragment
			FragmentManager fragmentManager = getSupportFragmentManager();
			// Replaces whatever fragment occupies content_frame, so only one category fragment is
			// ever attached there.
			fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
			// Highlight the selected item, update the title, and close the drawer
			setTitle(mPlanetTitles[position]);
			listCategory.setItemChecked(position, true);
			mDrawerLayout.closeDrawer(listCategory);
		}
    }
	@Override
	public void setTitle(CharSequence title) {
	    // Stored so that the drawer-close callback can restore it.
	    mTitle = title;
	    actionBar.setTitle(mTitle);
	}
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
	    super.onPostCreate(savedInstanceState);
	    // Sync the toggle state after onRestoreInstanceState has occurred.
	    mDrawerToggle.syncState();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    mDrawerToggle.onConfigurationChanged(newConfig);
	}
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// Dismisses only when the dialog is showing, so repeated broadcasts are harmless.
			if("bargone".equals(intent.getAction())){
				if(mDialog.isShowing()){
					mDialog.dismiss();
				}
			}else if("pulldoorviewgone".equals(intent.getAction())){
				actionBar.show();
				// From now on, selecting a category shows the loading dialog.
				loginFirst = false;
			}
		}
	};
	
	/**关于标识的控制*/
	@Override
	protected void onResume() {
		super.onResume();
		// Gates the update prompt in the handler.
		windowFocus = true;
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		windowFocus = false;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mReceiver!=null){
			unregisterReceiver(mReceiver);
		}
	}
	
	/*------------------此处以下为新的search方式----------------------*/
	@Override
	public boolean onSearchRequested() {
		// Saves searchString under MyConfig.mProvider; returning true without calling super means
		// no system search dialog is opened.
		SearchRecentSuggestions suggestions = new SearchRecentSuggestions(MainActivity.this,MyConfig.mProvider,SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
		suggestions.saveRecentQuery(searchString, null);
		return true;
	}
	@Override
	protected void onNewIntent(Intent intent) {
		// Only search intents delivered to the running instance are handled; other intents are
		// ignored.
		handleIntent(intent);
	}
	private void handleIntent(Intent intent){
		if(Intent.ACTION_SEARCH.equals(intent.getAction())){
			// Builds the same results URL as an inline submission, with an encoded keyword.
			String q = intent.getStringExtra(SearchManager.QUERY);
			String keyword = Uri.encode(q);
			String searchPath = "http://app.guideserver.example/gonglue_xilie/search_guides.php?game=lggwatch&keyword="+keyword+"&page=1&version=1.0";
			Intent searchIntent = new Intent(MainActivity.this,SearchResultActivity.class);
			searchIntent.putExtra("path", searchPath);
			startActivity(searchIntent);
		}
	}
	
	/**
	 * Lets fragments share this activity's single pull-to-refresh attacher.
	 */
	public PullToRefreshAttacher getPullToRefreshAttacher() {
		return mPullToRefreshAttacher;
	}
	
	/**控制返回键  让程序彻底退出*/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity and ends the process; all other keys keep their default
		// handling.
		if(keyCode==KeyEvent.KEYCODE_BACK&&event.getAction()==KeyEvent.ACTION_DOWN){
			this.finish();
			System.exit(0);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
