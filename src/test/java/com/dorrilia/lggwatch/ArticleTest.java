/*
 * Robolectric tests of the guide article screen: loading and rendering a guide, digg, save, share,
 * full-screen video, ads and guide comments. Most tests open a screen through open, which waits
 * for the title that the background load fills in. They then check the screen, or the server's
 * JSON read back through server.
 */
package com.dorrilia.lggwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.actionbarsherlock.view.Menu;
import com.dorrilia.lggwatch.activity.GameInfosContentActivity;
import com.dorrilia.lggwatch.activity.GuideCommentActivity;
import com.dorrilia.lggwatch.model.MyConfig;
import com.dorrilia.lggwatch.view.VideoEnabledWebView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ArticleTest extends AppTest {

	private GameInfosContentActivity open(String id, String type) throws Exception {
		// type picks the action bar title and id picks the guide; imgpath is later stored as field
		// 5 of a saved article.
		Intent intent = new Intent().putExtra("id", id).putExtra("type", type).putExtra("imgpath",
				"http://images.example/pics/guide" + id + ".png");
		final GameInfosContentActivity article = start(GameInfosContentActivity.class, intent);
		// The title is filled only after the guide arrives from the network, so an empty title
		// means the guide is still loading.
		waitFor(() -> ((TextView) article.findViewById(R.id.tvTitle)).length() > 0);
		return article;
	}

	private static String server(String id) throws Exception {
		// Reads the guide's JSON directly from the server, without the app, to check counters the
		// app changed.
		return get("http://app.guides.example/gonglue_xilie/browse_a_guide.php?id=" + id + "&version=1.0");
	}

	@Test
	public void theArticleShowsItsGuideInTheTemplate() throws Exception {
		final GameInfosContentActivity article = open("47", "video");
		assertEquals("Video", article.getSupportActionBar().getTitle());
		assertTrue(((TextView) article.findViewById(R.id.tvTitle)).getText().toString().startsWith("Guide 47"));
		// The release time is shown as digits in the form dd-dd-dddd.
		assertTrue(((TextView) article.findViewById(R.id.releaseTime)).getText().toString().matches("\\d\\d-\\d\\d-\\d{4}"));
		assertEquals("Dana", ((TextView) article.findViewById(R.id.userName)).getText().toString());
		String html = shadowOf((VideoEnabledWebView) article.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
		assertTrue(html.startsWith("<!DOCTYPE html>"));
		assertTrue(html.contains("<video src=\"http://images.example/media/clip47.mp4\""));
		// The page template's placeholder and its fixed embed size must not be left in the
		// finished HTML.
		assertFalse(html.contains("%imafull") || html.contains("height=\"135\" width=\"240\""));
		// The author's avatar loads asynchronously, so the test ends only once the image view has
		// a drawable.
		waitFor(() -> ((ImageView) article.findViewById(R.id.userHead)).getDrawable() != null);
	}

	@Test
	public void diggIsCountedOnce() throws Exception {
		GameInfosContentActivity article = open("30", "news");
		// Guide 30 starts with digg 30 % 13 = 4 on the server, so one digg must make it 5.
		String before = server("30");
		shadowOf(article).clickMenuItem(R.id.action_digg);
		waitFor(() -> "Digg".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(server("30").contains("\"digg\":\"" + (30 % 13 + 1) + "\""));
		assertTrue(before.contains("\"digg\":\"" + 30 % 13 + "\""));
		ShadowToast.reset();
		// A second digg on the same screen still shows the toast but must not change the server's
		// count.
		shadowOf(article).clickMenuItem(R.id.action_digg);
		// The sleep gives any request from the second click time to reach the server before the
		// count is read again.
		Thread.sleep(300);
		assertEquals("Digg", ShadowToast.getTextOfLatestToast());
		assertTrue(server("30").contains("\"digg\":\"" + (30 % 13 + 1) + "\""));
	}

	@Test
	public void saveWritesTheArticleAndLeavesTheItemDisabled() throws Exception {
		GameInfosContentActivity article = open("75", "specs");
		shadowOf(article).clickMenuItem(R.id.action_save);
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		String saved = new String(Files.readAllBytes(new File(MyConfig.cachePath + "/collection/75").toPath()), "UTF-8");
		// A saved article is nine fields joined by -dolchn-: field 0 is the title, 5 the image
		// path and 6 the id.
		String[] fields = saved.split("-dolchn-");
		assertEquals(9, fields.length);
		assertTrue(fields[0].startsWith("Guide 75"));
		assertEquals("http://images.example/pics/guide75.png", fields[5]);
		assertEquals("75", fields[6]);

		Menu menu = new MenuWrapper(new RoboMenu(article));
		// Opening the same guide again must find the saved file, so Save is disabled in the menu
		// it builds.
		open("75", "specs").onCreateOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.action_save).isEnabled());
	}

	@Test
	public void aGuideThatDidNotLoadWithoutItsCollectionFolderKeepsItsMenuAndSharesNothing() throws Exception {
		// Putting a plain file at the collection path keeps the folder from being created.
		File folder = new File(MyConfig.cachePath, "collection");
		File[] saved = folder.listFiles();
		for (int i = 0; saved != null && i < saved.length; i++) {
			saved[i].delete();
		}
		folder.delete();
		assertTrue(folder.createNewFile());
		try {
			GameInfosContentActivity article = start(GameInfosContentActivity.class, new Intent().putExtra("id", "999"));
			// Guide 999 is opened with no type; the test waits until the latest dialog closes,
			// which means the load has ended.
			waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
			Menu menu = new MenuWrapper(new RoboMenu(article));
			article.onCreateOptionsMenu(menu);
			// When the guide did not load, Save stays enabled and Share starts nothing.
			assertTrue(menu.findItem(R.id.action_save).isEnabled());
			shadowOf(article).clickMenuItem(R.id.action_share);
			assertNull(shadowOf(article).getNextStartedActivity());
		} finally {
			// Removes the blocking file so later tests can create the folder again.
			folder.delete();
		}
	}

	@Test
	public void shareOpensAMailWithTheArticle() throws Exception {
		GameInfosContentActivity article = open("31", "news");
		shadowOf(article).clickMenuItem(R.id.action_share);
		// Share must start a mail composer that carries the article text.
		Intent mail = shadowOf(article).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:", mail.getDataString());
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Guide 31"));
	}

	@Test
	public void aVideoGoesFullScreenAndBackLeavesItFirst() throws Exception {
		GameInfosContentActivity article = open("48", "video");
		WebChromeClient chrome = shadowOf((VideoEnabledWebView) article.findViewById(R.id.webView)).getWebChromeClient();
		View video = new View(article);
		// Calls the chrome client directly, as a WebView does when a video asks for full screen;
		// the callback does nothing.
		chrome.onShowCustomView(video, () -> {});
		// Full screen hides the action bar and puts the video view inside videoLayout.
		assertFalse(article.getSupportActionBar().isShowing());
		assertEquals(video.getParent(), article.findViewById(R.id.videoLayout));
		article.onBackPressed();
		// Runs the main looper work posted within one second, then checks the restored state.
		shadowOf(article.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(article.getSupportActionBar().isShowing());
		// Back in full screen must only leave full screen, not finish the article.
		assertFalse(article.isFinishing());
		assertEquals(null, video.getParent());
	}

	@Test
	public void adsRunOnTheStandInWithoutStoppingTheScreen() throws Exception {
		final GameInfosContentActivity article = open("32", "news");
		// The ad container must end up with exactly one child view.
		assertEquals(1, ((android.view.ViewGroup) article.findViewById(R.id.adView)).getChildCount());
		// The test waits until adtime in that preferences file is positive, then runs the queued
		// work and checks that the screen is still open.
		waitFor(() -> article.getSharedPreferences("7fa3218dd", 0).getLong("adtime", -1) > 0);
		shadowOf(article.getMainLooper()).idle();
		assertFalse(article.isFinishing());
	}

	@Test
	public void aGuideCommentIsSavedUnderTheGuideAndNeedsMoreThanFiveCharacters() throws Exception {
		GameInfosContentActivity article = open("33", "news");
		// The comment menu item records an intent, and the test starts GuideCommentActivity from
		// it.
		shadowOf(article).clickMenuItem(R.id.action_comment);
		GuideCommentActivity comment = start(GuideCommentActivity.class, shadowOf(article).getNextStartedActivity());
		// The first click on changeName opens the name editor and the second click commits the
		// typed name.
		comment.findViewById(R.id.changeName).performClick();
		((EditText) comment.findViewById(R.id.editName)).setText("Neo");
		comment.findViewById(R.id.changeName).performClick();
		assertEquals("Neo", ((TextView) comment.findViewById(R.id.niceName)).getText().toString());

		EditText text = (EditText) comment.findViewById(R.id.editText1);
		// short has five characters and is refused; a comment needs more than five.
		text.setText("short");
		comment.findViewById(R.id.btnSend).performClick();
		assertEquals("Too few words~", ShadowToast.getTextOfLatestToast());
		text.setText("Great guide, thanks");
		comment.findViewById(R.id.btnSend).performClick();
		assertEquals("successful", ShadowToast.getTextOfLatestToast());
		// Comments are saved as files in a folder named after the guide id, each file holding
		// name-dolchn-text.
		File[] saved = new File(MyConfig.cachePath, "33").listFiles();
		assertEquals(1, saved.length);
		assertEquals("Neo-dolchn-Great guide, thanks", new String(Files.readAllBytes(saved[0].toPath()), "UTF-8"));
	}
}
