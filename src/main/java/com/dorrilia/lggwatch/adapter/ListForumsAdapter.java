/*
 * Binds forum threads to ListView rows and wires each row's report, upvote and image taps to
 * broadcasts that other components receive. getView recycles rows through a tagged ViewHolder and
 * shows the author, text, comment and upvote counts and a relative age. It also loads the avatar
 * and the optional attachment asynchronously. Whether the upvote button is enabled comes from an
 * ACache entry keyed "digg" plus the thread id. A tap updates the row at once by disabling the
 * button and incrementing the model's count. The listeners capture the row's model and id, so they
 * are attached again on every bind.
 */
package com.dorrilia.lggwatch.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.dorrilia.lggwatch.R;
import com.dorrilia.lggwatch.model.ListForumsModel;
import com.dorrilia.lggwatch.utils.ACache;
import com.dorrilia.lggwatch.utils.MyUtils;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ListForumsAdapter extends BaseAdapter {
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	private List<ListForumsModel> list;
	private LayoutInflater inflater;
	private Context ctx;
	/**
	 * Epoch seconds captured at construction; every row's age is relative to this one instant.
	 */
	private long createTime;
	private DisplayImageOptions options;
	/**
	 * Obtained once from the context and read on each bind to decide the upvote state.
	 */
	private ACache mCache;

	public ListForumsAdapter(Context ctx, List<ListForumsModel> list) {
		this.ctx = ctx;
		this.list = list;
		this.inflater = LayoutInflater.from(this.ctx);
		createTime = System.currentTimeMillis() / 1000;
		options = new DisplayImageOptions.Builder().cacheOnDisc()
				.displayer(new RoundedBitmapDisplayer(8)).build();
		mCache = ACache.get(ctx);
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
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
		final ListForumsModel model = this.list.get(position);
		// Inflation and view lookups happen only for new rows; recycled rows get their holder back
		// from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = this.inflater
					.inflate(R.layout.list_forums_item, null);
			holder.imgUserHead = (ImageView) convertView
					.findViewById(R.id.imgUserHead);
			holder.imgRelease = (ImageView) convertView
					.findViewById(R.id.imgRelease);
			holder.imgDigg = (ImageView) convertView.findViewById(R.id.imgDigg);
			holder.tvUserName = (TextView) convertView
					.findViewById(R.id.tvUserName);
			holder.tvReleaseTime = (TextView) convertView
					.findViewById(R.id.tvReleaseTime);
			holder.tvContent = (TextView) convertView
					.findViewById(R.id.tvContent);
			holder.tvCmt = (TextView) convertView.findViewById(R.id.tvCmt);
			holder.tvUp = (TextView) convertView.findViewById(R.id.tvUp);
			holder.btnComment = (LinearLayout) convertView.findViewById(R.id.btnComment);
			holder.btnReport = (LinearLayout) convertView.findViewById(R.id.btnReport);
			holder.btnUp = (LinearLayout) convertView.findViewById(R.id.btnUp);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Whole minutes by truncating division, e.g. 600 seconds before createTime gives 10 and
		// 119 gives 1. A non-numeric release time makes parseLong throw NumberFormatException.
		int minutes = (int) ((createTime - Long.parseLong(model.getTvReleaseTime())) / 60);
		holder.tvReleaseTime.setText(MyUtils.getTime(minutes));
		holder.tvUserName.setText(model.getTvUserName());
		holder.tvContent.setText(model.getTvContent());
		holder.tvCmt.setText("CMT[" + model.getTvCmt() + "]");
		holder.tvUp.setText("UP[" + model.getTvUp() + "]");
		imageLoader.displayImage(model.getImgUserHead(), holder.imgUserHead,
				options, animateFirstListener);
		String releaseImgPath = model.getImgRelease();
		// Visibility is set either way because a recycled row may still carry the previous
		// thread's attachment.
		if (releaseImgPath != null && !"".equals(releaseImgPath)) {
			holder.imgRelease.setVisibility(View.VISIBLE);
			imageLoader.displayImage(releaseImgPath, holder.imgRelease,
					options, animateFirstListener);
		} else
			holder.imgRelease.setVisibility(View.GONE);
		// Captured so each listener below refers to this row's thread even after the view is
		// recycled for another row.
		final String threadId = model.getId();
		// Reporting only broadcasts "btnreport" with the thread id; nothing in the row changes.
		holder.btnReport.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
					Intent intent = new Intent("btnreport");
					intent.putExtra("sid", threadId);
					ctx.sendBroadcast(intent);
			}
		});
		// a cached "digg" entry means this thread was already upvoted
		if (mCache.getAsString("digg" + threadId) != null) {
			holder.btnUp.setEnabled(false);
			holder.imgDigg.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.ic_list_like_on));
		}
		else{
			// Both states are set explicitly because a recycled row may keep the previous thread's
			// disabled button and icon.
			holder.btnUp.setEnabled(true);
			holder.imgDigg.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.itemdigg));
			}
		// Copied into final locals so the anonymous listener can reach this row's views.
		final TextView tvUp = holder.tvUp;
		final LinearLayout btnUp = holder.btnUp;
		final ImageView imgDigg = holder.imgDigg; 
		holder.btnUp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent("btnup");
				intent.putExtra("sid", threadId);
				ctx.sendBroadcast(intent);
				// The button and icon change immediately, without waiting for a reply. On a later
				// rebind, the enabled state comes only from the cache entry checked above.
				btnUp.setEnabled(false);
				imgDigg.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.ic_list_like_on));
				// The count is stored in the model, so scrolling away and back keeps the
				// increment, e.g. "7" becomes "8". A non-numeric count makes parseInt throw
				// NumberFormatException.
				model.setTvUp(String.valueOf(Integer.parseInt(model.getTvUp())+1));
				tvUp.setText("UP["+model.getTvUp()+"]");
			}
		});
		
		holder.imgRelease.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String tempPath = model.getImgReleaseFull();
				// The "displayfullimg" broadcast is sent only when a full-size path exists, and it
				// carries that path with its width and height.
				if(tempPath != null && !"".equals(tempPath)){
					Intent intent = new Intent("displayfullimg");
					intent.putExtra("imgpath", tempPath);
					intent.putExtra("width",model.getFullWidth());
					intent.putExtra("height",model.getFullHeight());
					ctx.sendBroadcast(intent);
					}
				}
			
		});
		return convertView;
	}

	public static class ViewHolder {

		ImageView imgUserHead;
		ImageView imgRelease;
		ImageView imgDigg;
		TextView tvUserName;
		TextView tvReleaseTime;
		TextView tvContent;
		TextView tvCmt;
		TextView tvUp;
		LinearLayout btnComment,btnReport,btnUp;
	}

	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		/**
		 * Static, so one record of already-faded URIs is shared by every instance of this
		 * listener.
		 */
		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			// A null bitmap is skipped without being recorded; a loaded one fades in over 500 ms
			// only on its URI's first completion.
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
