package com.dorrilia.lggwatch;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.dorrilia.lggwatch.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The app's start here: Robolectric hosts MainActivity, the user pushes the cover open, and the first
 * screen's rows, served by the stand-in server, are printed. Run it with the README's start command.
 */
public class AppStart extends AppTest {

	@Test
	public void start() throws Exception {
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View door = main.findViewById(R.id.pullDoor);
		long t = SystemClock.uptimeMillis();
		door.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 700, 0));
		door.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 100, 0));
		door.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 100, 0));
		final ListView list = (ListView) main.findViewById(R.id.listView1);
		waitFor(() -> list.getChildCount() > 0 && main.getSupportActionBar().isShowing());
		System.out.println("== " + main.getSupportActionBar().getTitle() + " ==");
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			System.out.println(text(row, R.id.tvTitle) + " | " + text(row, R.id.userName) + " | "
					+ text(row, R.id.releaseTime) + " | views " + text(row, R.id.tvView) + ", digg "
					+ text(row, R.id.tvDigg) + ", review " + text(row, R.id.tvReview));
		}
	}
}
