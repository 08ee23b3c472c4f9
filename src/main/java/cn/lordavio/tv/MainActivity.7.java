package cn.lordavio.tv;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    static final int PINK = Color.rgb(251, 114, 153);
    final Handler ui = new Handler(Looper.getMainLooper());
    LinearLayout chrome;
    FrameLayout playback;
    TextView status, clock, holdHint;
    SurfaceView surface;
    SeekBar seek;
    Button timeJumpButton, pauseButton, previousButton, nextButton, rateButton, recommendationButton;
    Button playerFavorite, playerDanmakuButton, playerDislikeButton, playerSupportButton;
    EpisodeGrid playerEpisodeGrid;
    /**
     * -1 means no seek preview is pending; while it is 0 or more, hideChrome leaves the controls
     * up.
     */
    int seekPreview = -1;
    boolean prepared = false, ended = false, controlsVisible = true, resuming = false, buffering = false, wantPlaying = false;
    boolean quietTransition, cleanViewing, renderedCurrent;
    long transitionStartedAt;
    JSONObject current;
    JSONArray episodes;
    DanmakuView danmakuView;
    MediaPlayer player;
    TvUpdater updates;
    int videoWidth, videoHeight, sleepEpisode;
    long lastSeekAt;
    View playerSupportReturnFocus;
    MemoryProfile memory;
    Recommendations recommendations;
    final SeasonAdvance seasonAdvance = new SeasonAdvance(this); final DiscoveryQueue discoveryQueue = new DiscoveryQueue(this);
    final PlaybackRecovery recovery = new PlaybackRecovery(); QualityChange qualityChange;
    String qualityMessage = "";
    String primaryVideoId = "";
    int episode = 1;
    float speed = 1;
    long pendingSeek = 0;
    String failure = "";
    long lastProgressWrite = 0;
    /**
     * Controls hide only during steady playback. Anything pending (failure, buffering, recovery,
     * quality change, episode picker, overlay, seek preview or confirm hold) keeps them visible so
     * its state stays on screen.
     */
    final Runnable hideChrome = () -> { if (!confirmEligible && player != null && prepared && player.isPlaying() && hasWindowFocus() && failure.isEmpty() && !buffering && !recovery.active() && qualityChange == null && !episodeSelectionVisible() && playerOverlay() == null && seekPreview < 0) hideControls(); };
    /**
     * The recovery timeout fails playback only if recovery is still active when it fires; a
     * recovery that has already finished makes it a no-op.
     */
    final Runnable stallTimeout = this::playbackTimedOut; final Runnable recoveryTimeout = () -> { if (recovery.active()) failPlayback("恢复超时", true); };
    String qualityNote = "";

    /**
     * Every method here calls framework APIs added in level 21.
     */
    static final class Modern21 {
        static void buttonStyle(View view) { view.setStateListAnimator(null); view.setElevation(0); }
        static void elevation(View view, float value) { view.setElevation(value); }
        static void tint(SeekBar bar, int color) { bar.setProgressTintList(ColorStateList.valueOf(color)); }
        /**
         * 1 and 3 are the AudioAttributes constants USAGE_MEDIA and CONTENT_TYPE_MOVIE.
         */
        static void audio(MediaPlayer player) { player.setAudioAttributes(new AudioAttributes.Builder().setUsage(1).setContentType(3).build()); }
    }

    private static final class QualityChange {
        /**
         * position and duration are restored into the clock when the source is switched for a new
         * quality. restoring is the only field that changes after construction.
         */
        final int position, selection, duration; final String videoId; final boolean canRestore; boolean restoring;
        QualityChange(int selection, int position, int duration, String videoId, boolean canRestore) { this.selection=selection; this.position=position; this.duration=duration; this.videoId=videoId; this.canRestore=canRestore; }
    }

    void startPlayer(JSONObject show, JSONArray list, int first, long offset) {
        // The layout listener refits the video only when width or height changes, not when the
        // view merely moves. Controls start visible and clean viewing is off for each new series.
        if (updates != null) updates.pause(); rememberEpisodeTotal(show.optString("id"), list.length()); recovery.newSeries(); recommendations.resetSample(); recommendations.shown(show); persistRecommendations(); current = show; episodes = list; seekPreview = -1; controlsVisible = true; cleanViewing = false; playback = new FrameLayout(this); playback.setBackgroundColor(Color.BLACK); playback.setKeepScreenOn(true); playback.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> { if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) fitVideo(videoWidth, videoHeight); });
        surface=new SurfaceView(this); surface.setFocusable(true); surface.setFocusableInTouchMode(true); surface.setContentDescription("播放画面，确认显示播放控制"); surface.setOnClickListener(v -> openPlayerControls()); playback.addView(surface, new FrameLayout.LayoutParams(-1,-1,Gravity.CENTER));
        danmakuView=new DanmakuView(this); playback.addView(danmakuView,new FrameLayout.LayoutParams(-1,-1));
        chrome=column(); chrome.setPadding(dp(28),dp(12),dp(28),dp(14)); chrome.setBackgroundColor(0xdd18191c);
        LinearLayout info=row(); status=text("准备播放…",19,Color.WHITE); status.setSingleLine(); status.setEllipsize(TextUtils.TruncateAt.END); info.addView(status,new LinearLayout.LayoutParams(0,-2,1)); clock=text("00:00 / 00:00",15,Color.WHITE); info.addView(clock); timeJumpButton=button("跳转时间", this::openTimeLocator, true); timeJumpButton.setTextSize(14); timeJumpButton.setPadding(dp(10),0,dp(10),0); LinearLayout.LayoutParams jump=new LinearLayout.LayoutParams(-2, dp(44)); jump.leftMargin=dp(12); info.addView(timeJumpButton,jump); refreshTimeJump(); playerFavorite=button("收藏", () -> toggleFavorite(playerFavorite, current, true), true); playerFavorite.setTextSize(14); playerFavorite.setPadding(dp(10),0,dp(10),0); playerFavorite.setMinWidth(dp(88)); refreshFavorite(playerFavorite, current, true); LinearLayout.LayoutParams favorite=new LinearLayout.LayoutParams(-2, dp(44)); favorite.leftMargin=dp(8); info.addView(playerFavorite,favorite); playerDanmakuButton=button("弹幕：关", this::toggleDanmaku, true); playerDanmakuButton.setTextSize(14); playerDanmakuButton.setPadding(dp(10),0,dp(10),0); LinearLayout.LayoutParams danmaku=new LinearLayout.LayoutParams(-2, dp(44)); danmaku.leftMargin=dp(8); info.addView(playerDanmakuButton,danmaku); applyDanmakuPreferences(); playerDislikeButton=button("不想看", () -> discoveryQueue.openDislikeMenu(playerDislikeButton), true); playerDislikeButton.setTextSize(14); playerDislikeButton.setPadding(dp(10),0,dp(10),0); LinearLayout.LayoutParams dislike=new LinearLayout.LayoutParams(-2, dp(44)); dislike.leftMargin=dp(8); info.addView(playerDislikeButton,dislike); chrome.addView(info);
        seek=new SeekBar(this); seek.setContentDescription("播放进度，左右定位，上键到跳转时间和收藏，确认暂停或继续"); Modern21.tint(seek, PINK); chrome.addView(seek,new LinearLayout.LayoutParams(-1,dp(44)));
        LinearLayout buttons=row(); ArrayList<Button> controlButtons=new ArrayList<>();
        pauseButton=button("暂停", () -> togglePause(), true); previousButton=button("上一集",() -> navigateEpisode(-1), true); nextButton=button("下一集", () -> navigateEpisode(1), true);
        // The lambda reads rateButton when clicked, after the field has been assigned.
        rateButton=button(speed+" 倍", () -> new TvSettings(this,true).rate(rateButton,true), true);
        recommendationButton=button("换一部", () -> { if (discoveryQueue.active()) discoveryQueue.openMenu(); else recommendNext(current); }, true); discoveryQueue.updateButton();
        // Array order sets the left/right focus order used by the key listeners below.
        Button[] buttonArray = {pauseButton, previousButton, nextButton, recommendationButton, button("选集", () -> playerEpisodes(), true), rateButton, button("设置", () -> playerSettings(), true)};
        for(Button button:buttonArray){ button.setTextSize(16); button.setPadding(dp(4),0,dp(4),0); LinearLayout.LayoutParams spec=new LinearLayout.LayoutParams(0,dp(48),1); spec.setMargins(dp(4),dp(4),dp(4),dp(4)); buttons.addView(button,spec); controlButtons.add(button);}
        // Left/right moves to the nearest enabled control button in that direction.
        for(int i=0;i<controlButtons.size();i++) { int index=i; controlButtons.get(i).setOnKeyListener((view,keyCode,event)->{if(event.getAction()!=KeyEvent.ACTION_DOWN) return false; if(keyCode==KeyEvent.KEYCODE_DPAD_UP){seek.requestFocusFromTouch(); return true;} if(keyCode==KeyEvent.KEYCODE_DPAD_DOWN){ playerEpisodes(); return true;} if(keyCode!=KeyEvent.KEYCODE_DPAD_LEFT&&keyCode!=KeyEvent.KEYCODE_DPAD_RIGHT) return false; int target=index; int delta=keyCode==KeyEvent.KEYCODE_DPAD_LEFT?-1:1; do target+=delta; while(target>=0&&target<controlButtons.size()&&!controlButtons.get(target).isEnabled()); if(target>=0&&target<controlButtons.size()) controlButtons.get(target).requestFocusFromTouch(); return true;}); }
        // Down from the support button returns to the top-row button that sent focus up, if it is
        // still attached, visible and enabled. Otherwise it falls back to dislike, then favorite,
        // then seek. Up/left/right are consumed so focus stays here, and each key restarts the
        // hide timer.
        chrome.addView(buttons); playback.addView(chrome,new FrameLayout.LayoutParams(-1,-2,Gravity.BOTTOM)); playerSupportReturnFocus=null; playerSupportButton=button("打赏作者", () -> SupportDialog.show(this, playerSupportButton, true),true); playerSupportButton.setTextSize(14); playerSupportButton.setSingleLine(true); playerSupportButton.setMinHeight(dp(38)); playerSupportButton.setPadding(dp(14),0,dp(14),0); playerSupportButton.setContentDescription("打赏作者，自愿支持项目维护"); GradientDrawable supportNormal=new GradientDrawable(); supportNormal.setColor(0xe8261b22); supportNormal.setCornerRadius(dp(18)); supportNormal.setStroke(dp(1),0x88fb7299); GradientDrawable supportFocus=new GradientDrawable(); supportFocus.setColor(PINK); supportFocus.setCornerRadius(dp(18)); supportFocus.setStroke(dp(3),0xffffdce8); playerSupportButton.setTextColor(PINK); playerSupportButton.setBackground(supportNormal); playerSupportButton.setOnFocusChangeListener((v,focus)->{ v.setBackground(focus?supportFocus:supportNormal); playerSupportButton.setTextColor(focus?0xff1d1015:PINK); playerSupportButton.setTypeface(null,focus?Typeface.BOLD:Typeface.NORMAL); if(!memory.lowRam) Modern21.elevation(v,focus?dp(7):0); if(focus) scheduleHide();}); playerSupportButton.setOnKeyListener((v,keyCode,event)->{ if(event.getAction()!=KeyEvent.ACTION_DOWN) return false; if(keyCode==KeyEvent.KEYCODE_DPAD_DOWN){ View target=playerSupportReturnFocus!=null&&playerSupportReturnFocus.isAttachedToWindow()&&playerSupportReturnFocus.getVisibility()==View.VISIBLE&&playerSupportReturnFocus.isEnabled()?playerSupportReturnFocus:playerDislikeButton!=null&&playerDislikeButton.getVisibility()==View.VISIBLE?playerDislikeButton:playerFavorite!=null&&playerFavorite.isEnabled()?playerFavorite:seek; if(target!=null) target.requestFocusFromTouch(); scheduleHide(); return true;} if(keyCode==KeyEvent.KEYCODE_DPAD_UP||keyCode==KeyEvent.KEYCODE_DPAD_LEFT||keyCode==KeyEvent.KEYCODE_DPAD_RIGHT){ scheduleHide(); return true;} return false;}); FrameLayout.LayoutParams support=new FrameLayout.LayoutParams(-2,dp(38),Gravity.TOP|Gravity.RIGHT); support.topMargin=dp(20); support.rightMargin=dp(24); playback.addView(playerSupportButton,support); holdHint=text("",17,Color.WHITE); holdHint.setPadding(dp(18),dp(10),dp(18),dp(10)); holdHint.setBackground(bg(0xdd18191c,0)); holdHint.setVisibility(View.GONE); FrameLayout.LayoutParams hint=new FrameLayout.LayoutParams(-2,-2,Gravity.TOP|Gravity.CENTER_HORIZONTAL); hint.topMargin=dp(28); playback.addView(holdHint,hint);
        show(playback,"播放",pauseButton,true);
        // Only user drags while prepared, with no recovery or quality change, set a preview;
        // duration is read only once prepared. Touch start cancels auto-hide and touch end commits
        // the preview.
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(SeekBar b,int p,boolean user){if(user&&prepared&&!recovery.active()&&qualityChange==null){seekPreview=p; clock.setText(time(p)+" / "+time(player.getDuration()));}} public void onStartTrackingTouch(SeekBar b){ui.removeCallbacks(hideChrome);} public void onStopTrackingTouch(SeekBar b){commitSeekPreview();}});
        // Up goes to time jump when it is enabled, otherwise to favorite. Center/Enter toggles
        // pause instead of acting on the bar.
        seek.setOnKeyListener((v,k,e)->{if(e.getAction()!=KeyEvent.ACTION_DOWN) return false; if(k==KeyEvent.KEYCODE_DPAD_CENTER||k==KeyEvent.KEYCODE_ENTER){togglePause(); return true;} if(k==KeyEvent.KEYCODE_DPAD_DOWN){pauseButton.requestFocusFromTouch(); scheduleHide(); return true;} if(k==KeyEvent.KEYCODE_DPAD_UP){refreshTimeJump(); (timeJumpButton.isEnabled()?timeJumpButton:playerFavorite).requestFocusFromTouch(); return true;} return false;});
        Button[] top = {timeJumpButton, playerFavorite, playerDanmakuButton, playerDislikeButton};
        // Every D-pad key is consumed, so focus moves only along this row, to the support button
        // or down to seek. Left/right skip a disabled favorite or time-jump button and stop at the
        // row ends.
        for(Button button:top) button.setOnKeyListener((view,keyCode,event)->{if(event.getAction()!=KeyEvent.ACTION_DOWN||keyCode<KeyEvent.KEYCODE_DPAD_UP||keyCode>KeyEvent.KEYCODE_DPAD_RIGHT)return false; if(keyCode==KeyEvent.KEYCODE_DPAD_UP&&playerSupportButton!=null&&playerSupportButton.getVisibility()==View.VISIBLE){ playerSupportReturnFocus=view; playerSupportButton.requestFocusFromTouch(); scheduleHide(); } else if(keyCode==KeyEvent.KEYCODE_DPAD_DOWN) seek.requestFocusFromTouch(); else if(keyCode==KeyEvent.KEYCODE_DPAD_LEFT){ if(view==playerDislikeButton) playerDanmakuButton.requestFocusFromTouch(); else if(view==playerDanmakuButton&&playerFavorite.isEnabled()) playerFavorite.requestFocusFromTouch(); else if(view==playerFavorite&&timeJumpButton.isEnabled()) timeJumpButton.requestFocusFromTouch(); } else if(keyCode==KeyEvent.KEYCODE_DPAD_RIGHT){ if(view==timeJumpButton&&playerFavorite.isEnabled()) playerFavorite.requestFocusFromTouch(); else if(view==playerFavorite) playerDanmakuButton.requestFocusFromTouch(); else if(view==playerDanmakuButton&&playerDislikeButton.getVisibility()==View.VISIBLE) playerDislikeButton.requestFocusFromTouch(); } return true;});
        // Only the first surfaceCreated starts playback, at first/offset. Later recreations just
        // reattach the existing player, and surfaceDestroyed detaches it so it never holds a dead
        // surface.
        surface.getHolder().addCallback(new SurfaceHolder.Callback(){public void surfaceCreated(SurfaceHolder h){if(player==null)playEpisode(first,offset); else player.setDisplay(h);} public void surfaceChanged(SurfaceHolder h,int f,int w,int height){}public void surfaceDestroyed(SurfaceHolder h){if(player!=null)player.setDisplay(null);}});}
    /**
     * Progress is saved before current and episodes are replaced, so it is written against the old
     * series. The new series always starts at episode 1, offset 0, using the given source.
     */
    void playEpisode(int ep,long seek){playEpisode(ep,seek,false);} void playEpisode(int ep,long seek,boolean quiet){playEpisode(ep,seek,quiet,false);} void playEpisode(int ep,long seek,boolean quiet,boolean freshSource){playEpisode(ep,seek,quiet,freshSource,null,null,true);} void switchPlayerSeries(JSONObject show,JSONArray list,Api.Source source){playerEpisodeGrid=null;seasonAdvance.clear();saveProgress();recovery.newSeries();current=show;episodes=list;lastProgressWrite=0;discoveryQueue.seriesChanged();rememberEpisodeTotal(show.optString("id"),list.length());refreshFavorite(playerFavorite,current,true);recommendations.shown(show);persistRecommendations();playEpisode(1,0,false,false,source,null,true);pauseButton.requestFocusFromTouch();}
    /**
     * The Api.Source parameter named prepared hides the boolean field, so this.prepared is the
     * ready flag and prepared is the pre-resolved source. Callbacks compare mediaPlayer with
     * player so that events from a player that has since been replaced are ignored. The error
     * listener returns true, which stops MediaPlayer from also calling the completion listener.
     * Resolving a source from scratch gets a 90 s stall timeout; attaching a ready source gets 25
     * s.
     */
    private void playEpisode(int ep,long seek,boolean quiet,boolean freshSource,Api.Source prepared,QualityChange restoration,boolean autoplay){closeTimeLocator();if(seasonAdvance.pending()) seasonAdvance.clear();cancelConfirmHold();quietTransition=quiet;seekPreview=-1;recommendations.resetSample();cancelMediaForEpisode(ep);ui.removeCallbacks(hideChrome);ui.removeCallbacks(stallTimeout);ui.removeCallbacks(recoveryTimeout);clearEpisodeSelection();buffering=false;if(prepared==null)saveProgress();if(restoration==null&&!recovery.active()){cancelDanmakuLoad();if(danmakuView!=null)danmakuView.clear();}primaryVideoId="";renderedCurrent=false;lastSeekAt=0;if(player!=null&&this.prepared)try{player.pause();}catch(IllegalStateException ignored){}qualityChange=restoration;qualityMessage="";recovery.beginEpisode(ep);transitionStartedAt=SystemClock.elapsedRealtime();episode=ep;pendingSeek=seek;resuming=false;this.prepared=false;ended=false;if(sleepEpisode!=0&&!sleepAfterCurrentEpisode())setSleepMinutes(0);updateEpisodeAction();refreshTimeJump();if(playerEpisodeGrid!=null)playerEpisodeGrid.refresh(getCurrentFocus());wantPlaying=autoplay;failure="";updatePlaybackClock(restoration==null?0:restoration.position,restoration==null?0:restoration.duration);if(quiet||cleanViewing){hideControls();}else{controlsVisible=true;chrome.setVisibility(View.VISIBLE);if(playerSupportButton!=null)playerSupportButton.setVisibility(View.VISIBLE);}pauseButton.setText(autoplay?"暂停":"播放");status.setText(restoration==null?current.optString("title")+" · 第 "+episode+" 集 · 正在准备…":playbackTitle());if(player==null)player=new MediaPlayer(); MediaPlayer media=player; try{PlayerPreparation.reset(media);qualityNote="";media.setDisplay(surface.getHolder());media.setScreenOnWhilePlaying(true);media.setOnPreparedListener(this::playerPrepared);media.setOnVideoSizeChangedListener((mediaPlayer,width,height)->{if(mediaPlayer==player){fitVideo(width,height);finishQualityChange(mediaPlayer);}});media.setOnErrorListener((mediaPlayer,error,extra)->{if(mediaPlayer==player&&failure.isEmpty())failPlayback("播放失败，请重试或返回（"+error+"/"+extra+"）",false);return true;});media.setOnInfoListener(this::playerInfo);media.setOnCompletionListener(this::completeEpisode);if(prepared==null){prepareSource(media,ep,freshSource);ui.postDelayed(stallTimeout,90000);}else{ui.postDelayed(stallTimeout,25000);attachSource(media,prepared);}}catch(Exception error){failPlayback("无法准备播放，请检查连接后重试",false);}}
}
