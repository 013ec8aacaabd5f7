/*
 * Cover view that follows an upward drag. Released far enough, it slides fully up, hides itself
 * and broadcasts pulldoorviewgone; a shorter drag snaps it back. downY, recorded on press, is the
 * origin for both the move and release steps.
 */
package com.dorrilia.lggwatch.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * 盖在首页上的门, 向上推开后消失并发出"pulldoorviewgone"
 */
public class PullDoorView extends FrameLayout {

	private float downY;

	public PullDoorView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float dy = event.getY() - downY;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Math.min keeps the offset at zero or below, so the view only ever moves up.
			setTranslationY(Math.min(dy, 0));
			break;
		// The threshold uses integer division: with a height of 900 it is 300, so a 400-pixel push
		// opens the door and a 200-pixel push falls back.
		case MotionEvent.ACTION_UP:
			// 推过三分之一就打开, 否则落回原处
			if (-dy > getHeight() / 3) {
				animate().translationY(-getHeight()).setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						setVisibility(GONE);
						getContext().sendBroadcast(new Intent("pulldoorviewgone"));
					}
				});
			} else {
				animate().translationY(0);
			}
			break;
		}
		// Returning true claims every gesture, so the move and up events keep coming to this view.
		return true;
	}
}
