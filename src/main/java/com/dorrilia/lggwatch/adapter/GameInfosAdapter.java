/*
 * Binds game news records to ListView rows. Each row shows a title, view, digg and review counts,
 * an author nickname, a formatted date and two images that load asynchronously. Rows are recycled
 * through a ViewHolder stored as the view's tag, so getView inflates and looks up views only for
 * new rows. Dates arrive as epoch-second strings and are formatted as month-day-year. A shared
 * listener fades each image in over 500 ms the first time its URI finishes loading.
 */
package com.dorrilia.lggwatch.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.dorrilia.lggwatch.R;
import com.dorrilia.lggwatch.model.GameInfosModel;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class GameInfosAdapter extends BaseAdapter {
	private ImageLoader imageLoader = ImageLoader.getInstance(); 
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	private List<GameInfosModel> list;
	private LayoutInflater inflater;
	Context ctx;
	/**
	 * One formatter per adapter; SimpleDateFormat keeps internal state between calls, and here it
	 * is used only from getView.
	 */
	private SimpleDateFormat format;
	private DisplayImageOptions options;
	public GameInfosAdapter(Context ctx, List<GameInfosModel> list,String style) {

		this.ctx = ctx;
		this.list = list;
		this.inflater = LayoutInflater.from(this.ctx);
		format = new SimpleDateFormat("MM-dd-yyyy");
		// Downloaded images are cached on disk and drawn with corners rounded to an 8-pixel
		// radius.
		options = new DisplayImageOptions.Builder().cacheOnDisc().displayer(new RoundedBitmapDisplayer(8)).build();
	}

	@Override
	public int getCount() {
		// A null list is treated as empty.
		if (this.list == null || this.list.size() <= 0)
			return 0;
		return this.list.size();
	}

	@Override
	public Object getItem(int position) {
		return this.list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		GameInfosModel infos = this.list.get(position);
		// A new row is inflated and its views looked up once; a recycled row reuses the holder
		// from its tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = this.inflater.inflate(
					R.layout.activity_game_infos_item, null);
			holder.picFace = (ImageView) convertView
					.findViewById(R.id.imgContent);
			holder.tvViews = (TextView) convertView.findViewById(R.id.tvView);
			holder.tvTime = (TextView) convertView
					.findViewById(R.id.releaseTime);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
			holder.tvDigg = (TextView) convertView
					.findViewById(R.id.tvDigg);
			holder.tvReview = (TextView) convertView
					.findViewById(R.id.tvReview);
			holder.userHead = (ImageView) convertView
					.findViewById(R.id.userHead);
			holder.nickName = (TextView) convertView
					.findViewById(R.id.userName);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		holder.tvTitle.setText(infos.getTvTitle());
		// The views counter is filled from the download-number field.
		holder.tvViews.setText(infos.getTvDownloadNum());
		holder.tvDigg.setText(infos.getTvDigg());
		holder.tvReview.setText(infos.getTvReview());
		holder.nickName.setText(infos.getNickName());
		String lastTime = infos.getTvTime();
		// A non-numeric time is caught and logged, so one bad value does not stop the row from
		// binding; the row then shows no date, not a recycled row's. The images below still load.
		try {
			// Multiplied by 1000 because the stored value is in seconds and the formatter takes
			// milliseconds, e.g. "60" becomes 60000.
			lastTime = format.format(Long.parseLong(lastTime) * 1000);
			holder.tvTime.setText(lastTime);
		} catch (Exception e) {
			e.printStackTrace();
			holder.tvTime.setText("");
		}
		
		// Both images are requested on every bind, so a recycled row's image views are pointed at
		// this row's URIs.
		imageLoader.displayImage(infos.getAvatar(), holder.userHead, options,animateFirstListener);
		imageLoader.displayImage(infos.getPicFace(), holder.picFace, options,animateFirstListener);
		return convertView;
	}

	public static class ViewHolder {

		ImageView userHead;
		TextView nickName;
		ImageView picFace;
		TextView tvTitle;
		TextView tvViews;
		TextView tvTime;
		TextView tvDigg;
		TextView tvReview;

	}

	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		/**
		 * Static, so all instances of this listener share one record of URIs that have already
		 * faded in.
		 */
		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			// Only a loaded bitmap whose URI is not yet recorded gets the 500 ms fade; repeat
			// loads of a URI appear without animation.
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

}
