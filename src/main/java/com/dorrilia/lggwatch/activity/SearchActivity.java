/*
 * Takes a search keyword and opens SearchResultActivity with the complete search address in the
 * path extra; the result screen does the fetching.
 */
package com.dorrilia.lggwatch.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.dorrilia.lggwatch.R;
import com.umeng.analytics.MobclickAgent;

/**
 * API 11以下的搜索界面
 */
public class SearchActivity extends SherlockFragmentActivity implements View.OnClickListener {

	private EditText etSearch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_dest_bg));
		etSearch = (EditText) findViewById(R.id.editText1);
		findViewById(R.id.btnSearch).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String query = etSearch.getText().toString();
		// Only an empty field is rejected; a single space passes and is searched.
		if ("".equals(query)) {
			Toast.makeText(getApplicationContext(), "Too few words~", Toast.LENGTH_SHORT).show();
		} else {
			String searchPath = "http://app.guideserver.example/gonglue_xilie/search_guides.php?game=lggwatch&keyword="
					+ Uri.encode(query) + "&page=1&version=1.0";
			Intent intent = new Intent(this, SearchResultActivity.class);
			intent.putExtra("path", searchPath);
			startActivity(intent);
		}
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
