package com.dorrilia.lggwatch.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dorrilia.lggwatch.R;
import com.dorrilia.lggwatch.activity.GameInfosContentActivity;
import com.dorrilia.lggwatch.activity.MainActivity;
import com.dorrilia.lggwatch.adapter.GameInfosAdapter;
import com.dorrilia.lggwatch.model.GameInfosModel;
import com.dorrilia.lggwatch.utils.MyUtils;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

/**
 * Suppresses the lint warning about the non-default constructor below. The system re-creates the
 * fragment through the empty one, and onAttach takes the activity and the type from its arguments.
 */
@SuppressLint("ValidFragment")
public class PlanetFragment extends Fragment implements AdapterView.OnItemClickListener,PullToRefreshAttacher.OnRefreshListener,AbsListView.OnScrollListener{
	/**
	 * The fragment argument representing the section number for a fragment.
	 */
	public static final String ARG_PLANET_NUMBER = "planet_number";
	/**
	 * Handler message codes; their values only need to differ from one another.
	 */
	public static final int LOAD_FINISH = 2457;
	public static final int RESULT_LOAD_FINISH=291;
	public static final int NO_DATA = 564;
	private  ListView listView;
	private List<GameInfosModel> list;
	private GameInfosAdapter adapter;
	private Activity mainActivity;
	private String type;
	private uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshAttacher mPullToRefreshAttacher;
	private View footer;
	private boolean networkState;
	private boolean moreData = true;
	private  boolean loadFinish = true;
	/**
	 * This fragment's own page counter, changed on the UI thread only. A refresh resets it to 1, and
	 * each scroll load increments it before fetching, so the first scroll fetches page 2.
	 */
	public int requestPage = 1;
	/**
	 * Created on the UI thread, so handleMessage runs there. Worker threads post results here
	 * instead of touching views.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			if (msg.what == LOAD_FINISH) {
				// Adding a footer before setAdapter lets later footer additions during scroll
				// loading work on older ListView versions.
				list = (List<GameInfosModel>) msg.obj;
				listView.addFooterView(footer);
				adapter = new GameInfosAdapter(mainActivity, list,type);

				listView.setDividerHeight(2);
				
				listView.setAdapter(adapter);
				listView.removeFooterView(footer);
				// Sent after every full reload, whether initial or from pull-to-refresh.
				mainActivity.sendBroadcast(new Intent("bargone"));
			}else if(msg.what ==RESULT_LOAD_FINISH){
				List<GameInfosModel> newlist = (List<GameInfosModel>) msg.obj;
				// A page asked for before a refresh belongs to the old list and is dropped.
				if(msg.arg1 == requestPage){
					list.addAll(newlist);
					adapter.notifyDataSetChanged();
				}
				// The footer may already be gone, so it is only removed when present.
				if(listView.getFooterViewsCount()>0){
					listView.removeFooterView(footer);
				}
				loadFinish = true;
				
				
			}else if(msg.what == NO_DATA){
				if(listView.getFooterViewsCount()>0){
					listView.removeFooterView(footer);
					// Once false, onScroll starts no further page loads until a refresh. A page
					// asked for before a refresh says nothing of the new list.
					if(msg.arg1 == requestPage){
						moreData = false;
					}
				}
				 // Allows the next scroll to request another page.
				 loadFinish = true;
			}
		}

	};

	public PlanetFragment() {
	}

	public PlanetFragment(MainActivity mainActivity,String type) {
		this.mainActivity = mainActivity;
		this.type = type;

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mainActivity = activity;
		type = getArguments().getString("type");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		footer = inflater.inflate(R.layout.footer, null);
		View rootView = inflater.inflate(R.layout.fragment_planet, container,
				false);
		listView = (ListView) rootView.findViewById(R.id.listView1);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);
		list = new ArrayList<GameInfosModel>();
		// Without a network only the dialog is shown. The list stays empty and adapter stays null
		// until a refresh succeeds.
		networkState = MyUtils.isNetworkAvailable(mainActivity);
		if (!networkState) {
			MyUtils.toShowDialog(mainActivity, networkState);
		}else {
			getData();
		}
		mPullToRefreshAttacher = ((MainActivity)mainActivity).getPullToRefreshAttacher();
		mPullToRefreshAttacher.setRefreshableView(listView, this);
		return rootView;
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view,
			int position, long id) {
		
		// The loading footer has no item and opens nothing.
		GameInfosModel info = (GameInfosModel) adapter.getItemAtPosition(position);
		if (info == null) {
			return;
		}
		Intent intent = new Intent(mainActivity, GameInfosContentActivity.class);
		intent.putExtra("id", info.getId());
		intent.putExtra("type", type);
		intent.putExtra("imgpath", info.getPicFace());
		startActivity(intent);
		
	}

	private void getData() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// A new list starts paging over: page 1 with 10 items. The UI thread takes it over.
				handler.sendMessage(handler.obtainMessage(LOAD_FINISH, MyUtils.getData(1, 10,type)));
			}

		}).start();
	}

	@Override
	public void onRefreshStarted(View view) {
		new AsyncTask<Void, Void, List<GameInfosModel>>() {

			@Override
			protected List<GameInfosModel> doInBackground(Void... params) {
				//刷新加载接口
				return MyUtils.getData(1, 10,type);
			}

			@Override
			protected void onPostExecute(List<GameInfosModel> result) {
				super.onPostExecute(result);
				list = result;
				// Paging restarts after a refresh, so the next scroll load fetches page 2.
				requestPage = 1;
				mainActivity.sendBroadcast(new Intent("bargone"));
				moreData = true;
				adapter = new GameInfosAdapter(mainActivity, list,type);

				listView.setAdapter(adapter);

				mPullToRefreshAttacher.setRefreshComplete();
			}

		}.execute();
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, final int totalItemCount) {
		// Fires whenever the list is longer than the screen, not only at its end. loadFinish keeps
		// loads to one at a time.
		if(moreData&&loadFinish&&totalItemCount>0&&visibleItemCount<totalItemCount){//当显示的list加载完毕时候
			loadFinish = false;
			listView.addFooterView(footer);
			final int page = ++requestPage;
			new Thread(new Runnable() {
				@Override
				public void run() {
					List<GameInfosModel> list = MyUtils.getData(page, 10,type);
					// A null or empty result is treated as the end of the data.
					if (list == null||list.size() == 0) {
						handler.sendMessage(handler.obtainMessage(NO_DATA, page, 0));
					}else {
						handler.sendMessage(handler.obtainMessage(RESULT_LOAD_FINISH, page, 0, list));
					}
				}
			}).start();
			
		}
	}
	
	
}
