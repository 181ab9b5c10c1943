/*
 * Runs a screen that moves through five stages kept in `stage`: invite code (1), splash video (2),
 * intro (3), music mode (4) and voice mode (5). In music mode a MediaPlayer plays tracks from
 * `musicsByType`, which LoadMusicTask fills. SpectrumTask turns microphone samples into an FFT
 * peak that drives the bar drawing, the wave image and, in the "climax" stage, a pulsing BLE
 * light. CountdownTask times each stage and then advances it. In voice mode AmplitudeTask feeds
 * the mic widget and the light colour instead. Broadcasts from the host activity and the music
 * list screen drive tab switches, play, pause, delete and download updates, and each tab return
 * replays the saved stage.
 */
package com.yy.bluetooth.le.wakeuplight.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.yy.bluetooth.le.wakeuplight.LightApplication;
import com.yy.bluetooth.le.wakeuplight.PageDelightMusic;
import com.yy.bluetooth.le.wakeuplight.PageHome;
import com.yy.bluetooth.le.wakeuplight.R;
import com.yy.bluetooth.le.wakeuplight.broadcast.BroadcastSender;
import com.yy.bluetooth.le.wakeuplight.common.AppSession;
import com.yy.bluetooth.le.wakeuplight.common.LightConstants;
import com.yy.bluetooth.le.wakeuplight.common.SettingsPrefs;
import com.yy.bluetooth.le.wakeuplight.database.DatabaseManager;
import com.yy.bluetooth.le.wakeuplight.model.DelightMusic;
import com.yy.bluetooth.le.wakeuplight.service.IBleService;
import com.yy.bluetooth.le.wakeuplight.service.ShakeListener;
import com.yy.bluetooth.le.wakeuplight.util.AnalyticsTracker;
import com.yy.bluetooth.le.wakeuplight.util.FileUtils;
import com.yy.bluetooth.le.wakeuplight.util.LogUtils;
import com.yy.bluetooth.le.wakeuplight.util.Utils;
import com.yy.bluetooth.le.wakeuplight.widget.AudioCapture;
import com.yy.bluetooth.le.wakeuplight.widget.WidgetMic;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.jtransforms.fft.DoubleFFT_1D;

//高潮页面
public class DelightFragment extends BaseFragment
{
    /**
     * Log tag passed to every LogUtils.logError call in this class.
     */
    private static final String TAG = DelightFragment.class.getSimpleName();

    /**
     * Ten wave frames; updateWave picks one per 10-point band of change percentage, so index 0
     * covers 0–10% and index 9 covers anything above 90%.
     */
    private static final int[] waveIcons = {
            R.drawable.fg_music_wave_0,
            R.drawable.fg_music_wave_1,
            R.drawable.fg_music_wave_2,
            R.drawable.fg_music_wave_3,
            R.drawable.fg_music_wave_4,
            R.drawable.fg_music_wave_5,
            R.drawable.fg_music_wave_6,
            R.drawable.fg_music_wave_7,
            R.drawable.fg_music_wave_8,
            R.drawable.fg_music_wave_9,
    };

    /**
     * 1 invite, 2 splash, 3 intro, 4 music, 5 voice; set only by the show*Stage methods. It stays
     * 0 until the first stage is shown, and 0 matches no case in release or the receiver.
     */
    private int stage;
    /**
     * The first tab resume runs loadInitialState once; later resumes only re-show the view for the
     * saved stage.
     */
    private boolean loaded = false;

    private View inviteView;    //输入邀请码view
    private EditText inviteInput;   //输入框
    private View splashView;    //启动页
    private VideoView videoView;
    private View introView;     //引导页
    private View arrowView;
    private ImageView musicButton;  //音乐按钮
    private View mainView;      //主页面
    private ImageView voiceButton;  //voice按钮
    private View musicStateView;    //音乐状态
    private View musicTipView;      //音乐tip
    private ImageView noteView;     //音阶
    private TextView musicNameView; //音乐名
    private TextView tipStageView;  //tip title
    private TextView tipNameView;   //tip name
    private TextView stageTextView; //阶段title
    private TextView stageTimeView; //阶段时间
    private ImageView spectrumView; //频谱
    private ImageView waveGridView; //波
    private WidgetMic micView;      //麦克风

    private Animation arrowUpAnim;  //箭头动画
    private Animation tipAnim;      //tip动画

    /**
     * Created in onCreate on the main thread, so the Runnables posted here run on the main thread,
     * where views may be touched.
     */
    private Handler handler;

    /**
     * Wraps the bitmap made in SpectrumTask.onPreExecute; that bitmap is also spectrumView's
     * image, so drawing here shows on screen after invalidate.
     */
    private Canvas spectrumCanvas;
    private Paint barPaint;
    /**
     * Set in SpectrumTask.onPreExecute to 320dp in pixels; every bar is drawn over this full
     * height.
     */
    private int canvasHeight;
    /**
     * ceil(screenWidth / 36) so that 36 bars cover the whole width; the last bar is clipped to
     * screenWidth.
     */
    private int barWidth;
    private int screenWidth;

    /**
     * At most one player exists at a time: startPlayer releases the old instance before it creates
     * a new one.
     */
    private MediaPlayer player;

    /**
     * Loop flag read by SpectrumTask on its worker thread; clearing it, together with cancel, ends
     * the loop.
     */
    private boolean spectrumRunning = false; //是否显示频谱
    /**
     * Set as soon as playback is requested, before preparation; sent to PageDelightMusic as
     * "isPlaying".
     */
    private boolean playing = false;
    /**
     * Loop flag for AmplitudeTask; stopAmplitude and showVoiceStage clear it before cancelling the
     * task.
     */
    private boolean amplitudeRunning = false;

    private SpectrumTask spectrumTask;  //频谱任务
    private AmplitudeTask amplitudeTask; //声音任务

    /**
     * Keys "foreplay", "climax" and "followup". buildMusicMap puts the built-in asset track at
     * index 0 of each list; an empty musicStorePath marks an entry that cannot be played.
     */
    private HashMap<String, ArrayList<DelightMusic>> musicsByType; //高潮音乐map
    /**
     * Null until playNextMusic picks the first foreplay track or a DELIGHT_MUSIC_PLAY broadcast
     * supplies one.
     */
    private DelightMusic currentMusic; //当前播放的音乐

    /**
     * The stage key into musicsByType; it chooses the countdown length, the stage colour and
     * whether the light pulses.
     */
    private String currentType; //当前类型

    private ShakeListener shakeListener; //摇动监听
    private CountdownTask countdownTask; //计时任务
    /**
     * CountdownTask loop flag; it is cleared next to every cancel(true) so that an old countdown
     * cannot keep ticking.
     */
    private boolean countingDown; //正在计时吗

    /**
     * Music stream volume captured when the tab is left and restored on return; 0 means there is
     * nothing to restore.
     */
    private int savedVolume; //保存的音量

    /**
     * Makes release run once, although both onDestroy and the "onDestory" page state call it.
     */
    private boolean destroyed = false;

    /**
     * Only the first updateMusicInfo call shows the shake hint; later calls show stage tips.
     */
    private boolean firstTip = true; //第一次显示tip
    /**
     * pulseLight flips this on every call, so light-off writes alternate with colour writes.
     */
    private boolean colorToggle = false; //灯光
    /**
     * Selects one of three rows in LightConstants.presetColors (1→row 0, 2→row 1, 3→row 2);
     * SpectrumTask.onPreExecute resets it to 1.
     */
    private int colorIndex; //灯光索引
    /**
     * Counts low-change pulses; the colour only moves on when it reaches 5.
     */
    private int colorTick = 0; //灯光计数

    /**
     * Once HIDE_ARROW arrives the arrow animation is never started again, even when the intro is
     * re-shown.
     */
    private boolean arrowHidden = false; //箭头是否隐藏
    /**
     * Start index into LightConstants.colorTable for bar 0; drawSpectrum advances it by one each
     * frame so the colours scroll across the bars.
     */
    private int gradientOffset = 0; //梯度offset

    /**
     * Throttle timestamps shared by the tasks: spectrum frames about every 100 ms, wave images
     * every 300 ms, light pulses every 800 ms, amplitude updates every 500 ms.
     */
    private long lastSpectrumTime = 0; //频谱更新时间
    private long lastWaveTime = 0; //波更新时间
    private long lastPulseTime = 0; //灯亮时间
    private long lastAmpTime = 0; //声音更新时间

    /**
     * True only when the last PAGE_STATE was "onResume" with tab 0; BONG_TOUCH is ignored
     * otherwise.
     */
    private boolean onDelightTab = false; //在高潮tab上吗

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Runnables posted here go to the main thread's queue, so later view changes are safe to
        // make from them.
        handler=new Handler();
        // The receiver is registered for the fragment's whole life, not per view, and release
        // unregisters it exactly once.
        getActivity().registerReceiver(stateReceiver,createIntentFilter()); //注册接收管道广播
        // Capture is started once here and released in release(); the tasks only start and stop
        // recording on this shared instance.
        AudioCapture.getInstance().start(); //启动声音捕获
        musicsByType = new HashMap<>(); //高潮map
        // Created here, but the shake listener only starts in the delayed part of showMainStage
        // and stops in stopPlayback.
        shakeListener = new ShakeListener(this.getActivity()); //创建摇动
        shakeListener.setOnShakeListener(shakeCallback); //设置回调
        tipAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_delight_tip); //加载tip动画
        // When the animation ends the tip view is hidden, so a tip stays visible only for the
        // animation's length.
        tipAnim.setAnimationListener(new Animation.AnimationListener() //设置动画监听
        {
            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                musicTipView.setVisibility(View.GONE); //动画结束view消失
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // The layout is inflated without a parent; the fragment attaches the returned view itself.
        View view = inflater.inflate(R.layout.page_delight, null);
        inviteView = view.findViewById(R.id.page_delight_invite);
        inviteInput = (EditText) view.findViewById(R.id.page_delight_invite_input);
        splashView =  view.findViewById(R.id.page_delight_splash);
        videoView = (VideoView) view.findViewById(R.id.page_delight_video);
        introView = view.findViewById(R.id.page_delight_intro);
        arrowView = view.findViewById(R.id.page_delight_arrow);
        musicButton = (ImageView) view.findViewById(R.id.page_delight_music);
        mainView = view.findViewById(R.id.page_delight_main);
        voiceButton = (ImageView) view.findViewById(R.id.page_delight_voice);
        musicStateView = view.findViewById(R.id.page_delight_music_state);
        noteView = (ImageView) view.findViewById(R.id.page_delight_note);
        musicNameView = (TextView) view.findViewById(R.id.page_delight_music_name);
        musicTipView = view.findViewById(R.id.page_delight_music_tip);
        tipStageView = (TextView) view.findViewById(R.id.page_delight_music_tip_stage);
        tipNameView = (TextView) view.findViewById(R.id.page_delight_music_tip_name);
        stageTextView = (TextView) view.findViewById(R.id.page_delight_stage_txt);
        stageTimeView = (TextView) view.findViewById(R.id.page_delight_stage_time);
        spectrumView = (ImageView) view.findViewById(R.id.page_delight_spectrum);
        waveGridView = (ImageView) view.findViewById(R.id.page_delight_wave_grid);
        micView = (WidgetMic) view.findViewById(R.id.page_delight_mic);

        // One listener serves all four clickable views and tells them apart by view id.
        musicButton.setOnClickListener(clickListener);
        voiceButton.setOnClickListener(clickListener);
        musicStateView.setOnClickListener(clickListener);
        view.findViewById(R.id.page_delight_enter).setOnClickListener(clickListener);

        arrowUpAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.arrow_up);

        // The display width in pixels sizes the spectrum bitmap and the bar width in SpectrumTask.
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;

        videoView.setVideoURI(Uri.parse("android.resource://com.yy.bluetooth.le.wakeuplight/2131034113"));
        // When the splash video finishes, both splash views are hidden; if the intro was already
        // seen the screen goes straight to music mode, otherwise to the intro, which marks it seen
        // for next time.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                videoView.setVisibility(View.GONE);
                splashView.setVisibility(View.GONE);
                if (SettingsPrefs.hadIntro()) //播放完视频后跳转对应界面
                {
                	AnalyticsTracker.trackEvent(getActivity(), "delight_style", "default");
                    showMainStage();
                }
                else
                {
                    showIntroStage();
                }
            }
        });

        inviteInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // The watcher stays attached in every stage, but it only checks codes while the
                // invite stage is showing.
                if (stage == 1) //第一阶段验证
                {
                    String code = s.toString();
                    // Only input of exactly four characters is checked; shorter input waits for
                    // more typing.
                    if (code.length() == 4)
                    {
                        boolean success = false;
                        // Linear scan of the accepted codes; the first exact match is saved and
                        // ends the loop.
                        for (String c : LightConstants.musicCodes)
                        {
                            if (c.equals(code))
                            {
                                success = true;
                                SettingsPrefs.setVerification(code); //保存验证码
                                break;
                            }
                        }
                        if (success) //验证成功
                        {
                            AnalyticsTracker.trackEvent(getActivity(), "delight_invite_code", code);
                            hideKeyboard();
                            // The 300 ms delay gives the keyboard time to hide before the invite
                            // view goes and the splash starts.
                            handler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    inviteView.setVisibility(View.GONE);
                                    showSplashStage();
                                }
                            }, 300);
                        }
                        else //验证失败
                        {
                        	showToast(R.string.delight_invite_code_wrong);
                            // Clearing the text fires afterTextChanged again with an empty string,
                            // which the length check ignores.
                            s.clear();
                        }
                    }
                }
            }
        });

        return view;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Frees the receiver, player and audio capture when the fragment itself is destroyed.
        release();
    }

    //释放资源
    private synchronized void release()
    {
        // The guard makes a second call a no-op; after the first call the receiver is already
        // unregistered.
        if (!destroyed)
        {
            destroyed = true;
            getActivity().unregisterReceiver(stateReceiver); //反注册广播
            // Music mode stops playback and releases the player; voice mode ends the amplitude
            // loop.
            if (stage == 4) //正在播放高潮音乐
            {
                stopPlayback(true);
            }
            else if (stage == 5) //正在录音
            {
                stopAmplitude();
            }
            // Releases the player even when it was paused or kept from an earlier music mode.
            if (player != null)
            {
                player.release(); //暂停或录音阶段也释放播放器
            }
            // Matches the AudioCapture start in onCreate.
            AudioCapture.getInstance().release(); //释放audio
        }
    }

    //创建广播过滤器
    private IntentFilter createIntentFilter()
    {
        // Each action added here has a branch in stateReceiver; an action not added here never
        // reaches it.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.yy.bluetooth.le.wakeuplight.intent.action.PAGE_STATE");
        filter.addAction("com.yy.bluetooth.le.wakeuplight.intent.action.DELIGHT_ENTER");
        filter.addAction("com.yy.bluetooth.le.wakeuplight.intent.action.HIDE_ARROW");
        filter.addAction("com.yy.bluetooth.le.wakeuplight.intent.action.DELETE_DELIGHT_MUSIC");
        filter.addAction("com.yy.bluetooth.le.wakeuplight.intent.action.MEDIA_DOWNLOAD_COMPLETE");
        filter.addAction("com.yy.bluetooth.le.wakeuplight.intent.action.DELIGHT_MUSIC_PLAY");
        filter.addAction("com.yy.bluetooth.le.wakeuplight.intent.action.DELIGHT_MUSIC_PAUSE");
        filter.addAction("com.yy.bluetooth.le.wakeuplight.intent.action.DELIGHT_MUSIC_REPLAY");
        filter.addAction("com.yy.bluetooth.le.wakeuplight.intent.action.BONG_TOUCH");
        return filter;
    }

    //加载初始状态
    private void loadInitialState()
    {
        // The track list loads on the shared executor, and the map is filled on the main thread in
        // onPostExecute; playNextMusic later reads these lists.
        new LoadMusicTask().executeOnExecutor(AppSession.getInstance().getExecutor()); //加载音乐列表
        // All stage views are hidden first so that only the splash is visible when it starts.
        inviteView.setVisibility(View.GONE);
        splashView.setVisibility(View.GONE);
        introView.setVisibility(View.GONE);
        mainView.setVisibility(View.GONE);
        showSplashStage();
    }

    //隐藏键盘
    private void hideKeyboard()
    {
        // With no focused view there is no window token to pass, so nothing is hidden.
        if (getActivity().getCurrentFocus() != null)
        {
            InputMethodManager inputManager = (InputMethodManager)
                    getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    //主页页面=>邀请码页
    private void showInviteStage()
    {
        // The invite stage uses the light theme; every other stage except voice switches to dark.
        stage = 1;
        inviteView.setVisibility(View.VISIBLE); //显示邀请码
        ((PageHome) getActivity()).setDarkTheme(false);
    }

    //邀请码页=>启动页
    private void showSplashStage()
    {
        // Calling start again after videoView.pause resumes the splash video.
        stage = 2;
        splashView.setVisibility(View.VISIBLE); //显示启动页
        videoView.start(); //开始播放视频
        ((PageHome) getActivity()).setDarkTheme(true);
    }

    //启动页=>先引导页
    private void showIntroStage()
    {
        // The intro is marked seen as soon as it is shown, so the next video completion goes
        // straight to music mode.
        stage = 3;
        ((PageHome) getActivity()).setDarkTheme(true);
        SettingsPrefs.setHadIntro(true);
        introView.setVisibility(View.VISIBLE);
        // The arrow animates only until HIDE_ARROW has been received.
        if (!arrowHidden)
        {
            arrowView.startAnimation(arrowUpAnim); //播放上升动画
        }
    }

    //gotit=>mainview
    private void showMainStage()
    {
        // The views change at once; playback, spectrum, shake and countdown start 200 ms later in
        // a posted Runnable. Any exception there is only logged, and the steps after it are
        // skipped.
        stage = 4;
        mainView.setVisibility(View.VISIBLE); //显示主页
        spectrumView.setVisibility(View.VISIBLE); //显示频谱
        waveGridView.setVisibility(View.VISIBLE); //显示格子
        micView.setVisibility(View.GONE); //不显示mic
        mainView.setBackgroundColor(Color.rgb(0, 0, 0));
        ((PageHome) getActivity()).setDarkTheme(true); //设置成黑色主题
        musicButton.setImageResource(R.drawable.icon_delight_music_pressed); //显示pressed的音乐图片
        voiceButton.setImageResource(R.drawable.icon_delight_voice); //显示normal的voice图片
        musicStateView.setVisibility(View.VISIBLE); //显示
        stageTextView.setVisibility(View.VISIBLE);
        stageTimeView.setVisibility(View.VISIBLE);
        // The note animation is stopped again in showVoiceStage.
        AnimationDrawable anim = (AnimationDrawable) noteView.getBackground(); //播放音符动画
        anim.start();
        // Ends a running voice-mode loop so the two tasks do not both drive the light and the
        // recording.
        stopAmplitude();
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // With no track yet, playNextMusic picks the first foreplay track; otherwise
                    // the current track restarts from the beginning, because updateMusicInfo
                    // always builds a new player.
                    if (currentMusic == null)
                    {
                        playNextMusic(); //播放下一首
                    }
                    else
                    {
                        updateMusicInfo(false); //更新音乐信息
                        writeStageColor(currentType); //阶段颜色
                    }
                    // The old task leaves its loop through isCancelled even after the new task's
                    // onPreExecute sets this shared flag back to true, and its spectrumTask ==
                    // this check keeps it from stopping the new task's recording.
                    spectrumRunning = false;
                    if (spectrumTask != null
                            && spectrumTask.getStatus() != AsyncTask.Status.FINISHED)
                    {
                        spectrumTask.cancel(true);
                    }
                    spectrumTask = new SpectrumTask(); //创建频谱任务
                    spectrumTask.executeOnExecutor(AppSession.getInstance().getExecutor());
                    shakeListener.start(); //开始监听摇动
                    // Each entry into music mode restarts the stage countdown at its full length,
                    // for example 30 minutes for foreplay.
                    if (countdownTask != null
                            && countdownTask.getStatus() != AsyncTask.Status.FINISHED)
                    {
                        countingDown = false;
                        countdownTask.cancel(true);
                    }
                    countdownTask = new CountdownTask(); //播放计时任务
                    countdownTask.executeOnExecutor(AppSession.getInstance().getExecutor());
                }
                catch (Exception e)
                {
                    LogUtils.logError(TAG, e.toString(), e);
                }
            }
        }, 200);
    }

    //停止播放
    private void stopPlayback(boolean mustRelease)
    {
        // Shaking is ignored outside music playback.
        shakeListener.stop(); //停止摇动监听
        try
        {
            // Only a playing player is stopped and reset; a paused one is left as it is.
            // mustRelease is true only from release().
            if (player != null && player.isPlaying())
            {
                player.stop(); //停止播放
                player.reset();
                if (mustRelease)
                {
                    player.release(); //释放
                }
            }
        }
        catch (Exception e)
        {
        }
        // The spectrum task is cancelled even when the player call above throws, because that
        // exception is swallowed.
        spectrumRunning = false;
        if (spectrumTask != null && spectrumTask.getStatus() != AsyncTask.Status.FINISHED)
        {
            spectrumTask.cancel(true);
        }
        // INVISIBLE rather than GONE keeps the layout space of the spectrum and wave views.
        spectrumView.setVisibility(View.INVISIBLE); //不显示频谱
        waveGridView.setVisibility(View.INVISIBLE);
        if (countdownTask != null && countdownTask.getStatus() != AsyncTask.Status.FINISHED)
        {
            countingDown = false;
            countdownTask.cancel(true);
        }
    }

    //声音页
    private void showVoiceStage()
    {
        // Passing false keeps the player object so that release() can free it later.
        stopPlayback(false);
        stage = 5; //阶段5
        spectrumView.setVisibility(View.GONE); //不显示频谱
        waveGridView.setVisibility(View.GONE);
        micView.setVisibility(View.VISIBLE); //显示mic
        mainView.setVisibility(View.VISIBLE);
        mainView.setBackgroundResource(R.drawable.bg_delight); //显示高潮背景图片
        ((PageHome) getActivity()).setDarkTheme(false); //恢复到浅色主题
        musicButton.setImageResource(R.drawable.icon_delight_music); //显示normal音乐图片
        voiceButton.setImageResource(R.drawable.icon_delight_voice_pressed); //pressed的voice
        stageTextView.setVisibility(View.GONE);
        stageTimeView.setVisibility(View.GONE);
        musicStateView.setVisibility(View.GONE);
        musicTipView.setVisibility(View.GONE);
        AnimationDrawable anim = (AnimationDrawable) noteView.getBackground(); //停止音符动画
        anim.stop();
        // After 200 ms any earlier amplitude task is cancelled and a new one starts capturing.
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                amplitudeRunning = false;
                if (amplitudeTask != null && amplitudeTask.getStatus() != AsyncTask.Status.FINISHED)
                {
                    amplitudeTask.cancel(true);
                }
                amplitudeTask = new AmplitudeTask(); //启动声音采集任务
                amplitudeTask.executeOnExecutor(AppSession.getInstance().getExecutor());
            }
        }, 200);
    }

    //停止采集麦克风
    private void stopAmplitude()
    {
        // Clearing the flag lets the loop end even if cancel(true) comes too late to interrupt it.
        amplitudeRunning = false;
        if (amplitudeTask != null && amplitudeTask.getStatus() != AsyncTask.Status.FINISHED)
        {
            amplitudeTask.cancel(true);
        }
        micView.setVisibility(View.GONE);
    }

    //绘制频谱
    private void drawSpectrum(double peak, double changePercent)
    {
        // Draws 36 bars, one per FFT bin, each filling the full canvas height; peak and
        // changePercent are only passed on to updateWave.
        for (int i = 0; i < 36; i++)
        {
            // Colours rotate with gradientOffset: for example, with offset 3, bar 0 uses table
            // entry 3 and bar i uses entry (3 + i) mod the table length.
            int num = (gradientOffset + i) % LightConstants.colorTable.length;
            int[] colorValue = LightConstants.colorTable[num];
            int color = Color.argb(0xff, //alpha
                    colorValue[0], //red
                    colorValue[1], //green
                    colorValue[2]); //blue
            barPaint.setColor(color);
            int left = i * barWidth;
            int right = left + barWidth;
            // For example, a screen width of 1000 gives barWidth ceil(27.78) = 28, so 36 bars span
            // 1008 px and the last bar is clipped to 1000.
            if (right > screenWidth)
            {
                right = screenWidth;
            }
            int top = 0;
            int bottom = canvasHeight;
            // Same colour with alpha 0, so each bar fades out at its top and bottom.
            int borderColor = Color.argb(0x00, //alpha
                    colorValue[0], //red
                    colorValue[1], //green
                    colorValue[2]); //blue
            int[] shaderColor = new int[]
            {
                    borderColor, //0% 透明
                    color, //30%
                    color, //70%
                    borderColor //100% 透明
            };
            // Fully transparent at 0% and 100% of the height and solid from 30% to 70%, which
            // gives each bar a soft vertical glow.
            float[] position = new float[]{0.0f, 0.3f, 0.7f, 1.0f}; //线性梯度位置
            LinearGradient linearGradientShader =
                    new LinearGradient(left, top, left, bottom, shaderColor,
                            position, Shader.TileMode.REPEAT); //创建线性梯度
            barPaint.setShader(linearGradientShader);
            RectF rectF = new RectF(left, top, right, bottom);
            spectrumCanvas.drawRect(rectF, barPaint);
        }
        // Drawing on the bitmap's Canvas does not redraw the ImageView, so it has to be
        // invalidated.
        spectrumView.invalidate(); //更新频谱
        updateWave(peak, changePercent); //更新波

        // At about one frame per 100 ms the colours shift one position per frame and wrap back to
        // index 0 at the table's end.
        gradientOffset++;
        if (gradientOffset == LightConstants.colorTable.length)
        {
            gradientOffset = 0;
        }
    }

    //更新波形图
    private void updateWave(double peak, double changePercent)
    {
        long currentUpdateTime = System.currentTimeMillis();
        // Calls come about every 100 ms, so this 300 ms throttle changes the wave image at most on
        // every third frame.
        if (currentUpdateTime - lastWaveTime > 300)
        {
            // The branches are checked in order, so each band is a half-open range (10k, 10k+10];
            // for example 35% shows waveIcons[3] and 250% falls through to waveIcons[9].
            if (changePercent <= 10)
            {
                waveGridView.setImageResource(waveIcons[0]);
            }
            else if (changePercent > 10 && changePercent <= 20)
            {
                waveGridView.setImageResource(waveIcons[1]);
            }
            else if (changePercent > 20 && changePercent <= 30)
            {
                waveGridView.setImageResource(waveIcons[2]);
            }
            else if (changePercent > 30 && changePercent <= 40)
            {
                waveGridView.setImageResource(waveIcons[3]);
            }
            else if (changePercent > 40 && changePercent <= 50)
            {
                waveGridView.setImageResource(waveIcons[4]);
            }
            else if (changePercent > 50 && changePercent <= 60)
            {
                waveGridView.setImageResource(waveIcons[5]);
            }
            else if (changePercent > 60 && changePercent <= 70)
            {
                waveGridView.setImageResource(waveIcons[6]);
            }
            else if (changePercent > 70 && changePercent <= 80)
            {
                waveGridView.setImageResource(waveIcons[7]);
            }
            else if (changePercent > 80 && changePercent <= 90)
            {
                waveGridView.setImageResource(waveIcons[8]);
            }
            else
            {
                waveGridView.setImageResource(waveIcons[9]);
            }
            lastWaveTime = currentUpdateTime;
        }
    }

    //灯光闪烁
    private void pulseLight(double peak, double changePercent)
    {
        // Runs on SpectrumTask's worker thread, not the main thread. If there is no BLE service
        // nothing is written and colorToggle does not flip.
        IBleService service = ((PageHome) getActivity()).getBleService();
        try
        {
            if (service != null)
            {
                // Every other call turns the light off, so on- and off-writes alternate about
                // every 800 ms.
                if (colorToggle)
                {
                	((PageHome) getActivity()).getBleService().writeColor("",0, 0, 0, 0); //关闭灯
                }
                else
                {
                    //根据波动大小确定频率
                    if (changePercent <= 100)
                    {
                    	colorTick++;
                    	if(colorTick==5)
                    	{
                        	colorTick=0;
	                        if(colorIndex==1)
	                        {
	                        	colorIndex=2;
	                        }
	                        else if(colorIndex==2)
	                        {
	                        	colorIndex=3;
	                        }
	                        else
	                        {
	                        	colorIndex=1;
	                        }
                    	}
                    }
                    else if (changePercent > 100 && changePercent <= 300) //1=>2=>3=>1
                    {
                		// Medium changes (100–300%) advance the colour forward on every on-pulse
                		// and reset the low-change counter.
                		colorTick=0;
                        if(colorIndex==1)
                        {
                        	colorIndex=2;
                        }
                        else if(colorIndex==2)
                        {
                        	colorIndex=3;
                        }
                        else
                        {
                        	colorIndex=1;
                        }
                    }
                    else //1=>3=>2=>1
                    {
                		// Large changes (above 300%) step backward, 1→3→2→1, on every on-pulse.
                		colorTick=0;
                        if(colorIndex==1)
                        {
                        	colorIndex=3;
                        }
                        else if(colorIndex==2)
                        {
                        	colorIndex=1;
                        }
                        else
                        {
                        	colorIndex=2;
                        }
                    }
                    // colorIndex is always 1, 2 or 3 here, so exactly one preset row is written.
                    switch(colorIndex)
                    {
                    case 1:
                    	((PageHome) getActivity()).getBleService().writeColor("",
                    		LightConstants.presetColors[0][0], LightConstants.presetColors[0][1], LightConstants.presetColors[0][2], 30);
                    	break;
                    case 2:
                    	((PageHome) getActivity()).getBleService().writeColor("",
                    		LightConstants.presetColors[1][0], LightConstants.presetColors[1][1], LightConstants.presetColors[1][2], 30);
                    	break;
                    case 3:
                    	((PageHome) getActivity()).getBleService().writeColor("",
                    		LightConstants.presetColors[2][0], LightConstants.presetColors[2][1], LightConstants.presetColors[2][2], 30);
                    	break;
                    }
                }
                // An exception from a write skips this flip, so the next call repeats the same
                // on/off choice.
                colorToggle = !colorToggle;
            }
        }
        catch(Exception e)
        {
            LogUtils.logError(TAG, e.toString(), e);
        }
    }

    //声音回调
    private void onAmplitude(float prevAmp, float currentAmp)
    {
        // Runs on the main thread from AmplitudeTask's progress callback.
        micView.setAmplitude(currentAmp);
        updateLightColor(prevAmp, currentAmp); //更新灯光
    }

    //播放下一首
    private void playNextMusic()
    {
        // Used when a track finishes, on a bong short touch, when a file is missing and when the
        // current track is deleted; it stays within currentType's list.
        if (currentMusic != null)
        {
            ArrayList<DelightMusic> list = musicsByType.get(currentType);
            int currentIndex = 0;
            // Finds the current track by its non-empty store path; if none matches, the search
            // starts from index 0.
            for (int i = 0; i < list.size(); i++)
            {
                if (!TextUtils.isEmpty(list.get(i).musicStorePath) && !TextUtils.isEmpty(currentMusic.musicStorePath) && list.get(i).musicStorePath.equals(currentMusic.musicStorePath))
                {
                    currentIndex = i;
                    break;
                }
            }
            int index = currentIndex;
            boolean hasNext = false;
            // Picks the next entry that has a store path. For example, for [asset, A with empty
            // path, B with a path] and current asset, i=1 is skipped and B is chosen; from B there
            // is no next entry, so it wraps to 0.
            for (int i = currentIndex + 1; i < list.size(); i++)
            {
                index = i;
                if (!TextUtils.isEmpty(list.get(i).musicStorePath))
                {
                    hasNext = true;
                    break;
                }
            }
            if (hasNext)
            {
                currentIndex = index;
            }
            else
            {
                // Index 0 is the built-in asset entry that buildMusicMap puts first.
                currentIndex = 0;
            }
            currentMusic = musicsByType.get(currentType).get(currentIndex);
        }
        else
        {
            // The first play of a session always starts with the built-in foreplay track and sets
            // the stage colour.
            currentMusic = musicsByType.get("foreplay").get(0); //播放第一个音乐
            currentType = "foreplay";
            writeStageColor(currentType); //写入阶段颜色
        }
        // Lets other screens, such as the music list, mark the track now playing.
        BroadcastSender.send(LightApplication.getInstance(),
                "com.yy.bluetooth.le.wakeuplight.intent.action.DELIGHT_MUSIC_PLAY_NEXT", "currentMusicPath", currentMusic.musicStorePath);
        updateMusicInfo(false);
    }

    //更新音乐信息
    private void updateMusicInfo(boolean changeStage)
    {
        // Shows at most one tip and then always calls startPlayer, so calling this restarts
        // playback of currentMusic.
        musicNameView.setText(currentMusic.musicName);
        String tip = "";
        // The very first call shows the shake hint, even when a stage change caused it.
        if (firstTip) //第一次显示tip
        {
            firstTip = false;
            tip = getString(R.string.delight_shake_change); //摇动改变音乐
            tipStageView.setText(tip);
            tipNameView.setText(currentMusic.musicName);
            musicTipView.setVisibility(View.VISIBLE);
            musicTipView.startAnimation(tipAnim); //播放tip动画
        }
        else if (changeStage) //改变阶段
        {
            // On a stage change the full stage name is shown with the current track name, and the
            // tip animation hides it again when it ends.
            if(currentMusic.type.equals("foreplay"))
            {
            	tip = getString(R.string.delight_foreplay_stage); //设置前戏阶段
            }
            else if(currentMusic.type.equals("climax"))
            {
            	tip = getString(R.string.delight_climax_stage); //设置高潮阶段
            }
            else if(currentMusic.type.equals("followup"))
            {
            	tip = getString(R.string.delight_followup_stage); //设置跟踪阶段
            }
            tipStageView.setText(tip);
            tipNameView.setText(currentMusic.musicName);
            musicTipView.setVisibility(View.VISIBLE);
            musicTipView.startAnimation(tipAnim);
        }
        else
        {
            // Without a stage change no tip is shown here.
            if(currentMusic.type.equals("foreplay"))
            {
                tip = getString(R.string.delight_foreplay_stage_short); //设置前戏阶段
            }
            else if(currentMusic.type.equals("climax"))
            {
                tip = getString(R.string.delight_climax_stage_short); //设置高潮阶段
            }
            else if(currentMusic.type.equals("followup"))
            {
                tip = getString(R.string.delight_followup_stage_short); //设置跟踪阶段
            }
        }
        startPlayer(); //开始播放音乐
    }

    private void startPlayer()
    {
        // Set before preparation, so "isPlaying" reads true even if loading then fails.
        playing = true;
        try
        {
            // Builds a new player for each track, so the listeners always belong to the current
            // instance.
            if (player != null && player.isPlaying())
            {
                player.stop(); //停止播放器
                player.reset();
            }
            if (player != null)
            {
                player.release(); //释放旧播放器
            }
            player = new MediaPlayer(); //重新创建播放器
            player.setAudioStreamType(AudioManager.STREAM_MUSIC); //音乐播放
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
            {
                @Override
                public void onPrepared(MediaPlayer mp)
                {
                    // Playback begins only once the player reports it is prepared.
                    mp.start(); //准备好后开始播放
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                @Override
                public void onCompletion(MediaPlayer mp)
                {
                    // Tracks play on one after another within the current stage; the stage only
                    // changes through the countdown, a shake or a broadcast.
                    playNextMusic(); //播放下一首
                }
            });
            boolean fileExist = false;
            // Assets are packed inside the application package, so they are opened through a
            // descriptor with a start offset and length rather than by path.
            if (currentMusic.musicStorePath.startsWith("assets://")) //assets文件
            {
                String url = currentMusic.musicStorePath.substring("assets://".length());
                //从assets中读取播放文件
                AssetFileDescriptor fd = getActivity().getAssets().openFd(url);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // After setDataSource has the descriptor range, the asset descriptor is closed.
                fd.close();
                fileExist = true;
            }
            else //文件
            {
                File file = new File(currentMusic.musicStorePath);
                // A vanished file has its path cleared in the map and in the database, so later
                // searches skip it; then the next track is tried.
                if (!file.exists()) //not exist
                {
                    int size = musicsByType.get(currentMusic.type).size();
                    for (int i = 0; i < size; i++)
                    {
                        if (currentMusic.id == musicsByType.get(currentMusic.type).get(i).id)
                        {
                            musicsByType.get(currentMusic.type).get(i).musicStorePath = "";
                            break;
                        }
                    }
                    //更新数据库中的地址
                    DatabaseManager.getInstance().updateDelightMusicPath(currentMusic.musicId,
                            currentMusic.type, "");
                }
                else
                {
                    fileExist = true;
                    player.setDataSource(currentMusic.musicStorePath); //设置播放数据地址
                }
            }
            if (fileExist)
            {
                // Synchronous prepare on the calling thread, that is the main thread; the
                // OnPreparedListener then starts playback.
                player.prepare(); //准备播放
            }
            else
            {
                // playNextMusic calls updateMusicInfo, which calls startPlayer again, so each
                // missing file leads to one more attempt on the next entry.
                playNextMusic(); //文件不存在播放下一首
            }
        }
        catch(Exception e)
        {
            LogUtils.logError(TAG, e.toString(), e);
        }
    }

    //暂停播放
    private void pausePlayer()
    {
        playing = false;
        try
        {
            // Pausing only applies to a player that is playing; the playing flag is cleared in
            // every case.
            if (player != null && player.isPlaying())
            {
                player.pause();
            }
        }
        catch(Exception e)
        {
            LogUtils.logError(TAG, e.toString(), e);
        }
    }

    //继续播放
    private void resumePlayer()
    {
        playing = true;
        try
        {
            // start() on a paused player resumes from where it stopped.
            if (player != null)
            {
                player.start();
            }
        }
        catch(Exception e)
        {
            LogUtils.logError(TAG, e.toString(), e);
        }
    }

    //更新灯光
    private void updateLightColor(float prevAmp, float currentAmp)
    {
        // Amplitudes below 40 leave the light unchanged.
        if (currentAmp < 40f) //小于阀值
        {
            return;
        }
        if (((PageHome) getActivity()).getBleService() != null)
        {
            try
            {
                int[] color = null;
                // Eight bands pick the preset: 40–50 → 0, then 5-wide bands up to 75–80 → 6, and
                // 80 or more → 7. For example 62 falls in 60–65 and writes colorPresets[3].
                if (currentAmp >= 40f && currentAmp < 50f)
                {
                    color = LightConstants.colorPresets[0];
                }
                else if (currentAmp >= 50f && currentAmp < 55f)
                {
                    color = LightConstants.colorPresets[1];
                }
                else if (currentAmp >= 55f && currentAmp < 60f)
                {
                    color = LightConstants.colorPresets[2];
                }
                else if (currentAmp >= 60f && currentAmp < 65f)
                {
                    color = LightConstants.colorPresets[3];
                }
                else if (currentAmp >= 65f && currentAmp < 70f)
                {
                    color = LightConstants.colorPresets[4];
                }
                else if (currentAmp >= 70f && currentAmp < 75f)
                {
                    color = LightConstants.colorPresets[5];
                }
                else if (currentAmp >= 75f && currentAmp < 80f)
                {
                    color = LightConstants.colorPresets[6];
                }
                else
                {
                    color = LightConstants.colorPresets[7];
                }
                //写入颜色
                ((PageHome) getActivity()).getBleService().writeColor("",
                        color[0], color[1], color[2], 30);
            }
            catch(Exception e)
            {
                LogUtils.logError(TAG, e.toString(), e);
            }
        }
    }

    //写入阶段颜色
    private void writeStageColor(String type)
    {
        // Foreplay and followup get fixed colours; "climax" writes nothing here, because its light
        // comes from pulseLight in the spectrum loop.
        if (((PageHome) getActivity()).getBleService() != null)
        {
            try
            {
                if(type.equals("foreplay"))
                {
                    ((PageHome) getActivity()).getBleService().writeColor("",
                    		LightConstants.defaultColor[0], LightConstants.defaultColor[1], LightConstants.defaultColor[2], 30);
                }
                else if(type.equals("followup"))
                {
                    ((PageHome) getActivity()).getBleService().writeColor("",
                    		LightConstants.defaultBright[0], LightConstants.defaultBright[1], LightConstants.defaultBright[2], 30);
                }
            }
            catch(Exception e)
            {
                LogUtils.logError(TAG, e.toString(), e);
            }
        }
    }

    //切换到下一阶段
    private void switchToNextStage()
    {
        // Runs when a countdown ends. After followup the light is reset and no new music or
        // countdown starts, so the current list keeps playing.
        if (currentType.equals("followup"))
        {
            ((PageHome) getActivity()).resetColor(); //重置颜色
        }
        else
        {
            // Moves forward one stage: foreplay → climax → followup.
            if (currentType.equals("foreplay"))
            {
                currentType = "climax";
            }
            else
            {
                currentType = "followup";
            }
            writeStageColor(currentType);
            // A new stage always starts at its built-in track at index 0.
            currentMusic = musicsByType.get(currentType).get(0); //获取音乐并播放
            BroadcastSender.send(LightApplication.getInstance(),
            		"com.yy.bluetooth.le.wakeuplight.intent.action.DELIGHT_MUSIC_PLAY_NEXT", "currentMusicPath", currentMusic.musicStorePath);
            // Passing true shows the stage-name tip, unless this is the very first tip.
            updateMusicInfo(true); //更新音乐信息
            // Reached from the finished countdown's posted Runnable, so the old task is normally
            // already FINISHED; either way a fresh countdown starts for the new stage.
            if (countdownTask != null
                    && countdownTask.getStatus() != AsyncTask.Status.FINISHED)
            {
                countingDown = false;
                countdownTask.cancel(true);
            }
            countdownTask = new CountdownTask();
            countdownTask.executeOnExecutor(AppSession.getInstance().getExecutor());
        }
    }

    //周期阶段
    private void cycleStage()
    {
        // Unlike switchToNextStage this wraps around, followup → foreplay; a shake or a bong long
        // touch triggers it.
        if (currentType.equals("foreplay"))
        {
            currentType = "climax";
        }
        else if(currentType.equals("climax"))
        {
            currentType = "followup";
        }
        else
        {
            currentType = "foreplay";
        }
        // The colour is written before playback so the light changes with the music.
        writeStageColor(currentType);
        currentMusic = musicsByType.get(currentType).get(0); //获取音乐并播放
        BroadcastSender.send(LightApplication.getInstance(),
            "com.yy.bluetooth.le.wakeuplight.intent.action.DELIGHT_MUSIC_PLAY_NEXT", "currentMusicPath", currentMusic.musicStorePath);
        updateMusicInfo(true); //更新音乐信息
        // Each cycle restarts the countdown at the new stage's full length.
        if (countdownTask != null
            && countdownTask.getStatus() != AsyncTask.Status.FINISHED)
        {
            countingDown = false;
            countdownTask.cancel(true);
        }
        countdownTask = new CountdownTask();
        countdownTask.executeOnExecutor(AppSession.getInstance().getExecutor());
    }

    //加载音乐任务
    private class LoadMusicTask extends AsyncTask<Void, Void, ArrayList<DelightMusic>>
    {
        @Override
        protected ArrayList<DelightMusic> doInBackground(Void... params)
        {
            // The database read runs on the executor thread; the map is built on the main thread
            // in onPostExecute.
            return fetchMusics(params);
        }

        @Override
        protected void onPostExecute(ArrayList<DelightMusic> result)
        {
            buildMusicMap(result);
        }

        protected ArrayList<DelightMusic> fetchMusics(Void... params)
        {
            return DatabaseManager.getInstance().getAllDelightMusic(); //获取所有音乐
        }

        /**
         * Every list starts with a built-in asset track, so index 0 of each type always exists for
         * stage switches. Database rows are added after it, and rows of any other type are
         * dropped.
         */
        protected void buildMusicMap(ArrayList<DelightMusic> result)
        {
            ArrayList<DelightMusic> foreplay = new ArrayList<>(); //前戏
            DelightMusic defaultFp = new DelightMusic();
            defaultFp.isDefault = true;
            defaultFp.musicName = getString(R.string.delight_music_one);
            defaultFp.musicStorePath = "assets://audio/delight_foreplay.mp3";
            defaultFp.type = "foreplay";
            foreplay.add(defaultFp);

            ArrayList<DelightMusic> climax = new ArrayList<>(); //高潮
            DelightMusic defaultCm = new DelightMusic();
            defaultCm.isDefault = true;
            defaultCm.musicName = getString(R.string.delight_music_two);
            defaultCm.musicStorePath = "assets://audio/delight_climax.mp3";
            defaultCm.type = "climax";
            climax.add(defaultCm);

            ArrayList<DelightMusic> followup = new ArrayList<>(); //跟踪
            DelightMusic defaultFu = new DelightMusic();
            defaultFu.isDefault = true;
            defaultFu.musicName = getString(R.string.delight_music_three);
            defaultFu.musicStorePath = "assets://audio/delight_followup.mp3";
            defaultFu.type = "followup";
            followup.add(defaultFu);

            for (DelightMusic dm : result)
            {
                if (dm.type.equals("foreplay"))
                {
                    foreplay.add(dm);
                }
                else if (dm.type.equals("climax"))
                {
                    climax.add(dm);
                }
                else if (dm.type.equals("followup"))
                {
                    followup.add(dm);
                }
            }
            // put replaces whole lists, so entries whose store paths were changed earlier in the
            // session are discarded.
            musicsByType.put("foreplay", foreplay);
            musicsByType.put("climax", climax);
            musicsByType.put("followup", followup);
        }
    }

    //频谱任务
    private class SpectrumTask extends AsyncTask<Void, Double, Void>
    {
        /**
         * The last published peak; the first value seeds it so that the first change reads 0%.
         */
        private double prevValue;
        /**
         * The last peak used for a light pulse, kept apart from prevValue because pulses run every
         * 800 ms rather than every 100 ms.
         */
        private double prevPeak;
        private DoubleFFT_1D fftProcessor;

        @Override
        protected void onPreExecute()
        {
            // Runs on the main thread before the loop, so it may touch views and reset the shared
            // throttle times and light state.
            spectrumRunning = true;
            prevPeak = 0;
            prevValue = 0;
            gradientOffset = 0;
            lastSpectrumTime = 0;
            lastWaveTime = 0;
            lastPulseTime = 0;
            // A new bitmap is made for each run and set as spectrumView's image; drawSpectrum
            // paints on it through spectrumCanvas.
            canvasHeight = Utils.dpToPx(320);
            barWidth = (int)Math.ceil(screenWidth / 36f);
            // The FFT size of 36 matches the 36 samples read per loop and the 36 bars drawn.
            fftProcessor = new DoubleFFT_1D(36);
            Bitmap bitmap = Bitmap.createBitmap(screenWidth,
                canvasHeight, Bitmap.Config.ARGB_8888);
            spectrumCanvas = new Canvas(bitmap);
            barPaint = new Paint();
            // The blur softens the bar edges on top of the vertical gradient.
            BlurMaskFilter blurFilter = new BlurMaskFilter(5, BlurMaskFilter.Blur.NORMAL);
            barPaint.setMaskFilter(blurFilter);
            barPaint.setPathEffect(new CornerPathEffect(20));
            spectrumView.setImageBitmap(bitmap);
            colorIndex = 1;
            colorTick = 0;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            return runSpectrum(params);
        }

        @Override
        protected void onProgressUpdate(Double... values)
        {
            onSpectrumProgress(values);
        }

        /**
         * Runs on the main thread. For example, prevValue 0.5 and peak 0.8 give |0.3| / 0.5 × 100
         * = 60%, which selects waveIcons[5].
         */
        protected void onSpectrumProgress(Double... values)
        {
            super.onProgressUpdate(values);
            if (prevValue == 0)
            {
                prevValue = values[0];
            }
            double offset = Math.abs(values[0] - prevValue);
            // A zero previous peak would divide by zero, so silence is reported as 0%.
            double percent = prevValue == 0 ? 0 : offset / prevValue * 100; //静音时为0
            drawSpectrum(values[0], percent);
            prevValue = values[0];
        }

        /**
         * Returns 0 for null or empty input; otherwise the largest signed value, so negative FFT
         * parts never count as the peak.
         */
        private double findMax(double[] fft)
        {
            double max = 0;
            if (fft != null && fft.length > 0)
            {
                max = fft[0];
                for (int f = 1, length = fft.length; f < length; f++)
                {
                    if (fft[f] > max)
                    {
                        max = fft[f];
                    }
                }
            }
            return max;
        }

        protected Void runSpectrum(Void... params)
        {
            try
            {
                // The buffers are reused each pass; realForward overwrites toTransform in place
                // with its packed real and imaginary output.
                short[] buffer = new short[36];
                double[] toTransform = new double[36];
                AudioCapture.getInstance().startRecording();
                // Loops until the flag is cleared or the task is cancelled; cancellation is what
                // stops a replaced task, because the new one sets the flag true again.
                while (spectrumRunning && !isCancelled()) //被新任务取代时退出
                {
                    AudioCapture.getInstance().read(buffer, 0, 36);
                    for (int i = 0; i < 36; i++)
                    {
                        // Scales 16-bit samples to about -1..1 so that peaks are comparable across
                        // frames.
                        toTransform[i] = buffer[i] / 32767.0;  //缩小
                    }
                    fftProcessor.realForward(toTransform); //FFT
                    double maxFFT = findMax(toTransform); //获取fftresult里面最大值就可以
                    long currentUpdateTime = System.currentTimeMillis();
                    //刷新绘制频谱图形数据
                    if (currentUpdateTime - lastSpectrumTime > 100)
                    {
                        publishProgress(maxFFT);
                        lastSpectrumTime = currentUpdateTime;
                    }
                    //高潮阶段
                    if (currentType.equals("climax")
                            && currentUpdateTime - lastPulseTime > 800)
                    {
                        if (prevPeak == 0)
                        {
                            prevPeak = maxFFT;
                        }
                        double offset = Math.abs(maxFFT - prevPeak);
                        double percent = prevPeak == 0 ? 0 : offset / prevPeak * 100; //静音时为0
                        pulseLight(maxFFT, percent);
                        prevPeak = maxFFT;
                        lastPulseTime = currentUpdateTime;
                    }
                }
                // Capture is shared, so a task that has been replaced must not stop the recording
                // its successor has started.
                if (spectrumTask == this) //已被新任务取代时不停止录音
                {
                    AudioCapture.getInstance().stopRecording();
                }
            }
            catch (Exception e)
            {
                LogUtils.logError(TAG, e.toString(), e);
            }
            return null;
        }
    }

    //计时任务
    private class CountdownTask extends AsyncTask<Void, Integer, Void>
    {
        /**
         * Counts down in 1000 ms steps from the stage length; the progress callback reads this
         * field rather than the published value.
         */
        private int remainingMs;

        @Override
        protected void onPreExecute()
        {
            // Sets the shared flag that the previous task's loop also reads; the previous task is
            // stopped by cancel(true).
            countingDown = true;
            if (currentType.equals("foreplay"))
            {
                // Foreplay lasts 30 × 60 × 1000 = 1,800,000 ms; climax and followup 600,000 ms
                // each.
                remainingMs = 30 * 60 * 1000;
                stageTextView.setText(getString(R.string.delight_music_list_foreplay));
                stageTimeView.setText("(" + Utils.formatDuration(remainingMs) + ")");
            }
            else if (currentType.equals("climax"))
            {
                remainingMs = 10 * 60 * 1000;
                stageTextView.setText(getString(R.string.delight_music_list_climax));
                stageTimeView.setText("(" + Utils.formatDuration(remainingMs) + ")");
            }
            else if (currentType.equals("followup"))
            {
                remainingMs = 10 * 60 * 1000;
                stageTextView.setText(getString(R.string.delight_music_list_followup));
                stageTimeView.setText("(" + Utils.formatDuration(remainingMs) + ")");
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            onCountdownProgress(values);
        }

        @Override
        protected void onPostExecute(Void result)
        {
            onCountdownDone(result);
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            return runCountdown(params);
        }

        /**
         * Relabels the stage each tick; after the first tick of foreplay it shows the time for
         * 1,799,000 ms.
         */
        protected void onCountdownProgress(Integer... values)
        {
            super.onProgressUpdate(values);
            if (currentType.equals("foreplay"))
            {
                stageTextView.setText(getString(R.string.delight_music_list_foreplay));
                stageTimeView.setText("(" + Utils.formatDuration(remainingMs) + ")");
            }
            else if (currentType.equals("climax"))
            {
                stageTextView.setText(getString(R.string.delight_music_list_climax));
                stageTimeView.setText("(" + Utils.formatDuration(remainingMs) + ")");
            }
            else if (currentType.equals("followup"))
            {
                stageTextView.setText(getString(R.string.delight_music_list_followup));
                stageTimeView.setText("(" + Utils.formatDuration(remainingMs) + ")");
            }
        }

        /**
         * Only a task that runs to the end gets here; a cancelled AsyncTask calls onCancelled
         * instead, so cancelling never advances the stage.
         */
        protected void onCountdownDone(Void result)
        {
            countingDown = false;
            // The 200 ms delay lets this task finish before switchToNextStage starts a new
            // countdown.
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    switchToNextStage(); //切换到下一阶段
                }
            }, 200);
        }

        protected Void runCountdown(Void... params)
        {
            try
            {
                // cancel(true) interrupts the sleep; the exception is swallowed and the loop ends
                // early.
                while (countingDown && remainingMs > 0)
                {
                    Thread.sleep(1000);
                    remainingMs -= 1000;
                    publishProgress(remainingMs);
                }
            }
            catch (Exception e)
            {
            }
            return null;
        }
    }

    private class AmplitudeTask extends AsyncTask<Void, Float, Void>
    {
        private float lastAmp;

        @Override
        protected void onPreExecute()
        {
            // Resets the throttle so the first amplitude is published at once.
            amplitudeRunning = true;
            lastAmpTime = 0;
            lastAmp = 0;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            return pollAmplitude(params);
        }

        @Override
        protected void onProgressUpdate(Float... values)
        {
            onAmpProgress(values);
        }

        protected Void pollAmplitude(Void... params)
        {
            try
            {
                AudioCapture.getInstance().startRecording(); //开始声音捕获
                // Polls continuously but publishes at most every 500 ms; a replaced task leaves
                // through isCancelled, since its successor sets the shared flag back to true.
                while (amplitudeRunning && !isCancelled()) //被新任务取代时退出
                {
                    float amp = AudioCapture.getInstance().getAmplitude();
                    long currentUpdateTime = System.currentTimeMillis();
                    if (currentUpdateTime - lastAmpTime > 500)
                    {
                        publishProgress(amp);
                        lastAmpTime = currentUpdateTime;
                        lastAmp = amp;
                    }
                }
                // A replaced task must not stop the recording its successor is using.
                if (amplitudeTask == this) //已被新任务取代时不停止录音
                {
                    AudioCapture.getInstance().stopRecording(); //停止声音捕获
                }
            }
            catch (Exception e)
            {
                LogUtils.logError(TAG, e.toString(), e);
            }
            return null;
        }

        protected void onAmpProgress(Float... values)
        {
            super.onProgressUpdate(values);
            // Runs on the main thread and passes the stored previous amplitude with the new one.
            onAmplitude(lastAmp, values[0]);
        }
    }

    private ShakeListener.OnShakeListener shakeCallback = new ShakeListener.OnShakeListener()
    {
        @Override
        public void onShake()
        {
            // Shakes only change the stage in music mode; in other stages they are ignored.
            if (stage == 4)
            {
                // 摇动事件
            	AnalyticsTracker.trackEvent(getActivity(), "delight_shake", currentType);
                cycleStage(); //切换阶段
            }
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.page_delight_music:
                	AnalyticsTracker.trackEvent(getActivity(), "delight_style", "music");
                	// The arguments to reportAction are passed as they stand.
                	Utils.reportAction(2, "delight_music",  "");
                    showMainStage();
                    break;
                case R.id.page_delight_voice:
                	AnalyticsTracker.trackEvent(getActivity(), "delight_style", "voice");
                	Utils.reportAction(2, "delight_voice", "");
                    showVoiceStage();
                    break;
                case R.id.page_delight_enter:
                    // This fragment's own receiver handles DELIGHT_ENTER by leaving the intro for
                    // music mode.
                    BroadcastSender.send(LightApplication.getInstance(), "com.yy.bluetooth.le.wakeuplight.intent.action.DELIGHT_ENTER");
                    break;
                case R.id.page_delight_music_state:
                	AnalyticsTracker.trackEvent(getActivity(), "delight_enter_music");
                    Intent intent = new Intent(getActivity(), PageDelightMusic.class);
                    // The music list screen gets the whole map, the current path and the play
                    // state, and it reports changes back through the broadcasts handled below.
                    intent.putExtra("musics", musicsByType);
                    intent.putExtra("currentMusicPath", currentMusic.musicStorePath);
                    intent.putExtra("isPlaying", playing);
                    startActivity(intent); //启动高潮音乐页面
                    break;
            }
        }
    };

    private BroadcastReceiver stateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (action.equals("com.yy.bluetooth.le.wakeuplight.intent.action.PAGE_STATE"))
            {
                String state = intent.getStringExtra("pageState");
                // The host's destroy state is matched under the spelling "onDestory".
                if (state.equals("onDestory"))
                {
                    release();
                }
                else
                {
                    int tab = intent.getIntExtra("pageTab", -1);
                    // Only "onResume" on tab 0 counts as being on this tab; any other state or tab
                    // counts as leaving it.
                    if (state.equals("onResume") && tab == 0)
                    {
                        onDelightTab = true;
                    }
                    else
                    {
                        onDelightTab = false;
                    }
                    if (onDelightTab)
                    {
                        if (!loaded)
                        {
                            loaded = true;
                            loadInitialState();
                        }
                        else
                        {
                            // Hides every stage view and then re-shows the saved stage; the show
                            // methods restart their tasks and players.
                            inviteView.setVisibility(View.GONE);
                            splashView.setVisibility(View.GONE);
                            introView.setVisibility(View.GONE);
                            mainView.setVisibility(View.GONE);
                            switch (stage)
                            {
                                case 1:
                                    showInviteStage();
                                    break;
                                case 2:
                                    showSplashStage();
                                    break;
                                case 3:
                                    showIntroStage();
                                    break;
                                case 4:
                                    showMainStage();
                                    break;
                                case 5:
                                    showVoiceStage();
                                    break;
                            }
                        }
                        // Restores the music volume saved when the tab was left. For example,
                        // leaving at 7 and returning restores 7 even if it was changed on another
                        // tab.
                        if (savedVolume > 0)
                        {
                            AudioManager audioManager =
                                    (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
                        }
                    }
                    else
                    {
                        // Leaving the tab stops the work of the current stage; the intro (3) needs
                        // nothing stopped.
                        switch (stage)
                        {
                            case 1:
                                hideKeyboard(); //隐藏键盘
                                break;
                            case 2:
                                videoView.pause(); //暂停视频
                                break;
                            case 4:
                                stopPlayback(false); //停止播放
                                break;
                            case 5:
                                stopAmplitude(); //停止采集声音
                                break;
                        }
                        AudioManager audioManager =
                                (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
                        // Saved on every leave, so the latest level wins.
                        savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    }
                }
            }
            else if (action.equals("com.yy.bluetooth.le.wakeuplight.intent.action.DELIGHT_ENTER"))
            {
                introView.setVisibility(View.GONE);
                AnalyticsTracker.trackEvent(getActivity(), "delight_style", "default");
                showMainStage();
            }
            else if (action.equals("com.yy.bluetooth.le.wakeuplight.intent.action.HIDE_ARROW"))
            {
                arrowView.clearAnimation();
                // The arrow stays hidden for the rest of this fragment's life.
                arrowView.setVisibility(View.GONE);
                arrowHidden = true;
            }
            else if (action.equals("com.yy.bluetooth.le.wakeuplight.intent.action.DELETE_DELIGHT_MUSIC"))
            {
                DelightMusic music = (DelightMusic) intent.getSerializableExtra("music");
                // If the deleted track is playing, playback skips to the next one first, while its
                // path still matches in the search.
                if (!TextUtils.isEmpty(currentMusic.musicStorePath) && music.musicStorePath.equals(currentMusic.musicStorePath))
                {
                    playNextMusic(); //播放下一首
                }
                String storePath = music.musicStorePath;
                int size = musicsByType.get(music.type).size();
                for (int i = 0; i < size; i++)
                {
                    // Entries are matched by id, and the path is cleared rather than the entry
                    // removed, so list indexes stay the same.
                    if (music.id == musicsByType.get(music.type).get(i).id)
                    {
                        musicsByType.get(music.type).get(i).musicStorePath = "";
                        break;
                    }
                }
                //更新数据库
                DatabaseManager.getInstance().updateDelightMusicPath(music.musicId, music.type, "");
                try
                {
                    // Canonical paths resolve ".." and links, so a file is deleted only if it
                    // really sits directly in a "song" folder under the app's external or internal
                    // files directory; other paths only have their record cleared.
                    File parent = new File(storePath).getCanonicalFile().getParentFile(); //只删除下载目录song中的文件
                    if (new File(LightApplication.getInstance().getExternalFilesDir(null), "song").getCanonicalFile().equals(parent)
                            || new File(LightApplication.getInstance().getFilesDir(), "song").getCanonicalFile().equals(parent))
                    {
                        FileUtils.deleteFile(storePath); //删除文件
                    }
                }
                catch (IOException e)
                {
                    LogUtils.logError(TAG, e.toString(), e);
                }
                // Tells listeners that removal has finished, giving the music id and type.
                BroadcastSender.send(LightApplication.getInstance(),
                        "com.yy.bluetooth.le.wakeuplight.intent.action.DELETE_DELIGHT_MUSIC_COMPLETE", "musicId", music.id, "type", music.type);
            }
            else if (action.equals("com.yy.bluetooth.le.wakeuplight.intent.action.MEDIA_DOWNLOAD_COMPLETE"))
            {
                int type = intent.getIntExtra("type", 0);
                // Only download type 2 belongs to this screen; the new path makes the matching
                // entry playable in playNextMusic.
                if (type == 2)
                {
                    DelightMusic music = (DelightMusic) intent.getSerializableExtra("data");
                    String path = intent.getStringExtra("path");
                    int size = musicsByType.get(music.type).size();
                    for (int i = 0; i < size; i++)
                    {
                        if (music.id == musicsByType.get(music.type).get(i).id)
                        {
                            musicsByType.get(music.type).get(i).musicStorePath = path;
                            break;
                        }
                    }
                }
            }
            else if(action.equals("com.yy.bluetooth.le.wakeuplight.intent.action.DELIGHT_MUSIC_PLAY"))
            {
            	boolean changeStage=false;
                DelightMusic music = (DelightMusic) intent.getSerializableExtra("music");
                // A track from another stage switches the stage and restarts its countdown; a
                // track from the same stage keeps the running countdown.
                if(!currentType.equals(music.type))
                {
                	changeStage=true;
                }
                currentType = music.type;
                currentMusic = music;
                writeStageColor(currentType);
                // Passing false means no stage tip, unless this is the very first tip.
                updateMusicInfo(false);
                if(changeStage) //更换阶段
                {
                    if (countdownTask != null
                    	&& countdownTask.getStatus() != AsyncTask.Status.FINISHED)
                    {
                    	countingDown = false;
                    	countdownTask.cancel(true);
                    }
                    countdownTask = new CountdownTask();
                    countdownTask.executeOnExecutor(AppSession.getInstance().getExecutor());
                }
            }
            else if (action.equals("com.yy.bluetooth.le.wakeuplight.intent.action.DELIGHT_MUSIC_PAUSE"))
            {
            	pausePlayer(); //暂停播放
            }
            else if (action.equals("com.yy.bluetooth.le.wakeuplight.intent.action.DELIGHT_MUSIC_REPLAY"))
            {
            	resumePlayer(); //重新播放
            }
            else if(action.equals("com.yy.bluetooth.le.wakeuplight.intent.action.BONG_TOUCH"))
            {
				int type = intent.getIntExtra("type", 0);
				// Touches only act while this tab is showing music mode: type 1 skips to the next
				// track and type 2 cycles the stage.
				if (onDelightTab && stage == 4)
				{
					if (type == 1)
					{
						playNextMusic(); //播放下一首
						try
						{
							// Counts entries with a store path, including the built-in one; a
							// count of 1 means only the built-in track is there, so a download
							// hint for the stage is shown.
							int downloadCount = 0;
							for (DelightMusic dm :  musicsByType.get(currentType))
							{
								if (!TextUtils.isEmpty(dm.musicStorePath))
								{
									downloadCount++;
								}
							}
							if (downloadCount > 1)
							{
								showToast(R.string.bong_short_touch);
							}
							else
							{
								if (currentType.equals("foreplay"))
								{
									showToast(R.string.bong_delight_music_download_hint_foreplay);
								}
								else if (currentType.equals("climax"))
								{
									showToast(R.string.bong_delight_music_download_hint_climax);
								}
								else if (currentType.equals("followup"))
								{
									showToast(R.string.bong_delight_music_download_hint_followup);
								}
							}
						}
						catch (Exception e1)
						{

						}
					}
					else if (type == 2)
					{
						// Moves to the next stage (wrapping after followup) and confirms with a
						// toast.
						cycleStage();
						showToast(R.string.bong_long_touch);
					}
				}
			}
        }
    };
}
