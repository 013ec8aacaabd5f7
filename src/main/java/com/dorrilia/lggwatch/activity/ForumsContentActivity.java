/*
 * Reuses the forum list screen for one thread's comments by overriding its hooks: the page
 * address, the adapter, the broadcast actions, and what a row tap or the post button does. The
 * thread id is read before super.onCreate, because the base onCreate calls loadPage(1), which
 * builds its address through getPath and so needs id.
 */
package com.dorrilia.lggwatch.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.actionbarsherlock.view.MenuItem;
import com.dorrilia.lggwatch.R;
import com.dorrilia.lggwatch.adapter.CommentForumsAdapter;
import com.dorrilia.lggwatch.model.ListForumsModel;
import com.dorrilia.lggwatch.model.MyConfig;

import java.util.List;

/**
 * 一个帖子(extra "id")的评论列表; 列表, 翻页和大图同ForumsActivity
 */
public class ForumsContentActivity extends ForumsActivity {

	private String id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		id = getIntent().getStringExtra("id");
		super.onCreate(savedInstanceState);
		setTitle("Comments");
	}

	@Override
	protected IntentFilter getFilter() {
		// No report or like actions here; commentimgdisplay matches no named branch in the base
		// receiver, so it opens the full image.
		IntentFilter filter = new IntentFilter("commentimgdisplay");
		filter.addAction("updatecomment");
		return filter;
	}

	@Override
	protected String getPath(int page) {
		return FORUM + "/taolunqu/list_comments.php?thread_id=" + id + "&page=" + page + "&version=" + MyConfig.version;
	}

	@Override
	protected BaseAdapter getAdapter(List<ListForumsModel> list) {
		return new CommentForumsAdapter(this, list);
	}

	/** 回复这条评论 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
		Intent intent = new Intent(this, CommentForDiscussActivity.class);
		intent.putExtra("id", id);
		intent.putExtra("username", list.get(position).getTvUserName());
		// The tapped comment's id goes as parent and its author's name as username, together with
		// the thread id.
		intent.putExtra("parent", list.get(position).getId());
		startActivity(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every other item, including home, falls through to the base handling.
		if (item.getItemId() != R.id.action_post)
			return super.onOptionsItemSelected(item);
		Intent intent = new Intent(this, CommentForDiscussActivity.class);
		intent.putExtra("id", id);
		startActivity(intent);
		return true;
	}
}
