/*
 * Static helpers for a network check and its warning dialog, a plain HTTP GET, guide list parsing,
 * the fixed drawer entries and relative time text. getData builds a URL, fetches it through
 * httpGet and turns each element of the JSON list array into a GameInfosModel.
 */
package com.dorrilia.lggwatch.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dorrilia.lggwatch.model.GameInfosModel;
import com.dorrilia.lggwatch.model.ListCategoryModel;
import com.dorrilia.lggwatch.model.MyConfig;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyUtils {

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network, getActiveNetworkInfo returns null, and that counts as offline.
		return info != null && info.isConnected();
	}

	/** 没有网络时的提示 */
	public static void toShowDialog(Context context, boolean networkState) {
		// Only a false state shows the dialog, so passing true does nothing.
		if (!networkState) {
			new AlertDialog.Builder(context).setTitle("No network")
					.setMessage("Please check your network connection.")
					.setPositiveButton("OK", null).show();
		}
	}

	/** 读取一个地址的内容, 不是200时返回null */
	public static String httpGet(String path) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
			conn.setConnectTimeout(60000);
			conn.setRequestMethod("GET");
			if (conn.getResponseCode() != 200) {
				return null;
			}
			StringBuffer sb = new StringBuffer();
			// Lines are joined without their line breaks, so a multi-line body comes back as one
			// line; any exception, a timeout included, returns null.
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			reader.close();
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** 攻略列表: type是栏目名时按页获取, 是地址时直接读取该地址 */
	public static List<GameInfosModel> getData(int page, int size, String type) {
		String path = type.startsWith("http://") ? type
				: "http://app.guideserver.example/gonglue_xilie/list_guides.php?game=lggwatch&type=" + type
						+ "&page=" + page + "&size=" + size + "&version=" + MyConfig.version;
		List<GameInfosModel> list = new ArrayList<GameInfosModel>();
		try {
			// A null or malformed body throws here and the catch returns an empty list; a missing
			// field in a later element keeps the rows parsed before it.
			JSONArray array = new JSONObject(httpGet(path)).getJSONArray("list");
			for (int i = 0; i < array.length(); ++i) {
				JSONObject object = array.getJSONObject(i);
				GameInfosModel info = new GameInfosModel();
				info.setId(object.getString("id"));
				info.setTvTitle(object.getString("title"));
				info.setPicFace(object.getString("thumb"));
				info.setTvDownloadNum(object.getString("views"));
				info.setTvDigg(object.getString("digg"));
				info.setTvReview(object.getString("review"));
				info.setTvTime(object.getString("time"));
				info.setAvatar(object.getString("avatar"));
				info.setNickName(object.getString("nickname"));
				info.setTvContent(object.getString("content"));
				list.add(info);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/** 左边栏目条的内容 */
	public static List<ListCategoryModel> getDataByCate() {
		// The array order sets each entry's position in the returned list, starting at 0.
		String[] names = { "Guides", "News", "Video", "Specs", "Request a guide", "Forums", "Save" };
		List<ListCategoryModel> list = new ArrayList<ListCategoryModel>();
		for (String name : names) {
			ListCategoryModel model = new ListCategoryModel();
			model.setName(name);
			list.add(model);
		}
		return list;
	}

	/** 把经过的分钟数变成文字 */
	public static String getTime(int minutes) {
		// Integer division rounds down: 59 gives 59 min ago, 90 gives 1 h ago and 1500 gives 1 d
		// ago; zero or a negative value gives just now.
		if (minutes < 1) {
			return "just now";
		} else if (minutes < 60) {
			return minutes + " min ago";
		} else if (minutes < 60 * 24) {
			return minutes / 60 + " h ago";
		}
		return minutes / (60 * 24) + " d ago";
	}
}
