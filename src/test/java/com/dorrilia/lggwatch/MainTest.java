package com.dorrilia.lggwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrilia.lggwatch.activity.GameInfosContentActivity;
import com.dorrilia.lggwatch.activity.MainActivity;
import com.dorrilia.lggwatch.dialog.MyCustomDialog2;
import com.dorrilia.lggwatch.fragment.PlanetFragment;
import com.dorrilia.lggwatch.model.GameInfosModel;
import com.dorrilia.lggwatch.model.MyConfig;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainTest extends AppTest {

	private MainActivity main;

	private ListView startAndOpen() throws Exception {
		main = start(MainActivity.class, null);
		View door = main.findViewById(R.id.pullDoor);
		long t = SystemClock.uptimeMillis();
		door.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 700, 0));
		door.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 650, 0));
		shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(main.getSupportActionBar().isShowing());
		door.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 700, 0));
		door.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 100, 0));
		waitFor(() -> main.getSupportActionBar().isShowing());
		final ListView list = (ListView) main.findViewById(R.id.listView1);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		return list;
	}

	private ListView pick(int position) throws Exception {
		final ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
		shadowOf(main).clickMenuItem(android.R.id.home);
		final DrawerLayout layout = (DrawerLayout) main.findViewById(R.id.drawer_layout);
		waitFor(() -> {
			layout.computeScroll();
			return layout.isDrawerOpen(drawer);
		});
		drawer.performItemClick(drawer.getChildAt(position), position, position);
		shadowOf(main.getMainLooper()).idle();
		final ListView list = (ListView) main.findViewById(R.id.listView1);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		return list;
	}

	@Test
	public void drawerShowsTheCategoriesAndACategoryShowsItsFirstPage() throws Exception {
		startAndOpen();
		ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
		assertEquals(7, drawer.getAdapter().getCount());
		assertEquals("Request a guide", text(drawer.getAdapter().getView(4, null, drawer), android.R.id.text1));
		final ListView list = pick(1);
		assertEquals("News", main.getSupportActionBar().getTitle());
		final Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading instanceof MyCustomDialog2);
		waitFor(() -> !loading.isShowing());
		GameInfosModel first = (GameInfosModel) list.getAdapter().getItem(0);
		assertEquals("46", first.getId());
		final View row = list.getChildAt(0);
		assertTrue(text(row, R.id.tvTitle).startsWith("Guide 46"));
		assertEquals(new SimpleDateFormat("MM-dd-yyyy").format(Long.parseLong(first.getTvTime()) * 1000), text(row, R.id.releaseTime));
		for (int id : new int[] { R.id.tvView, R.id.tvDigg, R.id.tvReview, R.id.userName }) {
			assertFalse(text(row, id).isEmpty());
		}
		waitFor(() -> ((ImageView) row.findViewById(R.id.imgContent)).getDrawable() != null
				&& ((ImageView) row.findViewById(R.id.userHead)).getDrawable() != null);
	}

	/** Waits until the list has paged to its end, then checks that all 23 rows of its category came, each once. */
	private void pagedToItsEnd(final ListView list) throws Exception {
		final PlanetFragment fragment = (PlanetFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		waitFor(() -> fragment.requestPage == 4 && list.getFooterViewsCount() == 0);
		Set<String> ids = new HashSet<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			ids.add(((GameInfosModel) list.getAdapter().getItem(i)).getId());
		}
		assertEquals(23, list.getAdapter().getCount());
		assertEquals(23, ids.size());
	}

	@Test
	public void scrollingLoadsEveryPageOnceAndAnotherCategoryPagesFromItsStart() throws Exception {
		pagedToItsEnd(startAndOpen());
		ListView list = pick(2);
		assertEquals("Video", main.getSupportActionBar().getTitle());
		pagedToItsEnd(list);
	}

	@Test
	public void pullToRefreshReloadsThePageOneAndPagesAgain() throws Exception {
		final ListView list = startAndOpen();
		pagedToItsEnd(list);
		final Object before = list.getAdapter();
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 20; y <= 600; y += 20) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 600, 0));
		waitFor(() -> list.getAdapter() != before);
		assertEquals("23", ((GameInfosModel) list.getAdapter().getItem(0)).getId());
		pagedToItsEnd(list);
	}

	@Test
	public void withoutANetworkADialogSaysSoInsteadOfLoading() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		main = start(MainActivity.class, null);
		assertEquals("No network", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertNull(((ListView) main.findViewById(R.id.listView1)).getAdapter());
	}

	@Test
	public void aShownCategoryComesBackWhenTheSystemRecreatesTheScreen() throws Exception {
		startAndOpen();
		main = (MainActivity) started.get(0).recreate().get();
		final ListView list = (ListView) main.findViewById(R.id.listView1);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		assertEquals("23", ((GameInfosModel) list.getAdapter().getItem(0)).getId());
	}

	@Test
	public void tappingARowOpensTheArticleAndTheLoadingFooterNothing() throws Exception {
		final ListView list = startAndOpen();
		final boolean[] tapped = { false };
		list.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
			if (!tapped[0] && list.getFooterViewsCount() > 0) {
				tapped[0] = true;
				list.performItemClick(null, list.getCount() - 1, 0);
			}
		});
		((PlanetFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame)).onRefreshStarted(list);
		waitFor(() -> tapped[0]);
		assertNull(shadowOf(main).getNextStartedActivity());
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent intent = next(main, GameInfosContentActivity.class);
		assertEquals("22", intent.getStringExtra("id"));
		assertEquals("guide", intent.getStringExtra("type"));
		assertEquals("http://images.example/pics/guide22.png", intent.getStringExtra("imgpath"));
	}

	private Dialog promptOf(MainActivity activity) throws Exception {
		long end = System.currentTimeMillis() + 14000;
		while (System.currentTimeMillis() < end) {
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				if (((ContextWrapper) dialog.getContext()).getBaseContext() == activity && dialog.isShowing()) {
					return dialog;
				}
			}
			shadowOf(activity.getMainLooper()).idle();
			Thread.sleep(50);
		}
		return null;
	}

	@Test
	public void aNewerVersionIsOfferedAfterStart() throws Exception {
		System.setProperty("standin.latestVersion", "1.1");
		try {
			main = start(MainActivity.class, null);
			Dialog prompt = promptOf(main);
			assertEquals("Update", ((TextView) prompt.findViewById(R.id.tvTitle)).getText());
			prompt.findViewById(R.id.btnEnter).performClick();
			assertEquals("http://app.guideserver.example/download/lggwatch-1.1.apk",
					shadowOf(main).getNextStartedActivity().getDataString());
		} finally {
			System.clearProperty("standin.latestVersion");
		}
	}

	@Test
	public void anAppThatIsNotInstalledIsPromotedAndAnInstalledOneIsNot() throws Exception {
		main = start(MainActivity.class, null);
		Dialog prompt = promptOf(main);
		assertEquals("Watch Faces", ((TextView) prompt.findViewById(R.id.tvTitle)).getText());
		assertEquals(View.VISIBLE, prompt.findViewById(R.id.imgIcon).getVisibility());
		prompt.findViewById(R.id.btnEnter).performClick();
		assertEquals("http://app.guideserver.example/apps/watchfaces", shadowOf(main).getNextStartedActivity().getDataString());

		PackageInfo app = new PackageInfo();
		app.packageName = "com.example.watchfaces";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
		assertNull(promptOf(start(MainActivity.class, null)));
	}

	@Test
	public void optionsMenuSendsFeedbackShowsTheVersionAndCleansTheCache() throws Exception {
		startAndOpen();
		shadowOf(main).clickMenuItem(0);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("mailto:feedback@app-support.example", mail.getDataString());

		shadowOf(main).clickMenuItem(1);
		assertEquals("Version:1.0", ShadowToast.getTextOfLatestToast());

		File cached = new File(MyConfig.cachePath, "cached-picture");
		assertTrue(cached.createNewFile());
		shadowOf(main).clickMenuItem(2);
		waitFor(() -> "Done".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(cached.exists());
	}
}
