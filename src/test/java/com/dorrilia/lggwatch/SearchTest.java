package com.dorrilia.lggwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;

import com.dorrilia.lggwatch.activity.*;
import com.dorrilia.lggwatch.model.GameInfosModel;
import com.dorrilia.lggwatch.model.MyConfig;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class SearchTest extends AppTest {
	static final String SEARCH = "http://app.guideserver.example/gonglue_xilie/search_guides.php?game=lggwatch&keyword=";

	ActivityController<MainActivity> controller;
	MainActivity main;

	@Before
	public void startMain() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		started.add(controller);
		main = controller.get();
	}

	SearchView searchView() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		Field f = MainActivity.class.getDeclaredField("searchView");
		f.setAccessible(true);
		return (SearchView) f.get(main);
	}

	Intent drawer(int position, Class<?> c) {
		ListView lv = (ListView) main.findViewById(R.id.left_drawer);
		lv.performItemClick(null, position, position);
		return next(main, c);
	}

	/** A query typed in the action bar lists the server's matches; a row opens its guide as "search". */
	@Test
	public void searchFromActionBar() throws Exception {
		searchView().setQuery("battery", true);
		Intent i = next(main, SearchResultActivity.class);
		assertEquals(SEARCH + "battery&page=1&version=1.0", i.getStringExtra("path"));
		JSONArray expected = new JSONObject(get(i.getStringExtra("path"))).getJSONArray("list");
		assertTrue(expected.length() > 1);
		SearchResultActivity result = start(SearchResultActivity.class, i);
		ListView lv = (ListView) result.findViewById(R.id.listView1);
		waitFor(() -> lv.getAdapter() != null);
		assertEquals(expected.length(), lv.getAdapter().getCount());
		for (int k = 0; k < expected.length(); k++) {
			assertEquals(expected.getJSONObject(k).getString("title"), ((GameInfosModel) lv.getAdapter().getItem(k)).getTvTitle());
		}
		lv.performItemClick(null, 1, 1);
		Intent open = next(result, GameInfosContentActivity.class);
		assertEquals("search", open.getStringExtra("type"));
		assertEquals(expected.getJSONObject(1).getString("id"), open.getStringExtra("id"));
		assertEquals(expected.getJSONObject(1).getString("thumb"), open.getStringExtra("imgpath"));
	}

	/** The query is kept as a recent suggestion, and a picked suggestion opens its results. */
	@Test
	public void recentSearches() throws Exception {
		searchView().setQuery("heart rate", true);
		next(main, SearchResultActivity.class);
		Uri uri = Uri.parse("content://" + MyConfig.mProvider + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
		waitFor(() -> {
			Cursor c = main.getContentResolver().query(uri, null, " ?", new String[] { "heart" }, null);
			boolean found = c.moveToFirst() && "heart rate".equals(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY)));
			c.close();
			return found;
		});
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "heart rate"));
		assertEquals(SEARCH + "heart%20rate&page=1&version=1.0", next(main, SearchResultActivity.class).getStringExtra("path"));
	}

	/** The pre-API-11 search box: empty is refused, a keyword opens the results. */
	@Test
	public void searchBox() {
		SearchActivity s = start(SearchActivity.class, null);
		s.findViewById(R.id.btnSearch).performClick();
		assertEquals("Too few words~", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(s).getNextStartedActivity());
		((EditText) s.findViewById(R.id.editText1)).setText("watch face");
		s.findViewById(R.id.btnSearch).performClick();
		assertEquals(SEARCH + "watch%20face&page=1&version=1.0", next(s, SearchResultActivity.class).getStringExtra("path"));
	}

	/** A guide saved from its page is listed under Save and opens as "collect". */
	@Test
	public void savedGuides() throws Exception {
		JSONObject g = new JSONObject(get(SEARCH + "strap&page=1&version=1.0")).getJSONArray("list").getJSONObject(0);
		Intent i = new Intent(main, GameInfosContentActivity.class).putExtra("id", g.getString("id"))
				.putExtra("type", "guide").putExtra("imgpath", g.getString("thumb"));
		GameInfosContentActivity page = start(GameInfosContentActivity.class, i);
		waitFor(() -> g.getString("title").equals(((android.widget.TextView) page.findViewById(R.id.tvTitle)).getText().toString()));
		shadowOf(page).clickMenuItem(R.id.action_save);
		GuideCollectListActivity list = start(GuideCollectListActivity.class, drawer(6, GuideCollectListActivity.class));
		ListView lv = (ListView) list.findViewById(R.id.listView1);
		int row = -1;
		for (int k = 0; k < lv.getAdapter().getCount(); k++) {
			GameInfosModel m = (GameInfosModel) lv.getAdapter().getItem(k);
			if (g.getString("id").equals(m.getId())) {
				row = k;
				assertEquals(g.getString("title"), m.getTvTitle());
				assertEquals(g.getString("nickname"), m.getNickName());
			}
		}
		lv.performItemClick(null, row, row);
		Intent open = next(list, GameInfosContentActivity.class);
		assertEquals("collect", open.getStringExtra("type"));
		assertEquals(g.getString("id"), open.getStringExtra("id"));
		assertEquals(g.getString("thumb"), open.getStringExtra("imgpath"));
	}

	/** A short request is refused; a longer one reaches the server, is confirmed and closes the screen. */
	@Test
	public void requestGuide() throws Exception {
		RequestGuideActivity r = start(RequestGuideActivity.class, drawer(4, RequestGuideActivity.class));
		EditText et = (EditText) r.findViewById(R.id.editText1);
		et.setText("strap");
		shadowOf(r).clickMenuItem(R.id.btnSend);
		assertEquals("Too few words~", ShadowToast.getTextOfLatestToast());
		String text = "A guide on strap sizes & care " + System.nanoTime();
		et.setText(text);
		shadowOf(r).clickMenuItem(R.id.btnSend);
		waitFor(r::isFinishing);
		assertEquals("Thanks! Your request was sent", ShadowToast.getTextOfLatestToast());
		assertTrue(get("http://app.guideserver.example/gonglue_xilie/requests.php").contains(text));
	}
}
