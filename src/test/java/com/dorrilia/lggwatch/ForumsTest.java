/*
 * Robolectric tests of the forum screens: the thread list and its paging, row actions, new threads
 * with and without a picture, a thread's comments, posting a comment, and the user profile. Each
 * test drives the screens as a user would. It then reads the same data back from the forum server
 * with json or thread to check that the requests arrived. loaded waits for a list to fill, item
 * and row read items or build row views, and send types text and taps the send menu item.
 */
package com.dorrilia.lggwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.dorrilia.lggwatch.activity.*;
import com.dorrilia.lggwatch.model.ListForumsModel;

import java.io.File;
import java.net.ServerSocket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ForumsTest extends AppTest {
	static ListView loaded(Activity a) throws Exception {
		ListView lv = (ListView) a.findViewById(R.id.listView1);
		// Lists fill from worker threads, so this pumps the main looper until the adapter has at
		// least one row.
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
		return lv;
	}

	static ListForumsModel item(ListView lv, int k) {
		return (ListForumsModel) lv.getAdapter().getItem(k);
	}

	static View row(ListView lv, int k) {
		// A null convertView makes the adapter build a fresh row from the current item, whatever
		// the ListView has laid out.
		return lv.getAdapter().getView(k, null, lv);
	}

	static JSONObject json(String path) throws Exception {
		return new JSONObject(get("http://api.forum-backend.example/" + path));
	}

	static JSONObject thread(String id) throws Exception {
		return json("taolunqu/thread.php?id=" + id).getJSONObject("thread");
	}

	ForumsActivity forums() {
		return start(ForumsActivity.class, new Intent().putExtra("ucode", "-1"));
	}

	static void send(Activity a, String text) {
		((EditText) a.findViewById(R.id.editText1)).setText(text);
		// Sending is a menu item, so the text is set first and the item is clicked after.
		shadowOf(a).clickMenuItem(R.id.btnSend);
	}

	static Intent picture() {
		// Stands for a camera or album result: the bitmap travels in the data extra, and its 64x48
		// size is checked after upload.
		return new Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
	}

	/** The drawer opens the thread list; rows show the server's threads; the end loads page 2. */
	@Test
	public void drawerOpensThreadListPageByPage() throws Exception {
		MainActivity main = start(MainActivity.class, new Intent());
		ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
		// Position 5 of the drawer must start the forum list, as the recorded intent confirms.
		drawer.performItemClick(null, 5, 5);
		Intent i = next(main, ForumsActivity.class);
		ListView lv = loaded(start(ForumsActivity.class, i));
		// The server path the list is compared against is section 167, version 1.0, with the page
		// number appended below.
		String path = "taolunqu/list_threads.php?section=167&version=1.0&page=";
		JSONObject t = json(path + 1).getJSONArray("list").getJSONObject(0);
		// Page 1 holds ten threads.
		assertEquals(10, lv.getAdapter().getCount());
		View row = row(lv, 0);
		assertEquals(t.getString("detail"), text(row, R.id.tvContent));
		assertEquals(t.getString("nickname"), text(row, R.id.tvUserName));
		// Counts are shown wrapped in a label; for example, a cmt of 3 appears as CMT[3].
		assertEquals("CMT[" + t.getString("cmt") + "]", text(row, R.id.tvCmt));
		assertEquals("UP[" + t.getString("up") + "]", text(row, R.id.tvUp));
		assertTrue(text(row, R.id.tvReleaseTime).length() > 0);
		// Avatar paths from the server are relative, and the image host is put in front of them.
		assertEquals("http://images.example" + t.getString("avatar"), item(lv, 0).getImgUserHead());
		// Selecting the last row reaches the end of the list, which loads page 2; once the footer
		// is gone and the count exceeds 10, row 10 is page 2's first thread.
		lv.setSelection(9);
		waitFor(() -> lv.getFooterViewsCount() == 0 && lv.getAdapter().getCount() > 10);
		assertEquals(json(path + 2).getJSONArray("list").getJSONObject(0).getString("id"), item(lv, 10).getId());
	}

	/** Report and up reach the server, the up survives a reload, a picture shows full width. */
	@Test
	public void rowActionsReportUpvoteAndShowPicture() throws Exception {
		ForumsActivity a = forums();
		ListView lv = loaded(a);
		String id = item(lv, 0).getId();
		// Both counters are read from the server before the taps, so the results can be compared
		// after.
		int reports = thread(id).getInt("reports"), ups = thread(id).getInt("up");
		row(lv, 0).findViewById(R.id.btnReport).performClick();
		waitFor(() -> "Reported".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(reports + 1, thread(id).getInt("reports"));
		row(lv, 0).findViewById(R.id.btnUp).performClick();
		// The up request has no toast to wait for, so the server count is polled instead.
		waitFor(() -> thread(id).getInt("up") == ups + 1);
		Object before = lv.getAdapter();
		// newcomment makes the screen reload with a new adapter; the up must survive, with its
		// button disabled and the count raised.
		a.sendBroadcast(new Intent("newcomment"));
		waitFor(() -> lv.getAdapter() != before);
		assertFalse(row(lv, 0).findViewById(R.id.btnUp).isEnabled());
		assertEquals("UP[" + (ups + 1) + "]", text(row(lv, 0), R.id.tvUp));

		// Scans for the first thread that has a full-size picture.
		int k = 0;
		while (item(lv, k).getImgReleaseFull().isEmpty()) k++;
		ListForumsModel m = item(lv, k);
		row(lv, k).findViewById(R.id.imgRelease).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View full = a.findViewById(R.id.imgFull);
		int w = a.getResources().getDisplayMetrics().widthPixels;
		assertEquals(View.VISIBLE, full.getVisibility());
		assertEquals(w, full.getLayoutParams().width);
		// The full picture spans the screen width, with its height scaled by the picture's ratio:
		// a width of 480 and an 800x600 picture give 480*600/800 = 360.
		assertEquals(w * Integer.parseInt(m.getFullHeight()) / Integer.parseInt(m.getFullWidth()), full.getLayoutParams().height);
		// Tapping the full picture hides it again.
		full.performClick();
		assertEquals(View.GONE, full.getVisibility());
		shadowOf(a).clickMenuItem(R.id.action_post);
		next(a, CommentForDiscussNewActivity.class);
	}

	/** Short text is refused; a failed send says so and stays; threads posted plain and with a camera picture show in the list. */
	@Test
	public void newThreadPlainAndWithPicture() throws Exception {
		ListView lv = loaded(forums());
		CommentForDiscussNewActivity n = start(CommentForDiscussNewActivity.class, new Intent());
		// Five characters is too few; the timestamp keeps each posted thread's text unique.
		send(n, "short");
		assertEquals("Too few words~", ShadowToast.getTextOfLatestToast());
		String text = "Plain thread " + System.nanoTime();
		send(n, text);
		// The open forum list gets the new thread as its first row.
		waitFor(() -> text.equals(item(lv, 0).getTvContent()));
		assertEquals("success", ShadowToast.getTextOfLatestToast());

		CommentForDiscussNewActivity p = start(CommentForDiscussNewActivity.class, new Intent());
		p.findViewById(R.id.addPicture).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// The btn_take_photo button is labeled Album and btn_pick_photo is labeled Camera; the
		// test then taps the Camera one, which must request image capture.
		assertEquals("Album", text(popup.getContentView(), R.id.btn_take_photo));
		assertEquals("Camera", text(popup.getContentView(), R.id.btn_pick_photo));
		popup.getContentView().findViewById(R.id.btn_pick_photo).performClick();
		Intent camera = shadowOf(p).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// Feeds the camera result back as if a photo had been taken.
		shadowOf(p).receiveResult(camera, Activity.RESULT_OK, picture());
		// Seven spaces are expected to end in the failed toast rather than be posted.
		send(p, "       ");
		waitFor(() -> "failed".equals(ShadowToast.getTextOfLatestToast()));
		String port = System.getProperty("http.proxyPort");
		// Opening and closing a server socket gives a port with nothing listening on it, so
		// pointing the HTTP proxy there makes the app's requests fail to connect.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		ShadowToast.reset();
		try {
			send(p, "Picture thread offline");
			waitFor(() -> "failed".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			// The proxy port is restored even if the wait times out; otherwise every later request
			// would fail.
			System.setProperty("http.proxyPort", port);
		}
		// After the failures the screen stays open and no dialog is left showing, so the user can
		// send again.
		assertFalse(p.isFinishing() || ShadowDialog.getLatestDialog().isShowing());
		String text2 = "Picture thread " + System.nanoTime();
		send(p, text2);
		waitFor(() -> text2.equals(item(lv, 0).getTvContent()));
		ListForumsModel m = item(lv, 0);
		// A thread posted with a picture points at an uploaded image and records the picture's
		// 64x48 size.
		assertTrue(m.getImgRelease().startsWith("http://images.example/uploads/"));
		assertEquals("64x48", m.getFullWidth() + "x" + m.getFullHeight());
		assertEquals(View.VISIBLE, row(lv, 0).findViewById(R.id.imgRelease).getVisibility());
	}

	/** A row opens its comments; the action and a tapped comment open the comment screen. */
	@Test
	public void threadScreenListsCommentsAndOpensReplies() throws Exception {
		ForumsActivity a = forums();
		ListView lv = loaded(a);
		// Scans for the first thread with at least one comment, so the comment list will have
		// rows.
		int k = 0;
		while ("0".equals(item(lv, k).getTvCmt())) k++;
		String id = item(lv, k).getId();
		// Tapping a row must open the thread screen with that thread's id.
		lv.performItemClick(row(lv, k), k, k);
		Intent i = next(a, ForumsContentActivity.class);
		assertEquals(id, i.getStringExtra("id"));
		ForumsContentActivity c = start(ForumsContentActivity.class, i);
		ListView cl = loaded(c);
		JSONArray comments = json("taolunqu/list_comments.php?page=1&version=1.0&thread_id=" + id).getJSONArray("list");
		// The thread screen shows exactly the server's first page of comments.
		assertEquals(comments.length(), cl.getAdapter().getCount());
		JSONObject first = comments.getJSONObject(0);
		assertEquals(first.getString("detail"), text(row(cl, 0), R.id.tvContent));
		shadowOf(c).clickMenuItem(R.id.action_post);
		assertEquals(id, next(c, CommentForDiscussActivity.class).getStringExtra("id"));
		// Tapping a comment opens a reply that carries the thread id, the comment's author as
		// username and the comment's id as parent.
		cl.performItemClick(row(cl, 0), 0, 0);
		Intent reply = next(c, CommentForDiscussActivity.class);
		assertEquals(id, reply.getStringExtra("id"));
		assertEquals(first.getString("nickname"), reply.getStringExtra("username"));
		assertEquals(first.getString("id"), reply.getStringExtra("parent"));

		// commentimgdisplay shows a picture at full width, so 200x100 must give a height of half
		// the screen width.
		c.sendBroadcast(new Intent("commentimgdisplay").putExtra("imgpath", "http://images.example/pics/c.png")
				.putExtra("width", "200").putExtra("height", "100"));
		shadowOf(Looper.getMainLooper()).idle();
		View full = c.findViewById(R.id.imgFull);
		assertEquals(View.VISIBLE, full.getVisibility());
		assertEquals(c.getResources().getDisplayMetrics().widthPixels / 2, full.getLayoutParams().height);
	}

	/** Short comments are refused; a posted comment shows in the open thread. */
	@Test
	public void commentIsPostedAndShown() throws Exception {
		ListView lv = loaded(forums());
		// Scans for a thread with at most 8 comments; the check below expects the open thread's
		// list to reach exactly cmt + 1 rows.
		int k = 0;
		while (Integer.parseInt(item(lv, k).getTvCmt()) > 8) k++;
		String id = item(lv, k).getId();
		int cmt = thread(id).getInt("cmt");
		// The thread screen is opened first, and the new comment must appear in it without
		// reopening it.
		ForumsContentActivity c = start(ForumsContentActivity.class, new Intent().putExtra("id", id));
		CommentForDiscussActivity d = start(CommentForDiscussActivity.class, new Intent().putExtra("id", id));
		// hi :) has five characters and is refused.
		send(d, "hi :)");
		assertEquals("Too few words~", ShadowToast.getTextOfLatestToast());
		String text = "My comment " + System.nanoTime();
		send(d, text);
		ListView cl = (ListView) c.findViewById(R.id.listView1);
		waitFor(() -> cl.getAdapter() != null && cl.getAdapter().getCount() == cmt + 1);
		// The new comment is the last row, at index cmt.
		assertEquals(text, item(cl, cmt).getTvContent());
		assertEquals("success", ShadowToast.getTextOfLatestToast());
		assertEquals(cmt + 1, thread(id).getInt("cmt"));
	}

	/** The user box opens the profile; nickname and album picture are stored and sent for this ucode. */
	@Test
	public void profileSavesNicknameAndHead() throws Exception {
		// A fresh ucode for each run keeps server profiles from earlier runs out of the checks.
		String ucode = "t" + System.nanoTime();
		SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("7fa3218dd", Context.MODE_PRIVATE);
		// The server check at the end shows whether the profile screens used the ucode stored
		// here.
		sp.edit().putString("c4cadcf22", ucode).commit();
		CommentForDiscussNewActivity n = start(CommentForDiscussNewActivity.class, new Intent());
		n.findViewById(R.id.userInfos).performClick();
		Intent i = next(n, PersonalActivity.class);
		assertEquals("discuss", i.getStringExtra("where"));
		PersonalActivity p = start(PersonalActivity.class, i);
		EditText name = (EditText) p.findViewById(R.id.etNickname);
		// For this new ucode, the nickname field fills with Guest.
		waitFor(() -> "Guest".equals(name.getText().toString()));
		p.findViewById(R.id.imgHead).performClick();
		Intent pick = shadowOf(p).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(p).receiveResult(pick, Activity.RESULT_OK, picture());
		name.setText("Nick " + ucode);
		shadowOf(p).clickMenuItem(R.id.btnSend);
		// Sending saves the profile and finishes the screen.
		waitFor(p::isFinishing);
		assertEquals("Nick " + ucode, sp.getString("nickname", null));
		// The chosen picture is kept as a local file, and its path is stored under headpath.
		assertTrue(new File(sp.getString("headpath", "")).exists());
		JSONObject user = json("love_start/tattoo/a_user.php?version=1.0&ucode=" + ucode).getJSONObject("the_user");
		assertEquals("Nick " + ucode, user.getString("nickname"));
		// The uploaded avatar's path is named after the ucode.
		assertTrue(user.getString("avatar").startsWith("/uploads/u" + ucode));
		CommentForDiscussActivity d = start(CommentForDiscussActivity.class, new Intent().putExtra("id", "1"));
		// A comment screen opened afterwards must show the new nickname and a head picture.
		assertEquals("Nick " + ucode, text(d.findViewById(R.id.userInfos), R.id.userName));
		assertTrue(((android.widget.ImageView) d.findViewById(R.id.userHead)).getDrawable() != null);
	}
}
