package cn.lordavio.tv;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    static final int PINK = Color.rgb(251, 114, 153);
    final Handler ui = new Handler(Looper.getMainLooper());
    final ArrayDeque<Screen> back = new ArrayDeque<>();
    SharedPreferences prefs; Api api; Catalog catalog; Screen screen; LruCache<String, Bitmap> covers; MemoryProfile memory; ThreadPoolExecutor coverIo; AccountManager accountManager;
    volatile int generation=0;
    String catalogMode="short"; boolean released=false;
    private final HashMap<String,String> cachedBucketRaw=new HashMap<>();
    private final HashMap<String,JSONObject> cachedBucketJson=new HashMap<>();
    static class Screen {View view; String name; View focus; SearchInputPage searchForm;Runnable onRestore; Screen(View view,String name){this.view=view;this.name=name;}}
    static class PageUi {LinearLayout rail;LinearLayout body;Button search;Button account;Button support;TextView heading;String section;View activeRail;View content;View top;int cardOffset;}
    interface CardActions {void focused(JSONObject item);boolean longPressed(JSONObject item);}

    void renderCards(LinearLayout grid, JSONArray data, View top, int offset, Set<String> completed, CardActions actions){
        // Capture the grid focus before removeAllViews drops it. Clearing the queue discards
        // pending cover loads for cards that are about to vanish.
        boolean hadContentFocus=grid.hasFocus(); JSONObject favorites=bucketRead("favorites"); coverIo.getQueue().clear(); grid.removeAllViews(); ArrayList<View> cards=new ArrayList<>(); LinearLayout current=null;
        // Five columns below 1100dp width and six from there up. For example, 960x540dp gives 5
        // columns, and the width formula ((960-134)/5-14)*1.38 ≈ 209 is capped by 540-365 = 175,
        // never below 128.
        float widthDp=getResources().getDisplayMetrics().widthPixels/getResources().getDisplayMetrics().density; int columns=widthDp>=1100?6:5;
        // Poster height follows the column width but must still fit the screen height.
        int posterH=Math.max(128,Math.min(Math.round(getResources().getDisplayMetrics().heightPixels/getResources().getDisplayMetrics().density)-365,Math.round(((widthDp-88-46)/columns-14)*1.38f)));
        PageUi ui=currentUi();
        if(ui!=null)ui.cardOffset=offset;
        // A page holds at most 20 items starting at offset.
        int end=Math.min(data.length(),offset+20);
        // Rows are counted by cards actually added, so a null item takes no cell.
        for(int index=offset;index<end;index++){JSONObject item=data.optJSONObject(index);if(item==null)continue;if(cards.size()%columns==0){current=row();current.setGravity(Gravity.TOP);grid.addView(current);} LinearLayout card=column();card.setPadding(dp(4),dp(4),dp(4),dp(5));focusStyle(card,false);card.setOnClickListener(v->detail(item));card.setContentDescription(item.optString("title")+"，确认查看详情");card.setTag(item.optString("id"));
            FrameLayout poster=new FrameLayout(this);poster.setBackground(bg(0xfff0e8ec,0));TextView placeholder=text("红果短剧",18,0xffb69aa5);placeholder.setGravity(Gravity.CENTER);poster.addView(placeholder,new FrameLayout.LayoutParams(-1,-1));ImageView image=new ImageView(this);image.setScaleType(ImageView.ScaleType.CENTER_CROP);poster.addView(image,new FrameLayout.LayoutParams(-1,-1));String total=item.optInt("count")>0?"全 "+item.optInt("count")+" 集":"短剧";TextView totalBadge=text(total,11,0xffffffff);totalBadge.setBackground(bg(0xa518191c,0));FrameLayout.LayoutParams badgeParams=new FrameLayout.LayoutParams(-2,-2,Gravity.TOP|Gravity.RIGHT);badgeParams.setMargins(dp(5),dp(5),dp(5),0);poster.addView(totalBadge,badgeParams);card.addView(poster,new LinearLayout.LayoutParams(-1,dp(posterH)));TextView title=text(item.optString("title"),16,ink());title.setPadding(dp(3),dp(7),dp(3),dp(2));title.setMaxLines(2);title.setHeight(dp(52));title.setEllipsize(TextUtils.TruncateAt.END);card.addView(title);
            String source=item.optString("library_source");
            boolean finished=completed.contains(item.optString("id"));
            // Label priority is finished, then episode progress, then favorite. The favorite label
            // is used only when the item has no library_source.
            String progress=finished?"已看完":item.has("episode")?"看到第 "+item.optInt("episode")+" 集 · "+time(item.optLong("position")):(source.isEmpty()&&favorites.has(item.optString("id"))?"已收藏":"");
            if(!source.isEmpty())progress=progress.isEmpty()?source:source+" · "+progress;
            TextView subtitle=text(progress,12,muted());subtitle.setMaxLines(source.isEmpty()?1:2);subtitle.setEllipsize(TextUtils.TruncateAt.END);subtitle.setPadding(dp(3),0,dp(3),dp(3));if(!progress.isEmpty())card.addView(subtitle);
            if(finished||!source.isEmpty())card.setContentDescription(item.optString("title")+"，"+progress+"，确认查看详情");
            // Long press is offered only with actions and only for finished or started items.
            if(actions!=null&&(finished||item.optInt("episode")>0)){card.setOnLongClickListener(v->actions.longPressed(item));card.setContentDescription(card.getContentDescription()+(finished?"，长按确认从头再看":"，长按确认续看"));}
            // Wrap the listener that focusStyle installed so its styling still runs. Remember the
            // focused card so rail and paging keys can return to it.
            View.OnFocusChangeListener error=card.getOnFocusChangeListener();card.setOnFocusChangeListener((v,has)->{error.onFocusChange(v,has);if(has){if(ui!=null)ui.content=v;if(actions!=null)actions.focused(item);}title.setTextColor(has?PINK:ink());});
            LinearLayout.LayoutParams cardParams=new LinearLayout.LayoutParams(0,-2,1);cardParams.setMargins(dp(3),dp(5),dp(3),dp(8));current.addView(card,cardParams);cards.add(card);loadCover(item.optString("id"),image);}
        // Pad the last row with empty cells so cards keep their width.
        if(current!=null)for(int filler=cards.size()%columns;filler>0&&filler<columns;filler++)current.addView(new View(this),new LinearLayout.LayoutParams(0,1,1));
        View bottom=top;
        // On the last page, Next re-renders the same offset. For example, offset 20 of 45 reads
        // "21—40 / 45". The bottom target is Previous when enabled, otherwise Next.
        if(data.length()>20){LinearLayout paging=row();Button previous=button("上一页",()->renderCards(grid,data,top,Math.max(0,offset-20),completed,actions),false);Button next=button("下一页",()->{int nextOffset=offset+20;renderCards(grid,data,top,nextOffset<data.length()?nextOffset:offset,completed,actions);},false);previous.setEnabled(offset>0);previous.setAlpha(previous.isEnabled()?1:.35f);next.setEnabled(offset+20<data.length());next.setAlpha(next.isEnabled()?1:.35f);addButton(paging,previous);paging.addView(text((offset+1)+"—"+Math.min(data.length(),offset+20)+" / "+data.length(),17,muted()));addButton(paging,next);grid.addView(paging);bottom=previous.isEnabled()?previous:next;
            // UP from paging goes back to the last focused card if it sits in the last row,
            // otherwise to that row's first card. For example, 13 cards in 5 columns gives target
            // 10.
            int targetIndex=cards.isEmpty()?0:((cards.size()-1)/columns)*columns;View targetView=cards.isEmpty()?top:cards.get(targetIndex);for(Button button:new Button[]{previous,next})button.setOnKeyListener((v,keyCode,event)->{if(event.getAction()==KeyEvent.ACTION_DOWN&&keyCode==KeyEvent.KEYCODE_DPAD_UP){View holder=ui==null?null:ui.content;(cards.lastIndexOf(holder)>=targetIndex?holder:targetView).requestFocusFromTouch();return true;}return false;});}
        // Posted so layout is done first. Focus moves to the first card only if this screen is
        // still shown and focus was in the grid, on top, or nowhere, so the rail keeps focus.
        wireGrid(cards,columns,topTarget(top),bottom);if(!cards.isEmpty()){if(ui!=null)ui.content=cards.get(0);View layout=screen.view;cards.get(0).post(()->{if(screen!=null&&screen.view==layout&&(hadContentFocus||getCurrentFocus()==top||getCurrentFocus()==null))cards.get(0).requestFocusFromTouch();});}else if(ui!=null)ui.content=top;}
    void wireGrid(ArrayList<View> cards, int columns, View top){wireGrid(cards,columns,top,null);}
    void wireGrid(ArrayList<View> cards, int columns, View top, View bottom){wireGrid(cards,columns,top,bottom,null);}
    /**
     * RIGHT always goes to petalButton when one is given. LEFT in column 0 goes to the rail after
     * storing the card. UP in the first row and DOWN in the last row leave the grid when targets
     * exist. Every other arrow uses FocusGraph.move.
     */
    void wireGrid(ArrayList<View> cards, int columns, View top, View bottom, View.OnClickListener petalButton){ PageUi ui=currentUi(); for(int index=0;index<cards.size();index++){ final int current=index; cards.get(index).setOnKeyListener((view,keyCode,event)->{ if(event.getAction()!=KeyEvent.ACTION_DOWN) return false; if(keyCode==KeyEvent.KEYCODE_DPAD_RIGHT&&petalButton!=null){petalButton.onClick(view);return true;} int direction=keyCode==KeyEvent.KEYCODE_DPAD_LEFT?0:keyCode==KeyEvent.KEYCODE_DPAD_RIGHT?1:keyCode==KeyEvent.KEYCODE_DPAD_UP?2:keyCode==KeyEvent.KEYCODE_DPAD_DOWN?3:-1; if(direction<0) return false; int next=FocusGraph.move(current,cards.size(),columns,direction); if(direction==0&&current%columns==0&&ui!=null){ui.content=view;ui.activeRail.requestFocusFromTouch();} else if(direction==2&&current<columns&&top!=null)top.requestFocusFromTouch(); else if(direction==3&&current/columns==(cards.size()-1)/columns&&bottom!=null)bottom.requestFocusFromTouch(); else cards.get(next).requestFocusFromTouch(); return true; }); }}

    /**
     * The image tag records which id the view expects. Sources are tried in order: catalog, api,
     * then an https-only account URL. A result is applied only if the generation, release state,
     * tag and attachment still match; otherwise it is recycled.
     */
    void loadCover(String id, ImageView image){
        // A cache hit does nothing when the view already shows this id.
        Bitmap cached=covers.get(id); if(cached!=null){if(id.equals(image.getTag())&&image.getDrawable()!=null)return;image.setTag(id);image.setImageBitmap(cached);return;}image.setTag(id);
        // Requests from an older page generation are dropped.
        int requestGeneration=generation;Api activeApi=api;coverIo.execute(()->{ if(requestGeneration!=generation||released)return; Bitmap loaded=null;try{loaded=catalog.cover(id,memory);}catch(Exception ignored){} try{ if(loaded==null&&activeApi!=null&&activeApi.ready())loaded=activeApi.cover(id,memory); if(loaded==null&&accountManager!=null){String fallback=accountManager.coverUrl(id);if(fallback.startsWith("https://"))loaded=downloadPoster(fallback,memory);} final Bitmap poster=loaded; ui.post(()->{ if(poster==null)return; if(requestGeneration==generation&&!released&&id.equals(image.getTag())&&image.isAttachedToWindow()){covers.put(id,poster);image.setImageBitmap(poster);}else poster.recycle(); }); }catch(Exception ignored){} });
    }
    /**
     * Only HTTP 200 is read. Any failure yields null, and the connection is always disconnected.
     */
    private Bitmap downloadPoster(String url, MemoryProfile profile){HttpURLConnection connection=null;try{connection=(HttpURLConnection)new URL(url).openConnection();LegacyTls.configure(connection);connection.setConnectTimeout(8000);connection.setReadTimeout(12000);connection.setInstanceFollowRedirects(true);if(connection.getResponseCode()!=200)return null;try(InputStream in=connection.getInputStream()){return PosterImages.read(in,profile);}}catch(Exception ignored){return null;}finally{if(connection!=null)connection.disconnect();}}
    /**
     * Walks the whole tree and reloads every ImageView whose tag is a String id.
     */
    void reloadVisibleCovers(View root){if(root instanceof ImageView&&root.getTag() instanceof String)loadCover((String)root.getTag(),(ImageView)root);else if(root instanceof ViewGroup)for(int index=0;index<((ViewGroup)root).getChildCount();index++)reloadVisibleCovers(((ViewGroup)root).getChildAt(index));}
    void search(){new SearchInputPage(this).show("");}
    /**
     * Reuses the search form at the top of the back stack when present; otherwise opens a new one.
     */
    void editSearch(String draft){Screen current=back.peek();if(current!=null&&current.searchForm!=null){current.focus=current.searchForm.setDraft(draft);restore();}else new SearchInputPage(this).show(draft);}
    /**
     * Four columns. Genres depend on catalogMode, and the list must not be empty because
     * cells.get(0) is used.
     */
    void categories(){LinearLayout page=shell("按题材找剧");LinearLayout body=body(page);LinearLayout grid=column();ArrayList<View> cells=new ArrayList<>();LinearLayout current=null;String[] genres=catalogMode.equals("ai")?AiCatalog.GENRES:Recommendations.GENRES;for(int index=0;index<genres.length;index++){if(index%4==0){current=row();grid.addView(current);}final String genre=genres[index];Button cell=button(genre,()->home("分类 · "+genre,genre),false);cell.setTextSize(20);LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,dp(72),1);params.setMargins(dp(6),dp(8),dp(6),dp(8));current.addView(cell,params);cells.add(cell);}body.addView(grid);pageUi(page).content=cells.get(0);show(page,"分类",cells.get(0),true);wireGrid(cells,4,pageUi(page).top);}
    /**
     * The parse is cached per raw string, so repeated reads return the same shared object and
     * callers must not modify it. Missing or invalid data yields an empty object.
     */
    JSONObject bucketRead(String name){String raw=prefs==null?"{}":prefs.getString(name,"{}");if(raw==null)raw="{}";String previousRaw=cachedBucketRaw.get(name);JSONObject cached=cachedBucketJson.get(name);if(cached!=null&&raw.equals(previousRaw))return cached;JSONObject parsed;try{parsed=new JSONObject(raw);}catch(Exception ignored){parsed=new JSONObject();}cachedBucketRaw.put(name,raw);cachedBucketJson.put(name,parsed);return parsed;}
    /**
     * Returns a fresh parse that is safe to modify.
     */
    JSONObject bucket(String name){try{return new JSONObject(prefs.getString(name,"{}"));}catch(Exception ignored){return new JSONObject();}}
    /**
     * Disabled when the item has no id.
     */
    private void refreshFavorite(Button button,JSONObject item,boolean coveredOverlay){if(button==null)return;String id=item==null?"":item.optString("id");boolean favorite=!id.isEmpty()&&bucketRead("favorites").has(id);String label=favorite?"取消收藏":"收藏";button.setEnabled(!id.isEmpty());button.setText(label);button.setContentDescription(label+(item==null?"":item.optString("title")));button.setSelected(favorite);button.setTextColor(favorite?PINK:(coveredOverlay?Color.WHITE:ink()));}
    /**
     * Edits a fresh copy so the shared bucketRead object stays untouched. The next bucketRead
     * reparses because the raw string changed. Account sync follows the local save.
     */
    private void toggleFavorite(Button button,JSONObject item,boolean coveredOverlay){if(item==null||item.optString("id").isEmpty())return;try{String id=item.getString("id");JSONObject favorites=bucket("favorites");if(favorites.has(id))favorites.remove(id);else favorites.put(id,new JSONObject(item.toString()).put("updated",System.currentTimeMillis()));prefs.edit().putString("favorites",favorites.toString()).apply();refreshFavorite(button,item,coveredOverlay);if(accountManager!=null)accountManager.pushFavoriteAsync(id,favorites.has(id));}catch(JSONException ignored){Toast.makeText(this,"暂时无法保存收藏",Toast.LENGTH_SHORT).show();}}
}
