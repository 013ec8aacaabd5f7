/*
 * Shows a paged list of forum threads and serves as the base for the comments screen, which
 * overrides getFilter, getPath, getAdapter and the click handlers. loadPage fetches a page on a
 * worker thread through getList and posts the parsed list to handler. On the main thread, handler
 * replaces the list for page 1 or appends for later pages, then records nextPage. onScroll starts
 * the next page only while loadFinish is true. Broadcasts from list rows (report, like, full
 * image, new comment) reach mReceiver, which is registered in onCreate and unregistered in
 * onDestroy.
 */
package com.dorrilia.lggwatch.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dorrilia.lggwatch.R;
import com.dorrilia.lggwatch.adapter.ListForumsAdapter;
import com.dorrilia.lggwatch.model.ListForumsModel;
import com.dorrilia.lggwatch.model.MyConfig;
import com.dorrilia.lggwatch.utils.ACache;
import com.dorrilia.lggwatch.utils.MyUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 论坛的帖子列表, 分页加载. ForumsContentActivity(一个帖子的评论)也用这里的列表和大图显示.
 */
public class ForumsActivity extends SherlockFragmentActivity implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

	/**
	 * Message codes for handler: page 1 results use LOAD_FINISH, later pages MORE_FINISH, and a
	 * successful report REPORT_OK; they only need to differ from each other and from 0.
	 */
	public static final int LOAD_FINISH = 2457;
	public static final int MORE_FINISH = 291;
	public static final int REPORT_OK = 564;
	/**
	 * Base address put in front of every forum request here, in the subclass and in
	 * PersonalActivity.
	 */
	public static final String FORUM = "http://api.forum-backend.example";
	/**
	 * Protected so the subclass can read row data in its click handlers; handler swaps in a new
	 * list on each page-1 load, so a reference taken earlier goes stale.
	 */
	protected List<ListForumsModel> list = new ArrayList<ListForumsModel>();
	private BaseAdapter adapter;
	private ListView listView;
	private ImageView imgFull;
	private View footer;
	private String ucode;
	private ACache mCache;
	/** 下一页的页码, 0表示没有了 */
	private int nextPage;
	/**
	 * False while a page load runs; onScroll checks it so scrolling cannot start a second page
	 * load, and handler sets it back after results arrive, even when the page is empty.
	 */
	private boolean loadFinish = true;

	/**
	 * Created on the main thread, so handleMessage runs there and may touch views; the worker
	 * threads in send and loadPage only post messages to it.
	 */
	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == REPORT_OK) {
				Toast.makeText(getApplicationContext(), "Reported", Toast.LENGTH_SHORT).show();
			} else if (msg.what == LOAD_FINISH || msg.what == MORE_FINISH) {
				// Only loadPage posts these two codes, and always with a list from getList as obj.
				List<ListForumsModel> newList = (List<ListForumsModel>) msg.obj;
				if (msg.what == LOAD_FINISH) {
					list = newList;
					// getAdapter is overridable, so a page-1 load builds the adapter type the
					// subclass wants.
					adapter = getAdapter(list);
					listView.setAdapter(adapter);
				} else {
					// Later pages append to the current list, and the footer that onScroll added
					// before the load is taken off again.
					list.addAll(newList);
					adapter.notifyDataSetChanged();
					listView.removeFooterView(footer);
				}
				// All models in a page carry the same next_page, so the last one's value is used;
				// e.g. page 2 returning next_page 3 makes the next scroll to the bottom load page
				// 3. An empty page, including one from a failed fetch, gives 0, which stops
				// paging.
				nextPage = newList.isEmpty() ? 0 : newList.get(newList.size() - 1).getNextPage();
				loadFinish = true;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forums);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_dest_bg));
		setTitle("Forums");
		// Appended to report and like requests; if the extra is missing, ucode is null and the
		// query carries the text null.
		ucode = getIntent().getStringExtra("ucode");
		mCache = ACache.get(this);
		// Inflated once and reused: onScroll adds it before each later page load and handler
		// removes it when that page arrives.
		footer = getLayoutInflater().inflate(R.layout.footer, null);
		listView = (ListView) findViewById(R.id.listView1);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);
		imgFull = (ImageView) findViewById(R.id.imgFull);
		imgFull.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				imgFull.setVisibility(View.GONE);
			}
		});
		// Uses the overridable filter, so the subclass hears its own actions; must stay paired
		// with unregisterReceiver in onDestroy.
		registerReceiver(mReceiver, getFilter());
		// First load; the list stays empty until LOAD_FINISH sets the adapter.
		loadPage(1);
	}

	/**
	 * Actions this screen reacts to; mReceiver sends any action it does not match by name to the
	 * full-image branch.
	 */
	protected IntentFilter getFilter() {
		IntentFilter filter = new IntentFilter("btnreport");
		filter.addAction("btnup");
		filter.addAction("displayfullimg");
		filter.addAction("newcomment");
		return filter;
	}

	protected String getPath(int page) {
		return FORUM + "/taolunqu/list_threads.php?section=" + MyConfig.section + "&page=" + page
				+ "&version=" + MyConfig.version;
	}

	protected BaseAdapter getAdapter(List<ListForumsModel> list) {
		return new ListForumsAdapter(this, list);
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// One query of thread_id, ucode and version serves both report and like, with the
			// thread id taken from the broadcast's sid extra.
			String query = "?thread_id=" + intent.getStringExtra("sid") + "&ucode=" + ucode + "&version=" + MyConfig.version;
			if ("btnreport".equals(action)) {
				send(FORUM + "/taolunqu/proc/report.php" + query, REPORT_OK);
			} else if ("btnup".equals(action)) {
				// 记下已赞, 列表重新加载后仍显示已赞
				mCache.put("digg" + intent.getStringExtra("sid"), "1");
				// Posted with code 0, which handler ignores, so a like shows no toast.
				send(FORUM + "/taolunqu/proc/up.php" + query, 0);
			} else if ("newcomment".equals(action) || "updatecomment".equals(action)) {
				// Both actions reload from page 1 and replace the list; updatecomment only arrives
				// in the subclass, whose filter lists it.
				loadPage(1);
			} else {
				// 大图: 屏幕宽, 高按原图的高宽比
				ViewGroup.LayoutParams lp = imgFull.getLayoutParams();
				// Example: a 1080-pixel screen and an image with width 600 and height 400 give
				// 1080*400/600 = 720; the multiply runs first, so rounding happens only at the
				// division. Non-numeric extras make parseInt throw, and a width of 0 throws
				// ArithmeticException.
				lp.width = getResources().getDisplayMetrics().widthPixels;
				lp.height = lp.width * Integer.parseInt(intent.getStringExtra("height"))
						/ Integer.parseInt(intent.getStringExtra("width"));
				imgFull.setLayoutParams(lp);
				ImageLoader.getInstance().displayImage(intent.getStringExtra("imgpath"), imgFull);
				imgFull.setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * Fire-and-forget GET on a new thread; the code is posted to handler only when httpGet returns
	 * non-null, so a failure shows nothing.
	 */
	private void send(final String path, final int what) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (MyUtils.httpGet(path) != null)
					handler.sendEmptyMessage(what);
			}
		}).start();
	}

	/**
	 * loadFinish is cleared on the calling thread before the worker starts, so a scroll event in
	 * between cannot start another load; page 1 maps to LOAD_FINISH (replace), any other page to
	 * MORE_FINISH (append).
	 */
	private void loadPage(final int page) {
		loadFinish = false;
		new Thread(new Runnable() {
			@Override
			public void run() {
				handler.sendMessage(handler.obtainMessage(page == 1 ? LOAD_FINISH : MORE_FINISH, getList(getPath(page))));
			}
		}).start();
	}

	/** 一页帖子或评论; 相对的/uploads/地址补成完整地址 */
	private List<ListForumsModel> getList(String path) {
		// getList never throws: any failure, such as no response, bad JSON or a missing required
		// key, is caught and the items parsed before it are kept.
		List<ListForumsModel> result = new ArrayList<ListForumsModel>();
		try {
			JSONObject object = new JSONObject(MyUtils.httpGet(path));
			// Read once per page and stamped on every model; that is how handler later learns the
			// next page.
			int next = object.getInt("next_page");
			JSONArray array = object.getJSONArray("list");
			for (int i = 0; i < array.length(); ++i) {
				JSONObject item = array.getJSONObject(i);
				ListForumsModel model = new ListForumsModel();
				model.setNextPage(next);
				model.setId(item.getString("id"));
				model.setTvUserName(item.getString("nickname"));
				model.setImgUserHead(fullPath(item.getString("avatar")));
				model.setTvReleaseTime(item.getString("time"));
				model.setTvContent(item.getString("detail"));
				model.setImgRelease(fullPath(item.getString("pic")));
				model.setImgReleaseFull(fullPath(item.getString("pic_full")));
				model.setFullWidth(item.getString("width"));
				model.setFullHeight(item.getString("height"));
				// optString turns a missing cmt into an empty string; every other key uses get and
				// is required, so one missing key ends the page there.
				model.setTvCmt(item.optString("cmt"));
				model.setTvUp(item.getString("up"));
				result.add(model);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Only paths starting with /uploads/ get the image host put in front; any other value passes
	 * unchanged.
	 */
	private static String fullPath(String path) {
		return path.startsWith("/uploads/") ? "http://images.example" + path : path;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The footer is a footer, not a header, and is added non-selectable, so position indexes
		// list directly.
		Intent intent = new Intent(this, ForumsContentActivity.class);
		intent.putExtra("id", list.get(position).getId());
		startActivity(intent);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// 滚到底并且还有下一页时加载
		if (loadFinish && nextPage > 0 && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
			listView.addFooterView(footer, null, false);
			loadPage(nextPage);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.forums, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_post:
			// The subclass overrides this item to post a comment in the current thread instead.
			startActivity(new Intent(this, CommentForDiscussNewActivity.class));
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Analytics session tracking, paired with onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}
}
