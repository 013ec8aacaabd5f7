/*
 * Shows search results for the address passed in the path extra. onCreate shows a loading dialog,
 * then fetches and parses the results on a worker thread with MyUtils.getData and posts
 * LOAD_FINISH. handler then sets the adapter and dismisses the dialog on the main thread.
 */
package com.dorrilia.lggwatch.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.dorrilia.lggwatch.R;
import com.dorrilia.lggwatch.adapter.GameInfosAdapter;
import com.dorrilia.lggwatch.dialog.MyCustomDialog2;
import com.dorrilia.lggwatch.model.GameInfosModel;
import com.dorrilia.lggwatch.utils.MyUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * 搜索结果列表
 */
public class SearchResultActivity extends SherlockFragmentActivity implements AdapterView.OnItemClickListener {

	private ListView listView;
	/**
	 * Assigned on the worker thread before LOAD_FINISH is posted, so handler and later taps see
	 * the fetched list.
	 */
	private List<GameInfosModel> list;
	private MyCustomDialog2 mDialog;
	public static final int LOAD_FINISH = 2457;
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == LOAD_FINISH) {
				// The tag search passed to the adapter matches the type extra that onItemClick
				// sends to the guide screen.
				listView.setAdapter(new GameInfosAdapter(SearchResultActivity.this, list, "search"));
				// The dialog closes only on LOAD_FINISH; the worker posts it whatever getData
				// returned.
				mDialog.dismiss();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_planet);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_dest_bg));
		setTitle("Search");
		listView = (ListView) findViewById(R.id.listView1);
		listView.setDividerHeight(2);
		listView.setOnItemClickListener(this);
		final String path = getIntent().getStringExtra("path");
		mDialog = MyCustomDialog2.createDialog(this);
		mDialog.show();
		new Thread(new Runnable() {
			public void run() {
				// The address arrives complete from SearchActivity, keyword and page included.
				list = MyUtils.getData(-1, -1, path);
				handler.sendEmptyMessage(LOAD_FINISH);
			}
		}).start();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, GameInfosContentActivity.class);
		intent.putExtra("id", list.get(position).getId());
		intent.putExtra("type", "search");
		intent.putExtra("imgpath", list.get(position).getPicFace());
		startActivity(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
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
