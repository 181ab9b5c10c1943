/*
 * Runs the story page of the home screen for album "002": a guide screen, a pull-to-refresh story
 * list, and a bottom player bar whose state mirrors playback in the host PageHome's alarm service.
 * onCreate restores any saved pause point and registers playerReceiver, which onDestroy
 * unregisters; onCreateView binds views and, on first creation, loads stored stories through
 * LoadLocalStoriesTask, which then calls requestStories. The API reply goes to LoadStoriesTask,
 * which saves it to the database and rereads the album. playState, progress and total are shared
 * by the click handlers, togglePlay, playNext and the receiver. The adapter reports item taps
 * through handler to StoryMessageCallback.
 */
package com.yy.bluetooth.le.wakeuplight.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.yy.bluetooth.le.wakeuplight.LightApplication;
import com.yy.bluetooth.le.wakeuplight.PageGhostStoryDetail;
import com.yy.bluetooth.le.wakeuplight.PageGhostStoryDownload;
import com.yy.bluetooth.le.wakeuplight.PageGhostStoryIntro;
import com.yy.bluetooth.le.wakeuplight.PageHome;
import com.yy.bluetooth.le.wakeuplight.R;
import com.yy.bluetooth.le.wakeuplight.a.GhostStoryAdapter;
import com.yy.bluetooth.le.wakeuplight.api.APIConfig;
import com.yy.bluetooth.le.wakeuplight.api.ApiCallback;
import com.yy.bluetooth.le.wakeuplight.api.ApiClient;
import com.yy.bluetooth.le.wakeuplight.api.ResponseParser;
import com.yy.bluetooth.le.wakeuplight.api.RequestParams;
import com.yy.bluetooth.le.wakeuplight.broadcast.BroadcastSender;
import com.yy.bluetooth.le.wakeuplight.common.AppSession;
import com.yy.bluetooth.le.wakeuplight.common.SettingsPrefs;
import com.yy.bluetooth.le.wakeuplight.database.DatabaseManager;
import com.yy.bluetooth.le.wakeuplight.image.ImageLoader;
import com.yy.bluetooth.le.wakeuplight.model.Media;
import com.yy.bluetooth.le.wakeuplight.model.ResponseResult;
import com.yy.bluetooth.le.wakeuplight.util.AnalyticsTracker;
import com.yy.bluetooth.le.wakeuplight.util.BitmapUtil;
import com.yy.bluetooth.le.wakeuplight.util.FileUtils;
import com.yy.bluetooth.le.wakeuplight.util.LogUtils;
import com.yy.bluetooth.le.wakeuplight.util.Utils;
import com.yy.bluetooth.le.wakeuplight.widget.DialogTxt;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 鬼故事播放主页
 */
public class GhostStoryFragment extends BaseFragment {

	/**
	 * Log tag used by the background tasks when parsing or image building fails.
	 */
	private static final String TAG = GhostStoryFragment.class.getSimpleName();

	private View guideView;
	private View guideTextView;
	private View enterButton;
	private ImageView coverView;
	private View mainView;
	private View headerView;
	private PullToRefreshListView storyList;
	private TextView downloadCountView;
	private View bottomBar;
	private ImageView bottomIcon;
	private ImageView playButton;
	private TextView bottomName;
	private TextView bottomInfo;
	private ProgressBar progressBar;
	private Animation coverAnimation;

	/**
	 * Story shown in the bottom bar; null hides the bar. It is set from the saved pause code, from
	 * MEDIA_PLAY_START broadcasts, or from the first stored story on a touch event.
	 */
	private Media currentMedia;
	// 1: playing, 2: paused, 3: stopped
	private int playState = 3;
	/**
	 * progress and total are passed to Utils.formatDuration and ProgressBar as-is; progress ==
	 * total counts as finished, so togglePlay restarts from 0 and STOP_STORY clears the saved
	 * pause point.
	 */
	private int progress = 0;
	private int total = 0;
	/**
	 * Number of stored stories in the album; the header opens the download page only when this is
	 * above zero.
	 */
	private int downloadCount = 0;
	/**
	 * True only while a pull-to-refresh gesture is waiting; every path that ends a request calls
	 * onRefreshComplete and clears it, otherwise the list spinner would stay.
	 */
	private boolean refreshing = false;
	/**
	 * Set once a request is sent; requestStories sends nothing while it is true. Failure,
	 * non-success replies, showStories and a cancelled LoadStoriesTask clear it.
	 */
	private boolean apiLoading = false;
	/**
	 * Set only when an incoming call pauses a playing story, so call end resumes just that pause
	 * and not one the user made.
	 */
	private boolean pausedByCall = false;
	/**
	 * Gates BONG_TOUCH handling; cleared whenever a child page is opened and set again on return
	 * (codes 100 and 200) or on a PAGE_STATE onResume for tab 3.
	 */
	private boolean visibleToUser = false;

	/**
	 * Kept on the fragment instance, so when the view is rebuilt onCreateView can skip the guide
	 * and reuse stories instead of loading again.
	 */
	private boolean enterClicked;
	private boolean dataRequested;
	private ArrayList<Media> stories;
	private GhostStoryAdapter adapter;
	/**
	 * Held so a load still running can be cancelled before a newer one starts.
	 */
	private LoadLocalStoriesTask loadTask;
	/**
	 * Created in onCreate, so it runs on that thread's looper; the adapter sends item messages to
	 * it and shareStory posts toasts through it.
	 */
	private Handler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The receiver is registered here and unregistered in onDestroy, so it lives for the whole
		// fragment, not only while a view exists.
		super.onCreate(savedInstanceState);
		enterClicked = false;
		dataRequested = false;
		getActivity().registerReceiver(playerReceiver, createIntentFilter());

		// Restores a story stopped earlier: if a saved code still maps to a database row, its
		// saved position and length come back with state 3, so the first play tap goes through
		// togglePlay case 3 and resumes at that position.
		String code = SettingsPrefs.getPauseStoryCode();
		if (!TextUtils.isEmpty(code)) {
			currentMedia = DatabaseManager.getInstance().getMediaByCode(code);
			if (currentMedia != null) {
				progress = SettingsPrefs.getPauseStoryPosition();
				total = SettingsPrefs.getPauseStoryTotal();
				playState = 3;
			}
		}

		stories = new ArrayList<Media>();
		// The handler must exist before the adapter, which takes it in its constructor.
		handler = new Handler(new StoryMessageCallback());
		adapter = new GhostStoryAdapter(getActivity(), handler);
		coverAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.ghost_cover);
		// The cover view only plays this animation once; after it ends the cover is hidden so it
		// stops covering the list. The null check covers a view already torn down.
		coverAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (coverView != null) {
					coverView.setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so the layout's root layout parameters are not applied from a
		// container.
		View rootView = inflater.inflate(R.layout.page_ghost_story, null);
		guideView = rootView.findViewById(R.id.page_ghost_story_guide);
		guideTextView = rootView.findViewById(R.id.page_ghost_story_guide_txt);
		enterButton = rootView.findViewById(R.id.page_ghost_story_enter);
		coverView = (ImageView) rootView.findViewById(R.id.page_ghost_story_cover);
		mainView = rootView.findViewById(R.id.page_ghost_story_main);
		headerView = rootView.findViewById(R.id.page_ghost_story_header);
		storyList = (PullToRefreshListView) rootView.findViewById(R.id.page_ghost_story_list);
		View footerView = inflater.inflate(R.layout.footer_story_list, null);
		// Footer is added to the inner ListView, which is reached through getRefreshableView.
		storyList.getRefreshableView().addFooterView(footerView);

		downloadCountView = (TextView) rootView.findViewById(R.id.header_story_list_download_count);
		bottomBar = rootView.findViewById(R.id.page_ghost_story_bottom);
		bottomIcon = (ImageView) rootView.findViewById(R.id.page_ghost_story_bottom_icon);
		playButton = (ImageView) rootView.findViewById(R.id.page_ghost_story_bottom_btn);
		bottomName = (TextView) rootView.findViewById(R.id.page_ghost_story_bottom_name);
		bottomInfo = (TextView) rootView.findViewById(R.id.page_ghost_story_bottom_info);
		progressBar = (ProgressBar) rootView.findViewById(R.id.page_ghost_story_bottom_progress);

		enterButton.setOnClickListener(clickListener);
		playButton.setOnClickListener(clickListener);
		bottomBar.setOnClickListener(clickListener);
		guideTextView.setOnClickListener(clickListener);
		// Opens the download page only when at least one story is stored, passing the current
		// playback so that page can show it; request code 100 is handled in onActivityResult.
		headerView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				AnalyticsTracker.trackEvent(getActivity(), "ghost_story_download");
				if (downloadCount > 0) {
					Intent intent = new Intent(getActivity(), PageGhostStoryDownload.class);
					if (currentMedia != null) {
						intent.putExtra("media", currentMedia);
						intent.putExtra("progress", progress);
						intent.putExtra("total", total);
						intent.putExtra("playState", playState);
					}
					startActivityForResult(intent, 100);
					visibleToUser = false;
				} else {
					showToast(R.string.ghost_download_empty_hint);
				}
			}
		});
		
		// Each pull stamps the current date and time as the last-updated label and marks
		// refreshing before requestStories, which ends the refresh at once if a request is already
		// pending.
		storyList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				refreshing = true;
				requestStories();
			}
		});
		
		storyList.setAdapter(adapter);
		adapter.setListView(storyList);

		// Restores the guide-or-list choice across view rebuilds; after entering, the cover is
		// hidden directly because its animation has already run.
		if (enterClicked) {
			guideView.setVisibility(View.GONE);
			mainView.setVisibility(View.VISIBLE);
			coverView.setVisibility(View.GONE);
		} else {
			guideView.setVisibility(View.VISIBLE);
			coverView.setVisibility(View.VISIBLE);
			mainView.setVisibility(View.INVISIBLE);
		}

		// Only the first view creation loads data. If the host activity is still loading stories,
		// nothing starts here and the HOME_LOAD_STORY_FINISH broadcast later calls
		// loadStories(false); later views reuse the in-memory list and count.
		if (!dataRequested) {
			dataRequested = true;
			boolean loadingData = ((PageHome)getActivity()).isLoadingStory();
			if (!loadingData) {
				// 先加载本地数据，再做API请求
				// 在请求URL
				loadStories(true);
			}
		} else {
			// 直接读取已下载的数据
			adapter.setItems(stories);
			downloadCountView.setText(getActivity().getString(R.string.ghost_download_count, downloadCount));
		}

		// Fills the bottom bar from restored or current playback; with total 0 the time text stays
		// blank, and with total 120 and progress 45 it shows both durations formatted.
		if (currentMedia == null) {
			bottomBar.setVisibility(View.GONE);
		} else {
			bottomBar.setVisibility(View.VISIBLE);
			bottomName.setText(currentMedia.name);
			if (total > 0) {
				bottomInfo.setText(Utils.formatDuration(progress) + "/" + Utils.formatDuration(total));
			} else {
				bottomInfo.setText("");
			}
			progressBar.setMax(total);
			progressBar.setProgress(progress);

			if (TextUtils.isEmpty(currentMedia.iconUrl)) {
				bottomIcon.setImageResource(R.drawable.icon_ghost_default);
			} else {
				ImageLoader.getInstance().displayImage(currentMedia.iconUrl, bottomIcon, Utils.dpToPx(50));
			}

			// Only stopped or paused states set the play icon here; the playing state leaves the
			// layout's own image.
			if (playState == 3 || playState == 2)
				playButton.setImageResource(R.drawable.icon_story_play);
		}

		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		getActivity().unregisterReceiver(playerReceiver);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 100 is the download page and 200 the detail page; returning from either makes the page
		// count as visible again.
		if (requestCode == 100 || requestCode == 200) {
			visibleToUser = true;
		}
	}

	// 加载本地数据
	private void loadStories(boolean requestStories) {
		downloadCount = DatabaseManager.getInstance().countStoredMedia("002");
		downloadCountView.setText(getActivity().getString(R.string.ghost_download_count, downloadCount));

		if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
			loadTask.cancel(true);
		}
		loadTask = new LoadLocalStoriesTask();
		loadTask.executeOnExecutor(AppSession.getInstance().getExecutor(), new Boolean[] { requestStories });
	}

	/**
	 * Sends the album request with the newest release date stored locally, unless a request is in
	 * flight or the host is loading stories; in that case a pending pull-to-refresh is simply
	 * closed.
	 */
	private void requestStories() {
		boolean loadingData = ((PageHome)getActivity()).isLoadingStory();
		if (!apiLoading && !loadingData) {
			RequestParams params = Utils.buildCommonParams();
			params.put("albumCode", "002");
			String lastUpdateDate = DatabaseManager.getInstance().getLatestReleaseDate("002");
			params.put("lastUpdateDate", lastUpdateDate);
			ApiClient.getInstance().request(APIConfig.API.GetStorys, params, apiCallback);
			apiLoading = true;
		} else if (refreshing) {
			storyList.onRefreshComplete();
			refreshing = false;
		}
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Dispatches by view id, since one listener serves the guide text, enter button,
			// bottom bar and play button.
			switch (v.getId()) {
			case R.id.page_ghost_story_guide_txt:
				Intent intent = new Intent(getActivity(), PageGhostStoryIntro.class);
				startActivity(intent);
				break;
			case R.id.page_ghost_story_enter:
				AnalyticsTracker.trackEvent(getActivity(), "ghost_story_enter");
				Utils.reportActionNoCheck(2, "ghost_story_enter", "");
				// The cover is shown over the now-visible list and hidden by the animation
				// listener when the animation ends.
				guideView.setVisibility(View.GONE);
				coverView.setVisibility(View.VISIBLE);
				coverView.startAnimation(coverAnimation);
				mainView.setVisibility(View.VISIBLE);
				
				enterClicked = true;
				break;
			// restart false tells the detail page to keep the current story and its position
			// rather than start over; request code 200 restores visibility on return.
			case R.id.page_ghost_story_bottom: {
				AnalyticsTracker.trackEvent(getActivity(), "ghost_story_bottom");
				Intent detail = new Intent(getActivity(), PageGhostStoryDetail.class);
				detail.putExtra("media", currentMedia);
				detail.putExtra("restart", false);
				detail.putExtra("playState", playState);
				detail.putExtra("progress", progress);
				detail.putExtra("total", total);
				startActivityForResult(detail, 200);
				visibleToUser = false;
				break;
			}
			case R.id.page_ghost_story_bottom_btn:
				togglePlay();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Plays the story after currentMedia in the database order, wrapping to the first stored story
	 * when there is none; e.g. at the last story, the first one plays. Callers make sure
	 * currentMedia is non-null. The old progress tracking and playback are stopped before
	 * playStory starts at 0, and exceptions are swallowed, so a failed cast or call leaves the
	 * page as it was.
	 */
	private void playNext() {
		Media nextMedia = DatabaseManager.getInstance().getNextMedia("002", currentMedia.code);
		if (nextMedia == null) {
			nextMedia = DatabaseManager.getInstance().getFirstStoredMedia("002");
		}

		if (nextMedia == null) {
			showToast(R.string.ghost_story_no_next);
		} else {
			try {
				playButton.setImageResource(R.drawable.icon_story_pause);
				((PageHome) getActivity()).getAlarmService().stopStoryProgress();
				((PageHome) getActivity()).getAlarmService().stopPlay(false);
				playState = 1;
				currentMedia = nextMedia;
				adapter.setPlaying(currentMedia.code, true);
				((PageHome) getActivity()).getAlarmService().playStory(currentMedia.code, currentMedia.storePath, currentMedia.rule, 0);
				BroadcastSender.send(LightApplication.getInstance(), "com.yy.bluetooth.le.wakeuplight.intent.action.STORY_COLOR_FLOW", "storyColorFlow", true);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Steps the three-state player: 1 pauses, 2 resumes, 3 starts a fresh playStory. Each branch
	 * updates the button icon, the adapter's playing mark and the light color-flow broadcast
	 * together so they stay in step.
	 */
	private void togglePlay() {
		try {
			int position;
			switch (playState) {
			case 1:
				playButton.setImageResource(R.drawable.icon_story_play);
				((PageHome) getActivity()).getAlarmService().pauseMusic();
				playState = 2;
				adapter.setPlaying(currentMedia.code, false);
				BroadcastSender.send(LightApplication.getInstance(), "com.yy.bluetooth.le.wakeuplight.intent.action.STORY_COLOR_FLOW", "storyColorFlow", false);
				break;
			case 2:
				playButton.setImageResource(R.drawable.icon_story_pause);
				((PageHome) getActivity()).getAlarmService().restartMusic();
				playState = 1;
				adapter.setPlaying(currentMedia.code, true);
				BroadcastSender.send(LightApplication.getInstance(), "com.yy.bluetooth.le.wakeuplight.intent.action.STORY_COLOR_FLOW", "storyColorFlow", true);
				break;
			case 3:
				playButton.setImageResource(R.drawable.icon_story_pause);
				((PageHome) getActivity()).getAlarmService().stopStoryProgress();
				((PageHome) getActivity()).getAlarmService().stopPlay(false); //确保能够只有一条音乐在播放中
				// A finished story restarts: with progress 120 and total 120 it plays from 0, with
				// progress 45 it resumes at 45.
				position = progress == total ? 0 : progress;
				((PageHome) getActivity()).getAlarmService().playStory(currentMedia.code, currentMedia.storePath, currentMedia.rule, position);
				playState = 1;
				adapter.setPlaying(currentMedia.code, true);
				BroadcastSender.send(LightApplication.getInstance(), "com.yy.bluetooth.le.wakeuplight.intent.action.STORY_COLOR_FLOW", "storyColorFlow", true);
				break;
			default:
				break;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * On success the JSON is parsed on the executor, so apiLoading stays set until showStories
	 * clears it. The piracy alert is shown at most once per session through the AppSession flag.
	 */
	private ApiCallback apiCallback = new ApiCallback() {

		@Override
		public void onSuccess(JSONObject content, RequestParams p) {
			ResponseResult result = Utils.parseResponse(content);
			if (result.isSuccess()) {
				JSONObject storiesData = result.getJsonData();
				new LoadStoriesTask().executeOnExecutor(AppSession.getInstance().getExecutor(), new JSONObject[] { storiesData });
			} else if (result.isApkPiracy()) {
				if (!AppSession.getInstance().hasHandlerPiracy()) {
					AppSession.getInstance().setHasHandlerPiracy(true);
					Utils.showPiracyAlert(getActivity());
				}
			} else {
				apiLoading = false;
				showToast(R.string.load_fail);
			}
			
			// The refresh spinner ends on every reply, whatever its result.
			if (refreshing) {
				storyList.onRefreshComplete();
				refreshing = false;
			}
		}

		@Override
		public void onFailure(int responseCode) {
			apiLoading = false;
			showToast(R.string.load_fail);
			
			if (refreshing) {
				storyList.onRefreshComplete();
				refreshing = false;
			}
		}
	};

	/**
	 * Actions handled by playerReceiver, including the system phone-state change used to pause for
	 * calls.
	 */
	private IntentFilter createIntentFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.yy.bluetooth.le.wakeuplight.intent.action.MEDIA_PLAY_START");
		filter.addAction("com.yy.bluetooth.le.wakeuplight.intent.action.MEDIA_PLAY_PROGRESS");
		filter.addAction("com.yy.bluetooth.le.wakeuplight.intent.action.MEDIA_PLAY_COMPLETE");
		filter.addAction("com.yy.bluetooth.le.wakeuplight.intent.action.MEDIA_PLAY_STATE");
		filter.addAction("com.yy.bluetooth.le.wakeuplight.intent.action.DELETE_GHOST_STORY");
		filter.addAction("com.yy.bluetooth.le.wakeuplight.intent.action.MEDIA_DOWNLOAD_START");
		filter.addAction("com.yy.bluetooth.le.wakeuplight.intent.action.MEDIA_DOWNLOAD_PROGRESS");
		filter.addAction("com.yy.bluetooth.le.wakeuplight.intent.action.MEDIA_DOWNLOAD_COMPLETE");
		filter.addAction("com.yy.bluetooth.le.wakeuplight.intent.action.MEDIA_DOWNLOAD_FAIL");
		filter.addAction("com.yy.bluetooth.le.wakeuplight.intent.action.STOP_STORY");
		filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		filter.addAction("com.yy.bluetooth.le.wakeuplight.intent.action.STORY_TIME_ALARM");
		filter.addAction("com.yy.bluetooth.le.wakeuplight.intent.action.MEDIA_LIGHT_EFFECT");
		filter.addAction("com.yy.bluetooth.le.wakeuplight.intent.action.HOME_LOAD_STORY_FINISH");
		filter.addAction("com.yy.bluetooth.le.wakeuplight.intent.action.PAGE_STATE");
		filter.addAction("com.yy.bluetooth.le.wakeuplight.intent.action.BONG_TOUCH");
		return filter;
	}

	private BroadcastReceiver playerReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A new playback has begun: total comes from the broadcast, progress resets to 0, and
			// the bar, icon and list mark follow the story looked up by its code.
			if (action.equals("com.yy.bluetooth.le.wakeuplight.intent.action.MEDIA_PLAY_START")) {
				bottomBar.setVisibility(View.VISIBLE);
				String code = intent.getStringExtra("code");
				total = intent.getIntExtra("total", 0);
				currentMedia = DatabaseManager.getInstance().getMediaByCode(code);
				bottomName.setText(currentMedia.name);
				if (TextUtils.isEmpty(currentMedia.iconUrl)) {
					bottomIcon.setImageResource(R.drawable.icon_ghost_default_big);
				} else {
					ImageLoader.getInstance().displayImage(currentMedia.iconUrl, bottomIcon, Utils.dpToPx(75));
				}
				bottomInfo.setText("00:00/" + Utils.formatDuration(total));
				progressBar.setMax(total);
				progress = 0;
				progressBar.setProgress(progress);

				playState = 1;
				playButton.setImageResource(R.drawable.icon_story_pause);
				adapter.setPlaying(currentMedia.code, true);
			} else if (action.equals("com.yy.bluetooth.le.wakeuplight.intent.action.MEDIA_PLAY_PROGRESS")) {
				// Progress ticks only move the bar and time text; total stays from the start
				// broadcast.
				progress = intent.getIntExtra("progress", 0);
				progressBar.setProgress(progress);
				bottomInfo.setText(Utils.formatDuration(progress) + "/" + Utils.formatDuration(total));
			} else if (action.equals("com.yy.bluetooth.le.wakeuplight.intent.action.MEDIA_PLAY_COMPLETE")) {
				// The finished story is marked played in the database and in the in-memory list so
				// its row updates without a reload.
				String code = intent.getStringExtra("code");
				DatabaseManager.getInstance().markMediaPlayed(code);
				int size = stories.size();
				for (int i = 0; i < size; i++) {
					Media media = stories.get(i);
					if (media.code.equals(code)) {
						stories.get(i).hasPlay = true;
						break;
					}
				}
				adapter.setItems(stories);
				adapter.setMagicShare(true);

				// The finish extra means the story reached its end, so progress is snapped to
				// total; that makes the next play tap start from 0.
				boolean completeNormally = intent.getBooleanExtra("finish", false);
				if (completeNormally) {
					progress = total;
					progressBar.setProgress(progress);
					bottomInfo.setText(Utils.formatDuration(progress) + "/" + Utils.formatDuration(total));
				}
				playState = 3;
				playButton.setImageResource(R.drawable.icon_story_play);
				adapter.setPlaying(currentMedia.code, false);

				// Setting type 1 ends the session here: lights are set to zero and the type reset.
				// Otherwise the next stored story, wrapping to the first, starts at 0;
				// currentMedia itself is not changed in this branch.
				int settingsType = AppSession.getInstance().getStorySettingType();
				if(settingsType == 1){
					BroadcastSender.send(LightApplication.getInstance(), "com.yy.bluetooth.le.wakeuplight.intent.action.SET_LIGHT_COLOR", "r", 0, "g", 0, "b",
							0, "br", 0);
					AppSession.getInstance().setStorySettingType(0);
				}else{
					Media nextMedia = DatabaseManager.getInstance().getNextMedia("002",
							currentMedia.code);
					if (nextMedia == null) {
						nextMedia = DatabaseManager.getInstance().getFirstStoredMedia("002");
					}
					if (nextMedia != null) {
						try {
							((PageHome) getActivity()).getAlarmService().stopStoryProgress();
							((PageHome) getActivity()).getAlarmService().stopPlay(false);
							((PageHome) getActivity()).getAlarmService().playStory(nextMedia.code, nextMedia.storePath, nextMedia.rule, 0);
							playState = 1;
						} catch (Exception e) {
						}
					}
				}
			} else if(action.equals("com.yy.bluetooth.le.wakeuplight.intent.action.STORY_TIME_ALARM")){
				// A story timer fired: playback stops, lights go to zero, and the setting type
				// resets so the next completion auto-advances again.
				AppSession.getInstance().setStorySettingType(0);
				playState = 3;
				playButton.setImageResource(R.drawable.icon_story_play);
				//关闭播放
				try {
					BroadcastSender.send(LightApplication.getInstance(), "com.yy.bluetooth.le.wakeuplight.intent.action.SET_LIGHT_COLOR", "r", 0, "g", 0, "b",
							0, "br", 0);
					((PageHome) getActivity()).getAlarmService().stopStoryProgress();
					((PageHome) getActivity()).getAlarmService().stopPlay(false);
				} catch (Exception e) {
				}
			}else if (action.equals("com.yy.bluetooth.le.wakeuplight.intent.action.MEDIA_PLAY_STATE")) {
				// The state is copied as sent; values other than 1 and 2, including the default 0,
				// are stored without touching the UI.
				playState = intent.getIntExtra("state", 0);
				if (playState == 2) {
					playButton.setImageResource(R.drawable.icon_story_play);
					adapter.setPlaying(currentMedia.code, false);
					BroadcastSender.send(LightApplication.getInstance(), "com.yy.bluetooth.le.wakeuplight.intent.action.STORY_COLOR_FLOW", "storyColorFlow", false);
				} else if (playState == 1) {
					playButton.setImageResource(R.drawable.icon_story_pause);
					adapter.setPlaying(currentMedia.code, true);
					BroadcastSender.send(LightApplication.getInstance(), "com.yy.bluetooth.le.wakeuplight.intent.action.STORY_COLOR_FLOW", "storyColorFlow", true);
				}
			} else if (action.equals("com.yy.bluetooth.le.wakeuplight.intent.action.DELETE_GHOST_STORY")) {
				// Clears the path of the deleted story in the list and the database, recounts
				// stored stories, then deletes the file at the path carried in the broadcast.
				Media media = (Media) intent.getSerializableExtra("media");
				int size = stories.size();
				for (int i = 0; i < size; i++) {
					Media item = stories.get(i);
					if (item.code.equals(media.code)) {
						stories.get(i).storePath = "";
						break;
					}
				}
				adapter.setItems(stories);

				DatabaseManager.getInstance().updateMediaPath(media.code, "");
				downloadCount = DatabaseManager.getInstance().countStoredMedia("002");
				downloadCountView.setText(getActivity().getString(R.string.ghost_download_count, downloadCount));
				FileUtils.deleteFile(media.storePath);
			} else if (action.equals("com.yy.bluetooth.le.wakeuplight.intent.action.MEDIA_DOWNLOAD_START")) {
				// Download events are handled only for type 1 and album "002"; a start resets that
				// row's progress to 0 and passes the url to removeDownloading.
				int dataType = intent.getIntExtra("type", 0);
				if (dataType == 1) {
					Media media = (Media) intent.getSerializableExtra("data");
					if (media.albumCode.equals("002")) {
						adapter.updateProgress(media.code, 0);
						adapter.removeDownloading(media.url);
					}
				}
			} else if (action.equals("com.yy.bluetooth.le.wakeuplight.intent.action.MEDIA_DOWNLOAD_PROGRESS")) {
				int dataType = intent.getIntExtra("type", 0);
				if (dataType == 1) {
					Media media = (Media) intent.getSerializableExtra("data");
					if (media.albumCode.equals("002")) {
						int downloadProgress = intent.getIntExtra("progress", 0);
						adapter.updateProgress(media.code, downloadProgress);
					}
				}
			} else if (action.equals("com.yy.bluetooth.le.wakeuplight.intent.action.MEDIA_DOWNLOAD_COMPLETE")) {
				// Records the new file path in the list, clears the row progress by passing an
				// empty code, and recounts stored stories for the header.
				int dataType = intent.getIntExtra("type", 0);
				if (dataType == 1) {
					Media media = (Media) intent.getSerializableExtra("data");
					if (media.albumCode.equals("002")) {
						String path = intent.getStringExtra("path");
						int size = stories.size();
						for (int i = 0; i < size; i++) {
							Media item = stories.get(i);
							if (item.code.equals(media.code)) {
								stories.get(i).storePath = path;
								break;
							}
						}
						adapter.setItems(stories);
						adapter.updateProgress("", 0);
						downloadCount = DatabaseManager.getInstance().countStoredMedia("002");
						downloadCountView.setText(getActivity().getString(R.string.ghost_download_count, downloadCount));
					}
				}
			} else if (action.equals("com.yy.bluetooth.le.wakeuplight.intent.action.MEDIA_DOWNLOAD_FAIL")) {
				int dataType = intent.getIntExtra("type", 0);
				if (dataType == 1) {
					Media media = (Media) intent.getSerializableExtra("data");
					if (media.albumCode.equals("002")) {
						// Names the failed story in the toast and clears the row progress so the
						// item can be tapped again.
						showToast(getString(R.string.media_download_fail, media.name));
						adapter.updateProgress("", 0);
						adapter.notifyDataSetChanged();
					}
				}
			} else if (action.equals("com.yy.bluetooth.le.wakeuplight.intent.action.PAGE_STATE")) {
				// The page counts as visible only for onResume on tab 3; any other page event
				// hides it and pauses a playing story, with the light color flow turned off first.
				String state = intent.getStringExtra("pageState");
				int pageTab = intent.getIntExtra("pageTab", -1);
				if (state.equals("onResume") && pageTab == 3) {
					visibleToUser = true;
				} else {
					visibleToUser = false;
					if (playState == 1) {
						BroadcastSender.send(LightApplication.getInstance(), "com.yy.bluetooth.le.wakeuplight.intent.action.STORY_COLOR_FLOW", "storyColorFlow", false);
						playState = 2;
						try {
							((PageHome) getActivity()).getAlarmService().pauseMusic();
							playButton.setImageResource(R.drawable.icon_story_play);
						} catch (Exception e) {
						}
					}
				}
			} else if (action.equals("com.yy.bluetooth.le.wakeuplight.intent.action.BONG_TOUCH")) {
				// Works only while the page is visible and entered. Type 1 toggles play and type 2
				// skips ahead; with no current story the first stored one is used, and when none
				// is stored a download hint is shown.
				if (visibleToUser && enterClicked) {
					int which = intent.getIntExtra("type", 0);
					if (which == 1) {
						if (currentMedia == null) {
							currentMedia = DatabaseManager.getInstance().getFirstStoredMedia("002");
						}
						if (currentMedia != null) {
							togglePlay();
							showToast(R.string.bong_short_touch);
						} else {
							showToast(R.string.bong_play_story_download_hint);
						}
					} else if (which == 2) {
						if (currentMedia == null) {
							currentMedia = DatabaseManager.getInstance().getFirstStoredMedia("002");
						}
						if (currentMedia != null) {
							playNext();
							showToast(R.string.bong_long_touch);
						} else {
							showToast(R.string.bong_play_story_download_hint);
						}
					}
				}
			} else if (action.equals("com.yy.bluetooth.le.wakeuplight.intent.action.STOP_STORY")) {
				// Stops playback and saves where it stopped: progress 30 of 200 saves the code, 30
				// and 200 for onCreate to restore, while a finished story (progress == total)
				// clears the saved point.
				BroadcastSender.send(LightApplication.getInstance(), "com.yy.bluetooth.le.wakeuplight.intent.action.STORY_COLOR_FLOW", "storyColorFlow", false);
				playState = 3;
				try {
					if(progress == total){
						SettingsPrefs.setPauseStoryCode("");
						SettingsPrefs.setPauseStoryPosition(0);
						SettingsPrefs.setPauseStoryTotal(0);
					}else{
						SettingsPrefs.setPauseStoryCode(currentMedia.code);
						SettingsPrefs.setPauseStoryPosition(progress);
						SettingsPrefs.setPauseStoryTotal(total);
					}
					((PageHome) getActivity()).getAlarmService().stopStoryProgress();
					((PageHome) getActivity()).getAlarmService().stopPlay(false);
				} catch (Exception e) {
				}
			} else if (action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {// 某一播放状态下进行电话，电话结束继续播放
				// Ringing pauses only a playing story and marks pausedByCall; idle resumes only
				// that pause. Other call states change nothing. Each change is announced as a
				// MEDIA_PLAY_STATE broadcast.
				try {
					TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
					int callState = telephonyManager.getCallState();
					if (callState == TelephonyManager.CALL_STATE_RINGING) {
						if (playState == 1) {
							pausedByCall = true;
							((PageHome) getActivity()).getAlarmService().pauseMusic();
							playState = 2;
							BroadcastSender.send(LightApplication.getInstance(), "com.yy.bluetooth.le.wakeuplight.intent.action.MEDIA_PLAY_STATE", "code",
									currentMedia.code, "state", playState);
						}
					} else if (callState == TelephonyManager.CALL_STATE_IDLE) {
						if (playState == 2 && pausedByCall) {
							pausedByCall = false;
							((PageHome) getActivity()).getAlarmService().restartMusic();
							playState = 1;
							BroadcastSender.send(LightApplication.getInstance(), "com.yy.bluetooth.le.wakeuplight.intent.action.MEDIA_PLAY_STATE", "code",
									currentMedia.code, "state", playState);
						}
					}
				} catch (Exception e) {
				}
			} else if (action.equals("com.yy.bluetooth.le.wakeuplight.intent.action.MEDIA_LIGHT_EFFECT")) {
				// The light-effect tip appears only when no device address is saved.
				if (TextUtils.isEmpty(SettingsPrefs.getDeviceAddress())) {
					Toast.makeText(LightApplication.getInstance(), R.string.ghost_story_light_effect_tip, Toast.LENGTH_LONG)
							.show();
				}
			} else if (action.equals("com.yy.bluetooth.le.wakeuplight.intent.action.HOME_LOAD_STORY_FINISH")) {
				// The host finished loading stories, so the list is reread from the database
				// without a second API request.
				loadStories(false);
			}
		}
	};

	/**
	 * Handles adapter messages: what 100 opens the detail page, 101 downloads and 102 shares, each
	 * with the story in msg.obj; returning false leaves the message unmarked as handled.
	 */
	private class StoryMessageCallback implements Handler.Callback {

		public boolean handleMessage(Message msg) {
			Media media = (Media) msg.obj;
			switch (msg.what) {
			case 100:
				openDetail(media);
				break;
			case 101:
				downloadOrWarn(media);
				break;
			case 102:
				adapter.setMagicShare(false);
				shareMedia(media);
				break;
			default:
				break;
			}
			return false;
		}

		/**
		 * restart is false only when the tapped story is the current one, so the detail page keeps
		 * its position; any other story restarts there.
		 */
		private void openDetail(Media media) {
			boolean restart = true;
			if (currentMedia != null && media.code.equals(currentMedia.code)) {
				restart = false;
			}
			Intent intent = new Intent(getActivity(), PageGhostStoryDetail.class);
			intent.putExtra("media", media);
			intent.putExtra("restart", restart);
			intent.putExtra("playState", playState);
			intent.putExtra("progress", progress);
			intent.putExtra("total", total);
			startActivityForResult(intent, 200);
			visibleToUser = false;

			Utils.reportActionNoCheck(3, "ghost_story", media.name);
			AnalyticsTracker.trackEvent(getActivity(), "ghost_story_play", media.name);
		}

		/**
		 * Skips stories the adapter reports as downloading; on Wi-Fi the download starts at once,
		 * otherwise it waits for confirmation in a dialog.
		 */
		private void downloadOrWarn(final Media media) {
			if (adapter.isNotDownloading(media)) {
				if (Utils.isWifiConnected()) {
					startDownload(media);
				} else {
					DialogTxt dlg = new DialogTxt(getActivity(), R.style.Time_Theme_dialog);
					dlg.setMessageResId(R.string.delight_download_music_wifi);
					dlg.setButtonListener(new DialogTxt.ButtonListener() {
						
						@Override
						public void onConfirm() {
							startDownload(media);
						}
						
						@Override
						public void onCancel() {
						}
					});
					dlg.show();
				}
			}
		}
		
		/**
		 * The download is requested by broadcast and the url is recorded in the adapter, so repeat
		 * taps fail isNotDownloading until the start event removes it.
		 */
		private void startDownload(Media media) {
			AnalyticsTracker.trackEvent(getActivity(), "ghost_story_start_download", media.name);
			Utils.reportActionNoCheck(3, "ghost_story_download", media.name);

			BroadcastSender.send(LightApplication.getInstance(), "com.yy.bluetooth.le.wakeuplight.intent.action.MEDIA_DOWNLOAD", "data", media);
			adapter.addDownloading(media.url);
		}

		private void shareMedia(Media media) {
			new ShareStoryTask().executeOnExecutor(AppSession.getInstance().getExecutor(), media);
		}
	}

	/**
	 * Saves the server list to the database on the executor, then rereads the whole album so the
	 * list also holds stories stored before. An empty reply or any parse error returns null, which
	 * leaves the current list as it is.
	 */
	private class LoadStoriesTask extends AsyncTask<Object, Integer, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			return parseStories((JSONObject[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showStories((ArrayList<Media>) result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			apiLoading = false;
		}

		protected ArrayList<Media> parseStories(JSONObject... params) {
			try {
				ArrayList<Media> stories = ResponseParser.parseMediaList(params[0]);
				if (stories.size() > 0) {
					for (Media media : stories) {
						DatabaseManager.getInstance().saveMedia(media);
					}
					DatabaseManager.getInstance().clearNewFlags();
					return DatabaseManager.getInstance().getMediaByAlbum("002");
				}
			} catch (Exception e) {
				LogUtils.logError(TAG, e.toString(), e);
			}
			return null;
		}

		/**
		 * Puts new stories first, keeping the order within each group: [A old, B new, C old, D
		 * new] becomes [B, D, A, C] with a new count of 2. apiLoading is cleared even when nothing
		 * is shown.
		 */
		protected void showStories(ArrayList<Media> list) {
			if (list != null && list.size() > 0) {
				stories.clear();
				ArrayList<Media> newStories = new ArrayList<Media>();
				for (Media media : list) {
					if (media.isNew) {
						newStories.add(media);
					} else {
						stories.add(media);
					}
				}

				stories.addAll(0, newStories);
				adapter.setNewCount(newStories.size());
				adapter.setItems(stories);
			}
			apiLoading = false;
		}
	}

	/**
	 * Reads the album from the database on the executor, after clearing new flags, and shows it on
	 * the main thread.
	 */
	private class LoadLocalStoriesTask extends AsyncTask<Object, Integer, Object> {

		private boolean refreshAfterLoad;

		@Override
		protected Object doInBackground(Object... params) {
			return loadLocalStories((Boolean[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showLocalStories((ArrayList<Media>) result);
		}

		protected ArrayList<Media> loadLocalStories(Boolean... params) {
			// Stored in the background step and read in onPostExecute, which AsyncTask runs
			// afterwards.
			refreshAfterLoad = params[0];

			DatabaseManager.getInstance().clearNewFlags();
			return DatabaseManager.getInstance().getMediaByAlbum("002");
		}

		protected void showLocalStories(ArrayList<Media> list) {
			// Unlike showStories, an empty list is applied, which empties stories; the new-first
			// ordering is the same.
			if (list != null) {
				stories.clear();
				ArrayList<Media> newStories = new ArrayList<Media>();
				for (Media media : list) {
					if (media.isNew) {
						newStories.add(media);
					} else {
						stories.add(media);
					}
				}

				stories.addAll(0, newStories);
				adapter.setNewCount(newStories.size());
				adapter.setItems(stories);
			}

			// Only the first load chains into an API request; reloads after host loading or
			// broadcasts pass false.
			if (refreshAfterLoad) {
				requestStories();
			}
		}
	}

	/**
	 * Builds a share image off the main thread: the played-story count is drawn onto a background
	 * bitmap, a 280 by 294 scaled copy is made, and both go into the share request.
	 */
	private class ShareStoryTask extends AsyncTask<Media, Integer, SendMessageToWX.Req> {

		private Media media;

		@Override
		protected SendMessageToWX.Req doInBackground(Media... params) {
			return buildShareImage(params);
		}

		@Override
		protected void onPostExecute(SendMessageToWX.Req result) {
			onShareReady(result);
		}

		protected SendMessageToWX.Req buildShareImage(Media... params) {
			SendMessageToWX.Req wxReq = null;
			// Out-of-memory and other errors are logged and yield null, which onShareReady turns
			// into a failure toast.
			try {
				media = params[0];
				Bitmap bg = BitmapFactory.decodeResource(getResources(), R.drawable.bg_share_story);
				int count = DatabaseManager.getInstance().countPlayedMedia("002");
				String title = getString(R.string.share_story_has_play_count, count);
				Bitmap shareImage = BitmapUtil.drawText(bg, title);
				int sW = 280;
				int sH = 294;
				Bitmap imageForShare = Bitmap.createScaledBitmap(shareImage, sW, sH, true);
				wxReq = Utils.buildWeChatImageRequest(shareImage, imageForShare);
			} catch (OutOfMemoryError e) {
				Log.e(TAG, e.toString(), e);
			} catch (Exception e) {
				Log.e(TAG, e.toString(), e);
			}
			return wxReq;
		}

		/**
		 * media is set in the background step, so it is available here for the shared story's
		 * code.
		 */
		protected void onShareReady(final SendMessageToWX.Req wxReq) {
			if (wxReq != null) {
				shareStory(media.code, wxReq);
			} else {
				showToast(R.string.share_story_fail);
			}
		}
	}

	/**
	 * The share result callbacks post their toasts through handler, so the toasts appear on its
	 * thread whichever thread calls back. The story is marked shared in the database only on
	 * success.
	 */
	private void shareStory(final String code, SendMessageToWX.Req wxReq) {
		AppSession.getInstance().sendWxRequest(new AppSession.ResultCallback() {

			public void onSuccess() {
				handler.post(new Runnable() {

					public void run() {
						showToast(R.string.share_story_success);
					}
				});
				DatabaseManager.getInstance().markMediaShared(code);
			}

			public void onError() {
				handler.post(new Runnable() {

					public void run() {
						showToast(R.string.share_story_fail);
					}
				});
			}

			public void onCancel() {
				handler.post(new Runnable() {

					public void run() {
						showToast(R.string.share_story_cancel);
					}
				});
			}
		}, wxReq);
	}

}
