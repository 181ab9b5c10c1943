/*
 * Intro page that plays a video bundled in the app's resources and links out to a store page. The
 * cover and play button start hidden; onPrepared reveals them, the play button hides them and
 * starts the video, and onCompletion shows the replay button. Each button press is reported to
 * both AnalyticsTracker and Utils.reportActionNoCheck before it acts.
 */
package com.yy.bluetooth.le.wakeuplight;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.yy.bluetooth.le.wakeuplight.util.AnalyticsTracker;
import com.yy.bluetooth.le.wakeuplight.util.Utils;

public class PageGhostStoryIntro extends BaseActivity {

	private View backView;
	private View playButton;
	private View buyButton;
	private ImageView replayButton;
	private ImageView videoCover;
	private VideoView videoView;
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.page_ghost_story_intro_back:
				// Playback is stopped before finishing so the video does not keep running while
				// the page closes.
				videoView.stopPlayback();
				finish();
				break;
				
			case R.id.page_ghost_story_intro_play:
				AnalyticsTracker.trackEvent(PageGhostStoryIntro.this, "ghost_story_intro", "play_video");
				Utils.reportActionNoCheck(2, "ghost_story_play_video", "");
				// Both the play button and the cover are hidden so the video surface shows.
				playButton.setVisibility(View.GONE);
				videoCover.setVisibility(View.GONE);
				videoView.start();
				break;
				
			case R.id.page_ghost_story_intro_replay:
				AnalyticsTracker.trackEvent(PageGhostStoryIntro.this, "ghost_story_intro", "replay_video");
				Utils.reportActionNoCheck(2, "ghost_story_replay_video", "");
				// The replay button hides itself; onCompletion shows it again at the end of the
				// next run.
				replayButton.setVisibility(View.GONE);
				videoView.start();
				break;
				
			case R.id.page_ghost_story_intro_buy:
				AnalyticsTracker.trackEvent(PageGhostStoryIntro.this, "ghost_story_intro", "to_website");
				Utils.reportActionNoCheck(2, "ghost_story_to_website", "");
				Utils.openUrl(PageGhostStoryIntro.this, "http://www.store.example");
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.reportActionNoCheck(1, "ghost_story_intro", "");
		setContentView(R.layout.page_ghost_story_intro);
		backView = findViewById(R.id.page_ghost_story_intro_back);
		playButton = findViewById(R.id.page_ghost_story_intro_play);
		buyButton = findViewById(R.id.page_ghost_story_intro_buy);
		replayButton = (ImageView) findViewById(R.id.page_ghost_story_intro_replay);
		videoCover = (ImageView) findViewById(R.id.page_ghost_story_intro_video_cover);
		videoView = (VideoView) findViewById(R.id.page_ghost_story_intro_video);
		backView.setOnClickListener(clickListener);
		playButton.setOnClickListener(clickListener);
		replayButton.setOnClickListener(clickListener);
		buyButton.setOnClickListener(clickListener);
		
		// An android.resource URI naming the package and a numeric resource id.
		Uri videoUri = Uri.parse("android.resource://com.yy.bluetooth.le.wakeuplight/2131034112");
		videoView.setVideoURI(videoUri);
		
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				replayButton.setVisibility(View.VISIBLE);
			}
		});
		// The cover and play button appear only once the player reports it is prepared, so play
		// cannot be pressed before the video can start.
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				videoCover.setVisibility(View.VISIBLE);
				playButton.setVisibility(View.VISIBLE);
			}
		});
		
		// All three overlays start hidden; the prepared and completion listeners are what later
		// show them.
		videoCover.setVisibility(View.GONE);
		playButton.setVisibility(View.GONE);
		replayButton.setVisibility(View.GONE);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
	}
}
