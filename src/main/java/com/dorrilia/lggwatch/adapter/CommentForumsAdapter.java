/*
 * Binds forum comment records to ListView rows, reusing inflated rows through a ViewHolder stored
 * as each row's tag. getView fills in the text fields and shows how long ago each comment was
 * posted, measured from when the adapter was built. It also starts asynchronous avatar and
 * attachment image loads through the shared ImageLoader. Tapping an attached image sends a
 * "commentimgdisplay" broadcast with the full-size path and dimensions, which another component
 * receives. Each image fades in over 500 ms only the first time its URI finishes loading.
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
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.dorrilia.lggwatch.R;
import com.dorrilia.lggwatch.model.ListForumsModel;
import com.dorrilia.lggwatch.utils.MyUtils;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class CommentForumsAdapter extends BaseAdapter {
	private ImageLoader imageLoader = ImageLoader.getInstance(); 
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	private List<ListForumsModel> list;
	private LayoutInflater inflater;
	Context ctx;
	/**
	 * Epoch seconds, taken once in the constructor; every row's age is measured against this
	 * instant, so ages do not advance while the adapter lives.
	 */
	private long createTime;
	private DisplayImageOptions options;
	
	public CommentForumsAdapter(Context ctx,List<ListForumsModel> list) {
		this.ctx = ctx;
		this.list = list;
		this.inflater = LayoutInflater.from(this.ctx);
		createTime = System.currentTimeMillis()/1000;
		// Shared by both image views: downloaded images are cached on disk and drawn with corners
		// rounded to a radius of 8 pixels.
		options = new DisplayImageOptions.Builder().cacheOnDisc().displayer(new RoundedBitmapDisplayer(8)).build();
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list shows no rows instead of failing here.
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
		// Only a new row pays for inflation and view lookups; a recycled row gets its holder back
		// from the tag set below.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = this.inflater.inflate(
					R.layout.comment_forums_item, null);
			holder.imgUserHead = (ImageView) convertView.findViewById(R.id.imgUserHead);
			holder.imgRelease = (ImageView) convertView.findViewById(R.id.imgRelease);
			holder.tvUserName = (TextView) convertView.findViewById(R.id.tvUserName);
			holder.tvReleaseTime = (TextView) convertView.findViewById(R.id.tvReleaseTime);
			holder.tvContent = (TextView) convertView.findViewById(R.id.tvContent);
			holder.tvAlreadyUp = (TextView) convertView.findViewById(R.id.tvAlreadyUp);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The release time is a string of epoch seconds, and the difference becomes whole minutes
		// by truncation: posted 600 seconds before createTime gives 10, and 119 seconds gives 1. A
		// non-numeric string makes parseLong throw NumberFormatException.
		int minutes = (int) ((createTime-Long.parseLong(model.getTvReleaseTime()))/60);
		holder.tvReleaseTime.setText(MyUtils.getTime(minutes));
		holder.tvUserName.setText(model.getTvUserName());
		holder.tvContent.setText(model.getTvContent());
		holder.tvAlreadyUp.setText("UP["+model.getTvUp()+"]");
		// relative upload paths are served from the forum host
		String userHeadImg = model.getImgUserHead();
		if(userHeadImg.startsWith("/uploads/"))
			userHeadImg = "http://images.example" + userHeadImg;
		imageLoader.displayImage(userHeadImg, holder.imgUserHead, options,animateFirstListener);
		String releaseImgPath = model.getImgRelease();
		// Visibility is set in both branches because a recycled row may still show the previous
		// comment's attachment.
		if(releaseImgPath != null && !"".equals(releaseImgPath)){
			holder.imgRelease.setVisibility(View.VISIBLE);
			if(releaseImgPath.startsWith("/uploads/"))
				releaseImgPath = "http://images.example" + releaseImgPath;
			imageLoader.displayImage(releaseImgPath, holder.imgRelease, options,animateFirstListener);
		}else
			holder.imgRelease.setVisibility(View.GONE);
		
		// The listener is attached again on every bind, so the closure holds this position's model
		// rather than the one the recycled row last showed.
		holder.imgRelease.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String tempPath = model.getImgReleaseFull();
				// With no full-size path, the tap does nothing.
				if(tempPath != null && !"".equals(tempPath)){
					Intent intent = new Intent("commentimgdisplay");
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
		TextView tvUserName;
		TextView tvReleaseTime;
		TextView tvContent;
		TextView tvAlreadyUp;
	}

	
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Static, so one record of URIs that have already faded in is shared by every instance of
         * this listener. The synchronized wrapper guards concurrent access.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // A null bitmap is neither animated nor recorded, so a later successful load of the
            // same URI can still fade in.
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
