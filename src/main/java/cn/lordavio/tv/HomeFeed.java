/*
 * Builds and drives a TV home screen of catalog tabs: recommended, continue watching, all, and one
 * tab per genre, each showing a paged shelf of cover cards. Tab changes and refreshes fetch a
 * catalog page on the `a.io` executor and post the result back to the UI thread, where `render`
 * rebuilds the shelf. Each post is checked against `requestId` and `a.generation`, so a late or
 * superseded result is dropped. Per-tab page offsets and focused cards live in a `Navigation`
 * taken from `a.homeNavigation` by mode, so they outlast this object. D-pad listeners are attached
 * again on every render. Opening a card loads its episodes in the background before handing off to
 * the player.
 */
package cn.lordavio.tv;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

/** 首页推荐流：分类标签、分页货架、换一批和连续看推荐。 */
final class HomeFeed {
    /**
     * Per-mode memory of the selected tab and of each tab's shelf position, keyed by tab index; it
     * lives in the activity's map, so a new HomeFeed for the same mode reuses it.
     */
    static final class Navigation {
        private int section;
        private final Map<Integer, ShelfPosition> positions =
                new HashMap<>();
        }
        /**
         * Immutable snapshot of one tab's page offset, focused card tag and the shelf column to
         * return to when moving down from the resume card.
         */
        private static final class ShelfPosition {
        final int offset;
        final String card;
        final int resumeColumn;

        ShelfPosition(int offset, String card, int resumeColumn) {
            this.offset = offset;
            this.card = card;
            this.resumeColumn = resumeColumn;
        }
    }

    final MainActivity a;
    final String mode;
    LinearLayout page;
    MainActivity.PageUi ui;
    View typeTab;
    TextView message;
    Button previous,next,refresh;
    Button preferenceButton;
    private Button shuffle,discover;
    /**
     * The ranked items of the recommended tab from the last render; it stays empty on every other
     * tab, and the continuous-viewing button uses it as its queue.
     */
    private List<JSONObject> recommendations=Collections.emptyList();
    /**
     * Memo keys for `rankedHomePicks`; -1 means nothing has been cached yet, because the revisions
     * it is compared with are never expected to be -1.
     */
    private int cachedRankRevision=-1,cachedRankTotalsRevision=-1;
    private int cachedRankAccountRevision=-1;
    private boolean cachedRankPersonal;
    private JSONArray cachedRankPool;
    private String cachedRankHistory="",cachedRankFavorites="";
    private List<Recommendations.HomePick> cachedRankPicks=
            Collections.emptyList();
    ScrollView scroll;LinearLayout content;int section;
    /**
     * Tab labels in index order: 0 recommended, 1 continue watching, 2 all, then the genres from
     * `PublicCategories`; `homeQuery` is the query for tabs 0 to 2.
     */
    String[] names;String homeQuery;final ArrayList<Button> tabs=
            new ArrayList<>();
    /**
     * Focusable views of the current render, one list per visual row; `wire` uses it as a grid for
     * D-pad moves.
     */
    final ArrayList<ArrayList<View>> rows=new ArrayList<>();
    String lastFocusId="";int resumeReturnColumn,offset;
    private final Navigation navigation;
    JSONArray pool=new JSONArray();
    /**
     * Access-ordered LinkedHashMap used as a small LRU of catalog results by query; `load` caps it
     * at three entries.
     */
    final LinkedHashMap<String,Catalog.Result> cached=
            new LinkedHashMap<>(3,0.75f,true);
    /**
     * `requestId` is bumped by each `cancel`, so any callback that captured an older value ignores
     * its result; `opening` blocks a second playback request while one is running.
     */
    int requestId;boolean opening,loading;String catalogNote="";
    Future<?> job;Runnable pending;

    HomeFeed(MainActivity a){
        this.a=a;
        this.mode=this.a.catalogMode;
        Navigation saved=this.a.homeNavigation.get(mode);
        if(saved==null){
            saved=new Navigation();
            this.a.homeNavigation.put(mode,saved);
        }
        navigation=saved;
    }

    /**
     * Builds the page once, then lets `load` fill it. The tab row, message, scrolling shelf area
     * and control row are stacked in the page body in that order.
     */
    void show(boolean randomize){
        page=a.shell(mode.equals("ai")?"AI剧":mode.equals("manju")?"漫剧":"推荐");
        ui=a.pageUi(page);typeTab=ui.top;ui.heading.setVisibility(View.GONE);
        LinearLayout tabsRow=a.row();
        String[] categories=PublicCategories.genres(mode);
        names=new String[categories.length+3];names[0]="推荐";names[1]="继续看";names[2]="全部";
        System.arraycopy(categories,0,names,3,categories.length);homeQuery="全部";
        // Clamp the saved tab index, because the genre list for this mode may now be shorter than
        // when it was saved.
        restorePosition(Math.min(navigation.section,names.length-1));
        for(int i=0;i<names.length;i++){final int index=i;Button tab=a.button(names[i],()->select(index),false);
            tab.setTextSize(16);a.addButton(tabsRow,tab);tabs.add(tab);tabStyle(tab,i);
        // Tab keys: up goes to the header, down to the remembered content view, left walks back to
        // the side rail from the first tab, and right stops at the last tab.
        tab.setOnKeyListener((v,key,event)->{if(event.getAction()!=KeyEvent.ACTION_DOWN)
            return false;if(key==KeyEvent.KEYCODE_DPAD_UP){typeTab.requestFocusFromTouch();return true;}
            if(key==KeyEvent.KEYCODE_DPAD_DOWN&&ui.content!=null){
                ui.content.requestFocusFromTouch();return true;}
            if(key==KeyEvent.KEYCODE_DPAD_LEFT){if(index==0)ui.activeRail.requestFocusFromTouch();
                    else tabs.get(index-1).requestFocusFromTouch();return true;}
            if(key==KeyEvent.KEYCODE_DPAD_RIGHT){tabs.get(Math.min(tabs.size()-1,index+1)).requestFocusFromTouch();
                return true;}return false;});}
        HorizontalScrollView chips=new HorizontalScrollView(a);
        chips.setFocusable(false);chips.setHorizontalScrollBarEnabled(false);chips.addView(tabsRow);
        a.body(page).addView(chips);
        message=a.text("正在加载…",13,a.muted());a.body(page).addView(message);
        scroll=new ScrollView(a);scroll.setFocusable(false);scroll.setClipToPadding(false);
        content=a.column();scroll.addView(content);
        a.body(page).addView(scroll,new LinearLayout.LayoutParams(-1,0,1));
        LinearLayout controls=a.row();
        preferenceButton=a.button("推荐偏好",()->new TvSettings(a,false)
                .openRecommendationPreferences(preferenceButton,
                        ()->render(true,true)),false);
        preferenceButton.setTextSize(14);a.addButton(controls,preferenceButton);
        shuffle=a.button("随便看看",()->a.recommendNext(null),false);
        shuffle.setTextSize(14);a.addButton(controls,shuffle);
        // Starts a continuous-viewing session at the first recommendation, with the whole list as
        // the queue; it does nothing with fewer than two items.
        discover=a.button("连续看推荐",()->{if(recommendations.size()>1)
            open(recommendations.get(0),recommendations);},false);
        discover.setTextSize(14);a.addButton(controls,discover);
        controls.addView(new View(a),new LinearLayout.LayoutParams(0,1,1));
        previous=a.button("上一页",()->changePage(-1),false);
        next=a.button("下一页",()->changePage(1),false);
        previous.setTextSize(14);next.setTextSize(14);
        a.addButton(controls,previous);a.addButton(controls,next);
        refresh=a.button("换一批",()->load(true),false);refresh.setTextSize(14);
        a.addButton(controls,refresh);
        a.body(page).addView(controls);wireHeader();
        a.show(page,mode.equals("ai")?"AI剧":mode.equals("manju")?"漫剧":"首页",tabs.get(section),false);
        // On returning to this screen, any pending open is cleared and any running load is
        // cancelled. The shelf is redrawn, and the load is started again only if one was running.
        a.screen.onRestore=()->{opening=false;boolean resume=loading;
            cancel();render(true);if(resume)load(false);};
        render(false);load(randomize);
    }

    /**
     * Gives the header buttons (siblings of `typeTab`) D-pad handling. Up is consumed so focus
     * cannot leave the top, down jumps to the active tab, and left from the first button goes to
     * the side rail.
     */
    void wireHeader(){ViewGroup header=(ViewGroup)typeTab.getParent();
        ArrayList<View> controls=new ArrayList<>();
        for(int i=0;i<header.getChildCount();i++)
            if(header.getChildAt(i) instanceof Button)
                controls.add(header.getChildAt(i));
        for(int i=0;i<controls.size();i++){final int index=i;
            controls.get(i).setOnKeyListener((v,key,event)->{
                if(event.getAction()!=KeyEvent.ACTION_DOWN)return false;
                if(key==KeyEvent.KEYCODE_DPAD_UP)return true;
                if(key==KeyEvent.KEYCODE_DPAD_DOWN){tabs.get(section)
                    .requestFocusFromTouch();return true;}
                if(key==KeyEvent.KEYCODE_DPAD_LEFT){(index==0?ui.activeRail
                        :controls.get(index-1)).requestFocusFromTouch();return true;}
                if(key==KeyEvent.KEYCODE_DPAD_RIGHT){controls.get(Math.min(index+1,
                        controls.size()-1)).requestFocusFromTouch();return true;}
                return false;});}}

    /**
     * Cards per shelf page: four on low-memory devices, six otherwise.
     */
    int pageSize(){return a.memory.lowRam?4:6;}
    /**
     * Tabs 0 to 2 all query `homeQuery`, so they share one entry in the cache; genre tabs query by
     * their own label.
     */
    String query(){return section>=3?names[section]:homeQuery;}
    /**
     * Invalidates every in-flight callback by bumping `requestId`, drops any delayed tab switch,
     * and interrupts the running fetch. `purge` then clears cancelled tasks from the executor
     * queue, and the refresh label is reset.
     */
    void cancel(){requestId++;if(pending!=null)a.ui.removeCallbacks(pending);pending=null;
        if(job!=null){job.cancel(true);a.io.purge();job=null;}
        loading=false;refresh.setText("换一批");}
    private void savePosition(){navigation.section=section;
        navigation.positions.put(section,new ShelfPosition(offset,
                lastFocusId,resumeReturnColumn));}
    /**
     * Sets the current tab and loads its saved offset and focus; a tab never visited starts at
     * offset 0 with no remembered card.
     */
    private void restorePosition(int targetSection){section=targetSection;
        navigation.section=targetSection;
        ShelfPosition position=navigation.positions.get(targetSection);
        offset=position==null?0:position.offset;
        lastFocusId=position==null?"":position.card;
        resumeReturnColumn=position==null?0:position.resumeColumn;}

    /**
     * Switching tabs saves the old position before restoring the new one. The continue-watching
     * tab renders from history alone, without a fetch.
     */
    void select(int index){if(section==index)return;savePosition();cancel();
        restorePosition(index);pool=new JSONArray();catalogNote="";
        if(section==1){render(false);return;}
        // A cached result is shown after a 60 ms post rather than at once. The post is dropped if
        // the tab has changed again by then, or if the generation changed or the activity was
        // released.
        Catalog.Result cachedResult=cached.get(query());
        if(cachedResult!=null){pool=cachedResult.items;
            catalogNote=cachedResult.note(mode);loading=true;
            rows.clear();final int generation=a.generation;
            pending=()->{pending=null;
                if(generation!=a.generation||a.released||
                        section!=index)return;
                loading=false;render(false);};
            a.ui.postDelayed(pending,60);return;}
        // Uncached tabs show the loading placeholder and start the fetch after 160 ms.
        // Focus-driven tab switches run `cancel` each time, so crossing several tabs quickly
        // fetches only the last one.
        loading=true;render(false);final int generation=a.generation;
        pending=()->{pending=null;if(generation!=a.generation||
                a.released)return;load(false);};
        a.ui.postDelayed(pending,160);}

    /**
     * Restyles the tab and wraps its existing focus listener, so focusing a tab on the visible
     * page also selects it.
     */
    void tabStyle(Button tab,final int index){a.selectedStyle(tab,index==section);
        View.OnFocusChangeListener style=tab.getOnFocusChangeListener();
        tab.setOnFocusChangeListener((v,focus)->{style.onFocusChange(v,focus);
            if(focus&&a.screen!=null&&a.screen.view==page)
                select(index);});}

    /**
     * Fetches one catalog page for the current query off the UI thread; `randomize` is passed
     * through to `browsePage` to request a different batch.
     */
    void load(boolean randomize){
        cancel();if(section==1){render(false);return;}loading=true;
        refresh.setText("加载中…");message.setText("正在加载…");message.setVisibility(View.VISIBLE);
        final int generation=a.generation,expected=requestId;final String query=query();
        job=a.io.submit(()->{try{
            Catalog.Result result=a.catalog.browsePage(query,mode,randomize);
            a.ui.post(()->{if(expected!=requestId||generation!=a.generation||
                    a.released)return;loading=false;refresh.setText("换一批");
                // Only the first 20 items are kept and cached. For example, a 35-item result is
                // stored and shown as 20.
                JSONArray trimmed=new JSONArray();
                for(int i=0;i<Math.min(20,result.items.length());i++)
                    trimmed.put(result.items.opt(i));
                Catalog.Result safeResult=new Catalog.Result(trimmed,result.stale,result.fromCache);
                // `put` makes this query the newest entry; if a fourth query arrives, the least
                // recently used one is removed through the iterator's first key.
                cached.put(query,safeResult);
                while(cached.size()>3)cached.remove(cached.keySet().iterator().next());
                pool=trimmed;catalogNote=safeResult.note(mode);
                // Focus is moved into the new shelf only when the user was on the refresh button
                // or nothing had focus, so browsing elsewhere is not interrupted.
                render(a.getCurrentFocus()==refresh||a.getCurrentFocus()==null);});
        }catch(Exception error){a.ui.post(()->{
            // On failure the pool is left as it was and a catalog-unavailable note is shown, with
            // the same staleness checks as on success.
            if(expected!=requestId||generation!=a.generation||a.released)return;
            loading=false;refresh.setText("换一批");
            catalogNote="目录暂不可用，请稍后换一批";render(false);});}});}

    /**
     * Unfinished history entries of this mode, newest `updated` first. Entries with no
     * `catalog_mode` count as "short", and series that `seriesFinished` reports as done, judged
     * with the matching favorite, are left out.
     */
    ArrayList<JSONObject> history(){JSONObject historyBucket=a.bucketRead("history");
        JSONObject favoriteBucket=a.bucketRead("favorites");
        ArrayList<JSONObject> values=new ArrayList<>();
        for(Iterator<String> ids=historyBucket.keys();ids.hasNext();){String id=ids.next();
            JSONObject item=historyBucket.optJSONObject(id);if(item==null||
                    !item.optString("catalog_mode","short").equals(mode)||
                    a.seriesFinished(item,favoriteBucket.optJSONObject(id)))
                continue;values.add(item);}
        Collections.sort(values,(left,right)->Long.compare(
                right.optLong("updated"),left.optLong("updated")));return values;}

    /**
     * Ranks the pool for the recommended tab and memoizes the picks. The cached list is reused
     * only while the pool object and the rule, account and episode-total revisions are unchanged.
     * The personal flag and the raw history and favorites JSON strings must also match.
     */
    private List<Recommendations.HomePick> rankedHomePicks(boolean personal){
        String historyJson=a.prefs==null?"{}":
                a.prefs.getString("history","{}");
        String favoritesJson=a.prefs==null?"{}":
                a.prefs.getString("favorites","{}");
        if(historyJson==null)historyJson="{}";
        if(favoritesJson==null)favoritesJson="{}";
        int rulesRevision=a.recommendations.revision();
        int accountRevision=a.accountManager==null?0:
                a.accountManager.cacheRevision();
        // `pool` is compared by identity; every load or tab switch assigns a new array, so any
        // fetch invalidates the memo.
        if(cachedRankPool==pool&&cachedRankRevision==rulesRevision&&
                cachedRankAccountRevision==accountRevision&&
                cachedRankPersonal==personal&&
                cachedRankTotalsRevision==a.episodeTotalsRevision&&
                historyJson.equals(cachedRankHistory)&&
                favoritesJson.equals(cachedRankFavorites))
            return cachedRankPicks;
        JSONObject historyBucket=a.bucketRead("history");
        JSONObject favoriteBucket=a.bucketRead("favorites");
        // Ids of finished series in this mode, handed to `rankHome` along with both buckets.
        Set<String> finished=new HashSet<>();
        for(Iterator<String> ids=historyBucket.keys();ids.hasNext();){
            String id=ids.next();JSONObject item=historyBucket.optJSONObject(id);
            if(item!=null&&mode.equals(item.optString("catalog_mode","short"))&&
                    a.seriesFinished(item,favoriteBucket.optJSONObject(id)))
                finished.add(id);
        }
        RecommendationRules.AccountTasteProfile account=
                a.accountManager==null?null
                        :a.accountManager.tasteProfile();
        List<Recommendations.HomePick> picks=a.recommendations
                .rankHome(pool,mode,historyBucket,favoriteBucket,finished,account,
                        personal,System.currentTimeMillis());
        cachedRankPool=pool;cachedRankRevision=rulesRevision;
        cachedRankAccountRevision=accountRevision;
        cachedRankPersonal=personal;
        cachedRankTotalsRevision=a.episodeTotalsRevision;
        cachedRankHistory=historyJson;cachedRankFavorites=favoritesJson;
        cachedRankPicks=picks;
        return picks;
    }

    /**
     * Ranking for tabs other than recommended. It takes at most the first 60 pool items with a
     * non-empty id, keeping only the first copy of each id.
     */
    ArrayList<JSONObject> ranked(){final long now=System.currentTimeMillis();
        ArrayList<JSONObject> values=new ArrayList<>();HashSet<String> ids=new HashSet<>();
        for(int i=0;i<Math.min(pool.length(),60);i++){JSONObject item=pool.optJSONObject(i);
            if(item!=null&&!item.optString("id").isEmpty()&&ids.add(item.optString("id")))values.add(item);}
        final boolean personal=a.prefs.getBoolean("personal_recommendations",true)&&a.prefs.getBoolean("record_history",true);
        // On the all tab the comparator returns 0, and because `Collections.sort` is stable, the
        // catalog order is kept. Elsewhere items sort by genre score, highest first, when
        // personalization is on, with `Recommendations.online` breaking ties, highest first.
        Collections.sort(values,(left,right)->{if(section==2)return 0;
            double leftScore=personal?a.recommendations.score(mode,Recommendations.genre(left),now):0,
                    rightScore=personal?a.recommendations.score(mode,Recommendations.genre(right),now):0;
            int scoreOrder=Double.compare(rightScore,leftScore);
            return scoreOrder==0?Long.compare(Recommendations.online(right,now),Recommendations.online(left,now)):scoreOrder;});
        return values;}

    /**
     * Moves one page and forgets the focused card, so `render` does not jump back to that card's
     * page. Only the lower bound is applied here; `render` clamps the upper end.
     */
    void changePage(int direction){offset=Math.max(0,offset+direction*pageSize());
        lastFocusId="";resumeReturnColumn=0;
        render(true,true);}
    /** 重渲时显式释放旧卡图片。 */
    private static void releaseImages(View root){
        // Walks the view tree depth-first, clearing every ImageView's drawable.
        if(root instanceof ImageView)((ImageView)root).setImageDrawable(null);
        else if(root instanceof ViewGroup){ViewGroup group=(ViewGroup)root;
            for(int i=0;i<group.getChildCount();i++)
                releaseImages(group.getChildAt(i));}
    }

    void render(boolean keepFocus){render(keepFocus,false);}

    /**
     * Rebuilds the whole content area from the current pool and history. Old cover jobs are
     * dropped from the `coverIo` queue, and old images are released before the views are removed.
     */
    void render(boolean keepFocus,boolean afterPageChange){View focus=null;String previousTag=lastFocusId;
        boolean hadFocus=content.hasFocus();
        a.coverIo.getQueue().clear();
        releaseImages(content);content.removeAllViews();rows.clear();
        scroll.scrollTo(0,0);for(int i=0;i<tabs.size();i++)tabStyle(tabs.get(i),i);
        ui.top=tabs.get(section);
        boolean personal=a.prefs.getBoolean("personal_recommendations",true)&&
                a.prefs.getBoolean("record_history",true);
        // The status line shows, in priority order, loading, a catalog note, the personal summary
        // on the recommended tab, or nothing.
        if(loading){message.setText("正在加载…");message.setVisibility(View.VISIBLE);}
        else if(!catalogNote.isEmpty()){message.setText(catalogNote);message.setVisibility(View.VISIBLE);}
        else if(section==0){RecommendationRules.AccountTasteProfile account=
                a.accountManager==null?null
                        :a.accountManager.tasteProfile();
            message.setText(a.recommendations.homeSummary(mode,
                    a.bucketRead("history"),account,personal));
            message.setVisibility(View.VISIBLE);
        }
        else{message.setText("");message.setVisibility(View.GONE);}
        ArrayList<JSONObject> history=history();
        ArrayList<JSONObject> ranked=new ArrayList<>();
        List<Recommendations.HomePick> rankedPicks;
        if(section==0){List<Recommendations.HomePick> picks=
                rankedHomePicks(personal);
            rankedPicks=new ArrayList<>(picks.size());
            for(int i=0;i<picks.size();i++){rankedPicks.add(picks.get(i));
                ranked.add(picks.get(i).item);}}
        else{ranked=ranked();rankedPicks=new ArrayList<>(ranked.size());
            for(int i=0;i<ranked.size();i++)
                rankedPicks.add(new Recommendations.HomePick(ranked.get(i),""));}
        // Only the recommended tab puts a resume card above the shelf, built from the newest
        // playable history entry.
        JSONObject transientResume=section==0?latestResume(history):null;
        if(section==1){heading("继续观看");if(history.isEmpty())
            content.addView(a.text("暂无未看完的剧",18,a.muted()));
        else historyRow(history,a.memory.lowRam?4:6);}
        else{if(transientResume!=null){resumeCard(transientResume);
            String resumeId=transientResume.optString("id");
            for(int i=0;i<ranked.size();i++)
                if(resumeId.equals(ranked.get(i).optString("id"))){
                    ranked.remove(i);rankedPicks.remove(i);break;}
        }
        if(!rankedPicks.isEmpty()){final int size=pageSize();
            // Clamp the offset to the last page's start. Example: 14 picks with a page size of 6
            // give ((14-1)/6)*6 = 12.
            offset=Math.min(offset,((rankedPicks.size()-1)/size)*size);
            // A remembered card moves the offset to the page that holds it. A card at index 8 with
            // a page size of 6 gives offset 6.
            if(!lastFocusId.isEmpty())for(int i=0;i<rankedPicks.size();i++)
                if(lastFocusId.equals(rankedPicks.get(i).item.optString("id"))){
                    offset=(i/size)*size;break;}
            // Cover height in dp is reduced on the recommended tab to leave room for reason lines,
            // and reduced further when the resume card takes space.
            int height=section==0&&transientResume!=null?178:section==0?196:202;
            shelf(rankedPicks,offset,size,height);}
        if(rankedPicks.isEmpty())content.addView(a.text(loading?"正在找好剧…"
                :section==0?"当前筛选下暂无推荐，试试换一批或调整推荐偏好":"暂时没有推荐，试试换一批",
                18,a.muted()));}
        recommendations=section==0?ranked:Collections.emptyList();
        preferenceButton.setVisibility(section==0?View.VISIBLE:View.GONE);
        discover.setVisibility(recommendations.size()>1?View.VISIBLE:View.GONE);
        // Both paging buttons stay disabled on the continue-watching tab. Next is enabled only
        // while a further page exists: offset 6 with size 6 and 14 picks gives 12 < 14, which
        // enables it.
        previous.setEnabled(section!=1&&!rankedPicks.isEmpty()&&offset>0);
        next.setEnabled(section!=1&&offset+pageSize()<rankedPicks.size());wire(transientResume!=null);
        // Default focus is the first card, or the refresh button when there are no rows. After a
        // page change under a resume card, it is the first shelf card instead.
        focus=rows.isEmpty()?refresh:rows.get(0).get(0);
        if(afterPageChange&&transientResume!=null&&rows.size()>1)
            focus=rows.get(1).get(0);
        // A view whose tag matches the previously focused key wins over the defaults. The position
        // is saved again because the offset may have been clamped above.
        for(ArrayList<View> row:rows)for(View item:row)if(previousTag.equals(item.getTag()))
            focus=item;ui.content=focus;savePosition();if(hadFocus||keepFocus){final View target=focus;
            // The focus request is posted and re-checks that this page is still on screen and the
            // view is attached, since the user may have navigated away meanwhile.
            target.post(()->{if(a.screen!=null&&a.screen.view==page
                    &&target.isAttachedToWindow()){target.requestFocusFromTouch();}});}}

    /**
     * Returns the first history entry with an id, a title and a positive episode no greater than
     * `count`. A `count` of 0 or less means the total is unknown and is not checked.
     */
    JSONObject latestResume(ArrayList<JSONObject> history){
        for(JSONObject item:history){int episode=item.optInt("episode"),count=item.optInt("count");if(
        !item.optString("id").isEmpty()&&!item.optString("title").isEmpty()
        &&episode>0&&(count<=0||episode<=count))
            return item;}return null;}

    /**
     * The resume card and its details button form one two-view row in `rows`. The card opens
     * playback through `bind`, and the button opens series details.
     */
    void resumeCard(JSONObject item){LinearLayout card=a.row();
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(a.dp(12),a.dp(7),
                a.dp(16),a.dp(7));
        LinearLayout copy=a.column();
        TextView kicker=a.text("继续观看",14,a.muted());
        TextView title=a.text(item.optString("title"),21,a.ink());
        title.setSingleLine(true);title.setEllipsize(TextUtils.TruncateAt.END);
        title.setTypeface(null,Typeface.BOLD);
        String detail="第 "+item.optInt("episode")+" 集 · "+
                MainActivity.time(item.optLong("position"));
        copy.addView(kicker);copy.addView(title);copy.addView(a.text(detail,14,a.muted()));
        card.addView(copy,new LinearLayout.LayoutParams(0,-2,1));
        TextView action=a.text("接着看",16,0xff45172c);
        action.setTypeface(null,Typeface.BOLD);
        action.setPadding(a.dp(14),a.dp(9),a.dp(14),a.dp(9));
        action.setBackground(a.bg(MainActivity.PINK,0));
        card.addView(action);bind(card,item);
        card.setContentDescription("接着看"+item.optString("title")+"，"+detail);
        Button details=a.button("查看剧集",()->a.detail(item),false);
        details.setTextSize(16);details.setContentDescription("查看剧集，"+item.optString("title"));
        // The "#details" suffix gives the button a tag distinct from the card's id, so focus
        // restore can tell them apart.
        rememberFocus(details,item.optString("id")+"#details");
        LinearLayout deck=a.row();deck.setGravity(Gravity.CENTER_VERTICAL);
        deck.addView(card,new LinearLayout.LayoutParams(0,-2,1));
        LinearLayout.LayoutParams buttonSize=new LinearLayout.LayoutParams(-2,a.dp(52));
        buttonSize.setMargins(a.dp(8),0,0,0);deck.addView(details,buttonSize);
        LinearLayout.LayoutParams cardSize=new LinearLayout.LayoutParams(-1,-2);
        cardSize.setMargins(a.dp(3),a.dp(4),a.dp(3),a.dp(8));
        content.addView(deck,cardSize);
        ArrayList<View> items=new ArrayList<>();items.add(card);items.add(details);rows.add(items);
    }

    void heading(String value){TextView text=a.text(value,18,a.ink());
        text.setTypeface(null,Typeface.BOLD);content.addView(text);}
    /**
     * Makes a view play the item on click and records the item id as its focus key.
     */
    void bind(View view,JSONObject item){
        view.setContentDescription(item.optString("title")+"，确认播放");
        a.focusStyle(view,false);view.setOnClickListener(v->open(item));
        rememberFocus(view,item.optString("id"));}

    /**
     * Tags the view and chains onto its current focus listener. On focus gain it becomes the
     * content target and its key is saved as the tab's position.
     */
    void rememberFocus(View view,final String key){view.setTag(key);
        View.OnFocusChangeListener old=view.getOnFocusChangeListener();view.setOnFocusChangeListener((v,focus)->{
        old.onFocusChange(v,focus);if(focus){ui.content=v;lastFocusId=key;savePosition();}});}

    /**
     * Lays out up to `max` history buttons, three per row; each row of three starts a new entry in
     * `rows`.
     */
    void historyRow(ArrayList<JSONObject> history,int max){LinearLayout current=null;
        ArrayList<View> items=null;for(int i=0;i<Math.min(max,history.size());i++){if(i%3==0){current=a.row();
            items=new ArrayList<>();rows.add(items);content.addView(current);}JSONObject item=history.get(i);
            // The empty click action is replaced by `bind`, which sets the real click listener
            // afterwards.
            Button button=a.button(item.optString("title")+"\n第 "+item.optInt("episode",1)
            +" 集 · "+MainActivity.time(item.optLong("position")),()->{},false);button.setTextSize(14);
            button.setMaxLines(2);button.setEllipsize(TextUtils.TruncateAt.END);
            button.setPadding(a.dp(10),0,a.dp(10),0);bind(button,item);
            LinearLayout.LayoutParams parameters=new LinearLayout.LayoutParams(0,a.dp(64),1);
            parameters.setMargins(a.dp(3),a.dp(4),a.dp(3),a.dp(4));
            current.addView(button,parameters);items.add(button);}}

    /**
     * Draws one page of `size` cards starting at `position` as a single row.
     */
    void shelf(List<Recommendations.HomePick> picks,int position,int size,int cover){LinearLayout current=a.row();
        current.setGravity(Gravity.TOP);ArrayList<View> items=new ArrayList<>();
        for(int i=position;i<Math.min(picks.size(),position+size);i++){
        Recommendations.HomePick pick=picks.get(i);
        JSONObject item=pick.item;LinearLayout column=a.column();
            column.setPadding(a.dp(4),a.dp(4),a.dp(4),a.dp(4));
            bind(column,item);
            // Only recommended-tab cards get the long-press menu, the reason line and a
            // description that mentions the reason.
            if(section==0){
                column.setOnLongClickListener(view->{showCardMenu(view,item);
                    return true;});
                String reasonText=pick.reason.isEmpty()?"":"，"+pick.reason;
                column.setContentDescription(item.optString("title")+reasonText+"，确认播放，长按更多操作");
            }
            ImageView image=new ImageView(a);
            image.setBackgroundColor(a.themedFill(0xfff0e8ec));image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            column.addView(image,new LinearLayout.LayoutParams(-1,a.dp(cover)));
            TextView label=a.text(item.optString("title"),14,a.ink());label.setLines(2);
            label.setEllipsize(TextUtils.TruncateAt.END);column.addView(label);
            if(section==0&&!pick.reason.isEmpty()){
                TextView reason=a.text(pick.reason,12,
                        a.muted());reason.setSingleLine(true);
                reason.setEllipsize(TextUtils.TruncateAt.END);
                reason.setPadding(a.dp(8),0,
                        a.dp(8),a.dp(4));
                column.addView(reason);
            }
            LinearLayout.LayoutParams parameters=new LinearLayout.LayoutParams(0,-2,1);
            parameters.setMargins(a.dp(3),a.dp(4),a.dp(3),a.dp(4));
            current.addView(column,parameters);items.add(column);a.loadCover(item.optString("id"),image);}
        // Empty weighted spacers fill the missing slots so cards keep their width on a short last
        // page. Example: 14 picks at offset 12 with size 6 gives 2 cards and 4 spacers.
        for(int i=items.size();i<size;i++)current.addView(new View(a),
        new LinearLayout.LayoutParams(0,1,1));
        content.addView(current);rows.add(items);}

    /**
     * Builds the long-press menu as parallel label and action lists; the chosen index runs the
     * action at the same position.
     */
    private void showCardMenu(View anchor,JSONObject item){
        String genre=Recommendations.genre(item);
        ArrayList<String> labels=new ArrayList<>();
        ArrayList<Runnable> actions=new ArrayList<>();
        labels.add("查看剧集详情");
        actions.add(()->a.detail(item));
        labels.add("不想看这部（减少此类推荐）");
        actions.add(()->{a.recommendations.dismiss(item,
                System.currentTimeMillis());a.persistRecommendations();
            Toast.makeText(a,"已减少此类推荐",Toast.LENGTH_SHORT).show();
            render(true,true);});
        if(!genre.isEmpty()){labels.add("不想看「"+genre+"」题材");
            actions.add(()->{
                // `toggleHiddenTopic` is called only when the topic is not yet hidden, so choosing
                // this item never unhides a topic.
                if(!a.recommendations.hiddenTopics().contains(genre))
                    a.recommendations.toggleHiddenTopic(genre);
                a.persistRecommendations();
                Toast.makeText(a,"已隐藏「"+genre+"」题材",
                        Toast.LENGTH_SHORT).show();
                render(true,true);});
        }
        Button sourceButton=anchor instanceof Button
                ?(Button)anchor:null;
        new TvSettings(a,false).choose(sourceButton,
                item.optString("title"),labels.toArray(new String[0]),
                -1,"返回",index->actions.get(index).run());
    }
    /**
     * Attaches D-pad navigation over the `rows` grid. Left from column 0 goes to the side rail,
     * right stops at the row end, up from the top row returns to the active tab, and down past the
     * last row goes to refresh.
     */
    void wire(boolean resumeFirst){
        for(int row=0;row<rows.size();row++){ArrayList<View> items=rows.get(row);
        for(int item=0;item<items.size();item++){final int index=item,current=row;
            items.get(item).setOnKeyListener((v,key,event)->{if(event.getAction()
                !=KeyEvent.ACTION_DOWN)return false;if(key==KeyEvent.KEYCODE_DPAD_LEFT){
                (index==0?ui.activeRail:rows.get(current).get(index-1)).requestFocusFromTouch();
                return true;}
                if(key==KeyEvent.KEYCODE_DPAD_RIGHT){rows.get(current).get(Math.min(index+1,
                        rows.get(current).size()-1)).requestFocusFromTouch();return true;}
                if(key==KeyEvent.KEYCODE_DPAD_UP||key==KeyEvent.KEYCODE_DPAD_DOWN){
                    int target=current+(key==KeyEvent.KEYCODE_DPAD_UP?-1:1);
                    if(target<0){tabs.get(section).requestFocusFromTouch();return true;}
                    // With a resume card as row 0, moving up from the shelf records the column and
                    // always lands on the card. Moving down from row 0 returns to that column.
                    // Example: up from card 4 and then down returns to card 4.
                    if(target<rows.size()){if(resumeFirst&&current==1&&target==0)
                        resumeReturnColumn=index;int column=index;
                        if(resumeFirst){if(target==0)column=0;else if(current==0)
                            column=resumeReturnColumn;}
                        // Otherwise the column is kept and clamped to the target row's length.
                        rows.get(target).get(Math.min(column,rows.get(target).size()-1))
                                .requestFocusFromTouch();
                        return true;}
                    refresh.requestFocusFromTouch();
                    return true;
                }
            return false;});}}
        // Up from any control returns to the bottom row. It keeps the remembered view if that view
        // is in the bottom row, and otherwise takes the row's first view.
        Button[] controls={preferenceButton,shuffle,discover,previous,next,refresh};
        for(Button control:controls)control.setOnKeyListener((v,key,event)->{
            if(event.getAction()!=KeyEvent.ACTION_DOWN||key!=KeyEvent.KEYCODE_DPAD_UP||
                    rows.isEmpty())
                return false;ArrayList<View> bottom=rows.get(rows.size()-1);
            (bottom.contains(ui.content)?ui.content:bottom.get(0))
                    .requestFocusFromTouch();
            return true;});}

    void open(JSONObject item){open(item,null);}

    /**
     * Fetches a series' episodes off the UI thread, then resumes it, or starts a discovery queue
     * when `queue` is given. The `opening` flag allows only one request at a time, and each
     * outcome clears it except a post dropped because the generation changed or the activity was
     * released.
     */
    private void open(JSONObject item,List<JSONObject> queue){
        if(opening)return;opening=true;message.setText("正在准备播放…");message.setVisibility(View.VISIBLE);
        final int generation=a.generation;final Api api=a.api;
        final String id=item.optString("id");
        // Any missing or unready API, JSON error or empty episode list goes to the failure path
        // through a bare Exception.
        a.io.execute(()->{try{if(api==null||!api.ready())throw new Exception();
            JSONObject data=api.json("/episodes?id="+Api.q(id));
            JSONObject series=data.getJSONObject("series");
            Recommendations.copyMetadata(item,series);
            JSONArray episodes=data.getJSONArray("episodes");
            if(episodes.length()==0)throw new Exception();
            JSONObject first=episodes.optJSONObject(0);
            // A queued start also requires that the returned series id matches and that the first
            // episode is number 1, since playback starts at episode 1, position 0.
            if(queue!=null&&(!id.equals(series.optString("id"))||
                    first==null||first.optInt("number")!=1))throw new Exception();
            a.ui.post(()->{if(generation!=a.generation||a.released)return;opening=false;
                // A queued start is abandoned silently if the user has left the recommended tab.
                if(queue!=null&&section!=0)return;message.setVisibility(View.GONE);
                if(queue==null){
                    a.resumeSeries(series,episodes);
                } else {
                    a.discoveryQueue.start(queue);
                    a.startPlayer(series,episodes,1,0L);
                }
            });
        }catch(Exception ignored){a.ui.post(()->{if(generation!=a.generation||a.released)return;
            opening=false;
            if(queue!=null&&section!=0)return;
            message.setText("暂时无法播放，请重试或换一部");message.setVisibility(View.VISIBLE);});}});}
}
