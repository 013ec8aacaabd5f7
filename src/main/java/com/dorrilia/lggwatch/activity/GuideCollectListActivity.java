/*
 * Lists saved guides read from files in the collection folder under the cache path. Each file
 * holds one guide as fields joined by the -dolchn- separator; onCreate reads and splits them on
 * the main thread into GameInfosModel rows. Tapping a row opens the guide screen with the id, the
 * type collect and the cover image path.
 */
package com.dorrilia.lggwatch.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.dorrilia.lggwatch.R;
import com.dorrilia.lggwatch.adapter.GameInfosAdapter;
import com.dorrilia.lggwatch.model.GameInfosModel;
import com.dorrilia.lggwatch.model.MyConfig;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 收藏的攻略列表
 */
public class GuideCollectListActivity extends SherlockFragmentActivity implements AdapterView.OnItemClickListener {

	private ListView listView;
	private List<GameInfosModel> list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_planet);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_dest_bg));
		setTitle("Save");
		listView = (ListView) findViewById(R.id.listView1);
		listView.setDividerHeight(2);
		listView.setOnItemClickListener(this);
		list = new ArrayList<GameInfosModel>();
		// listFiles returns null when the folder does not exist, e.g. before anything was saved;
		// the loop condition checks for that, so the list just stays empty.
		File[] files = new File(MyConfig.cachePath + File.separator + "collection").listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			try {
				StringBuffer sb = new StringBuffer();
				String line;
				BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(files[i]), "UTF-8"));
				// readLine drops line breaks, so a multi-line file is joined into one string
				// before splitting.
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				reader.close();
				// Limit -1 keeps trailing empty fields, so a file ending in an empty nickname
				// still yields 9 parts; a file with fewer parts throws on indexing, the catch logs
				// it and only that file is skipped.
				String[] s = sb.toString().split("-dolchn-", -1);
				GameInfosModel info = new GameInfosModel();
				info.setTvTitle(s[0]);
				info.setTvDigg(s[1]);
				info.setTvReview(s[2]);
				info.setTvDownloadNum(s[3]);
				info.setTvTime(s[4]);
				info.setPicFace(s[5]);
				info.setId(s[6]);
				info.setAvatar(s[7]);
				info.setNickName(s[8]);
				list.add(info);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Rows appear in listFiles order, which the platform does not sort.
		listView.setAdapter(new GameInfosAdapter(this, list, "collect"));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, GameInfosContentActivity.class);
		intent.putExtra("id", list.get(position).getId());
		intent.putExtra("type", "collect");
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
