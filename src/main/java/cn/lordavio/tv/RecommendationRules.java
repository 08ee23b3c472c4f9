/*
 * Scores and orders drama candidates for a recommendation feed, using fixed keyword tables and no
 * I/O. buildAccountTaste folds favorites and well-watched history into an AccountTasteProfile:
 * theme counts, seen IDs and title keys, and a dominant format. rank filters candidates and builds
 * topic weights from manual topics, signal scores, recent history, favorites and that profile. It
 * then scores each candidate, sorts, and may interleave favored with exploratory picks.
 * rankFeedPool splits candidates into fresh, recent and priority layers, runs rank on each layer,
 * adds format boosts and concatenates the layers. inferFormat, matchGenre and matchesTopic
 * classify text by substring, and every ranking step relies on them.
 */
package cn.lordavio.tv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Pure ranking rules for drama recommendations.
 */
final class RecommendationRules {
    /**
     * Order keys are compared with equals throughout, so callers must pass these exact strings;
     * any other value falls back to balanced in normalizeOrder.
     */
    static final String ORDER_BALANCED = "balanced";
    static final String ORDER_NEW = "new";
    static final String ORDER_POPULAR = "popular";

    /**
     * orderLabel finds a key's position here and reads ORDER_LABELS at that position, so both
     * arrays must keep the same length and order.
     */
    static final String[] ORDER_KEYS = {ORDER_BALANCED, ORDER_NEW, ORDER_POPULAR};
    static final String[] ORDER_LABELS = {"均衡", "偏新剧", "偏热门"};

    /**
     * Format keys used by normalizeFormat, inferFormat and the format scoring in rank and
     * rankFeedPool; display labels such as 漫剧 are mapped onto these keys.
     */
    static final String FORMAT_SHORT = "short";
    static final String FORMAT_MANJU = "manju";
    static final String FORMAT_AI = "ai";

    /**
     * FORMAT_KEYS and FORMAT_LABELS correspond by position.
     */
    static final String[] FORMAT_KEYS = {FORMAT_SHORT, FORMAT_MANJU, FORMAT_AI};
    static final String[] FORMAT_LABELS = {"真人剧", "漫剧", "AI剧"};

    /**
     * matchGenre returns the first entry contained in the text, so array order is priority order:
     * tags "都市甜宠" yield 甜宠 because 甜宠 is listed before 都市.
     */
    static final String[] REAL_GENRES = {
            "仙侠", "甜宠", "逆袭", "都市", "古装", "悬疑", "重生", "萌宝",
            "玄幻", "家庭", "校园", "总裁"
    };

    /**
     * Consulted by matchGenre only when the mode is ai; as with REAL_GENRES, the earliest
     * contained entry wins.
     */
    static final String[] AI_GENRES = {
            "脑洞", "玄幻", "剧情", "末世", "豪门", "奇幻", "科幻", "冒险"
    };

    /**
     * Milliseconds per day as a long, so multiplying by an int day count in isRecentOnline does
     * not overflow int arithmetic.
     */
    private static final long DAY_MS = 24L * 60L * 60L * 1000L;
    /**
     * Exponent rate for history decay in rank: weight factor is exp(-0.08 × days), so an entry 10
     * days old keeps exp(-0.8) ≈ 0.449 of its bonus.
     */
    private static final double DECAY_PER_DAY = 0.080;
    /**
     * Parallel to ACCOUNT_THEME_TERMS by index; buildAccountTaste and rank pass the same index t
     * to textContainsThemeTerms and read the name here, so rows must stay aligned.
     */
    private static final String[] ACCOUNT_THEME_NAMES = {
            "两界", "种田", "年代", "古装", "校园", "仙侠", "甜宠", "系统",
            "神豪", "重生", "都市", "逆袭", "末世", "萌宝", "悬疑"
    };

    /**
     * A theme hits when any term in its row appears anywhere in the text. Rows share some terms
     * (青梅 is in both the 校园 and 甜宠 rows, 玄幻 is in 仙侠), so one text can hit several themes at once.
     * Short numeric terms like 198 match any text containing those digits.
     */
    private static final String[][] ACCOUNT_THEME_TERMS = {
            {"两界", "双穿", "穿梭", "连通", "通古代", "通现代", "通三国", "往返现代"},
            {"种田", "养家", "物资", "粮食", "饥荒", "灾荒", "经营", "超市", "便利店", "外卖", "做生意", "发家致富"},
            {"年代", "七零", "八零", "六零", "重生80", "重生70", "196", "197", "198", "199", "民国"},
            {"古装", "古代", "古风", "古言", "大明", "唐朝", "三国", "乱世", "驸马", "宫廷", "皇帝", "科举", "宠妃", "王爷", "皇后", "太子", "侯府", "世子", "将军", "和离"},
            {"校园", "青春", "青梅", "少年", "同桌", "高考", "十八岁", "校花", "学霸"},
            {"仙侠", "修仙", "仙帝", "元婴", "丹药", "修真", "玄幻", "女帝", "魔尊", "魔域", "徒儿", "宗门", "武帝", "剑尊", "天尊", "沉睡百年", "飞升", "仙门"},
            {"甜宠", "宠爱", "总裁", "恋爱", "爱情", "青梅", "闪婚", "豪门", "娇妻", "偏爱", "暗恋"},
            {"系统", "签到", "打卡", "觉醒", "面板", "金手指", "外挂", "开局", "绑定", "模拟器"},
            {"神豪", "首富", "亿万", "百亿", "千亿", "财阀", "大少", "千金", "暴富", "消费返现", "返利"},
            {"重生", "穿越", "穿书", "重回", "回到过去", "重活一世", "二世", "二次回响"},
            {"都市", "职场", "保安", "医生", "神医", "兵王", "战神", "龙王", "赘婿", "大佬", "律政"},
            {"逆袭", "打脸", "落魄", "退婚", "废柴", "崛起", "翻身", "复仇", "离婚", "真假千金"},
            {"末世", "求生", "丧尸", "极寒", "天灾", "囤货", "避难所", "公路求生", "死考"},
            {"萌宝", "奶团", "萌娃", "天才宝宝", "带娃", "女儿", "儿子"},
            {"悬疑", "探案", "推理", "破案", "凶手", "诡异", "惊悚", "规则怪谈"}
    };

    /**
     * One feed item. Null strings become "" and a null mode becomes short, so later code can call
     * contains and isEmpty without null checks. onlineMs ≤ 0 counts as an unknown release time. A
     * smaller sourceIndex earns a larger popularBonus and wins ties.
     */
    static final class Candidate {
        final String id;
        final String title;
        final String tags;
        final String intro;
        final String mode;
        final long onlineMs;
        final int sourceIndex;

        Candidate(String id, String title, String tags, String intro, String mode,
                  long onlineMs, int sourceIndex) {
            this.id = id == null ? "" : id;
            this.title = title == null ? "" : title;
            this.tags = tags == null ? "" : tags;
            this.intro = intro == null ? "" : intro;
            this.mode = mode == null ? FORMAT_SHORT : mode;
            this.onlineMs = onlineMs;
            this.sourceIndex = sourceIndex;
        }
    }

    /**
     * Favorited drama used as a taste signal; the same null-to-empty normalization as Candidate
     * applies.
     */
    static final class FavoriteSignal {
        final String id;
        final String title;
        final String tags;
        final String intro;
        final String mode;

        FavoriteSignal(String id, String title, String tags, String intro, String mode) {
            this.id = id == null ? "" : id;
            this.title = title == null ? "" : title;
            this.tags = tags == null ? "" : tags;
            this.intro = intro == null ? "" : intro;
            this.mode = mode == null ? FORMAT_SHORT : mode;
        }
    }

    /**
     * Watch record: episode and count feed engagementWeight and the converged check in
     * buildAccountTaste, and updatedAt drives newest-first ordering and decay in rank.
     */
    static final class HistorySignal {
        final String id;
        final String title;
        final String tags;
        final String intro;
        final String mode;
        final int episode;
        final int count;
        final long updatedAt;

        HistorySignal(String id, String title, String tags, String intro, String mode,
                      int episode, int count, long updatedAt) {
            this.id = id == null ? "" : id;
            this.title = title == null ? "" : title;
            this.tags = tags == null ? "" : tags;
            this.intro = intro == null ? "" : intro;
            this.mode = mode == null ? FORMAT_SHORT : mode;
            this.episode = episode;
            this.count = count;
            this.updatedAt = updatedAt;
        }
    }

    /**
     * Output row; score stays 0.0 on the non-personalized path of rank, and reason is "" when no
     * rule produced one.
     */
    static final class RankedPick {
        final Candidate candidate;
        final String reason;
        final double score;

        RankedPick(Candidate candidate, String reason, double score) {
            this.candidate = candidate;
            this.reason = reason == null ? "" : reason;
            this.score = score;
        }
    }

    /**
     * 账号口味画像:由收藏与看得足够多的播放记录聚合,同一标题家族只计一次。
     * themeWeights 是命中该题材的剧数,用于给候选剧按题材加分;
     * dominantFormat/Share 用于版式加减分。
     */
    static final class AccountTasteProfile {
        final Map<String, Integer> themeWeights;
        /**
         * At most four theme names in descending count, taken from themeWeights.
         */
        final List<String> topTopics;
        final String dominantFormat;
        final double dominantFormatShare;
        /**
         * IDs of every history entry with a non-empty ID, regardless of progress; rank drops these
         * candidates and rankFeedPool moves them to its recent layer.
         */
        final Set<String> seenIds;
        /**
         * normalizeTitleKey forms of history titles, so the same drama under a different ID is
         * still recognized as seen.
         */
        final Set<String> seenTitleKeys;
        /**
         * Number of pooled favorites and converged histories before collapsing title families.
         */
        final int sourceCount;

        AccountTasteProfile(Map<String, Integer> themeWeights, List<String> topTopics,
                            String dominantFormat, double dominantFormatShare,
                            Set<String> seenIds, Set<String> seenTitleKeys, int sourceCount) {
            // The constructor copies every collection into an unmodifiable wrapper, so later
            // changes to the caller's map, list or sets do not alter the profile.
            this.themeWeights = Collections.unmodifiableMap(new HashMap<String, Integer>(
                    themeWeights));
            this.topTopics = Collections.unmodifiableList(new ArrayList<String>(topTopics));
            this.dominantFormat = dominantFormat == null ? "" : dominantFormat;
            this.dominantFormatShare = dominantFormatShare;
            this.seenIds = Collections.unmodifiableSet(new HashSet<String>(seenIds));
            this.seenTitleKeys = Collections.unmodifiableSet(new HashSet<String>(seenTitleKeys));
            this.sourceCount = sourceCount;
        }

        /**
         * Joins the first min(limit, size) topics with " · ": topics [甜宠, 古装, 重生] with limit 2
         * give "甜宠 · 古装"; it returns "" for no topics or limit ≤ 0.
         */
        String summaryTopics(int limit) {
            if (topTopics.isEmpty() || limit <= 0) return "";
            StringBuilder out = new StringBuilder();
            int shown = Math.min(limit, topTopics.size());
            for (int i = 0; i < shown; i++) {
                if (i > 0) out.append(" · ");
                out.append(topTopics.get(i));
            }
            return out.toString();
        }
    }

    /**
     * Name and weight pair, used only to sort accumulated topic weights in rank.
     */
    private static final class TopicWeight {
        final String topic;
        final double weight;

        TopicWeight(String topic, double weight) {
            this.topic = topic;
            this.weight = weight;
        }
    }

    /**
     * Only exact "new" or "popular" survive; null, unknown and mistyped values all become
     * balanced.
     */
    static String normalizeOrder(String order) {
        if (ORDER_NEW.equals(order)) return ORDER_NEW;
        if (ORDER_POPULAR.equals(order)) return ORDER_POPULAR;
        return ORDER_BALANCED;
    }

    /**
     * Position of the normalized order within ORDER_KEYS, which serves as the index into
     * ORDER_LABELS.
     */
    static int orderIndex(String order) {
        String normalized = normalizeOrder(order);
        for (int i = 0; i < ORDER_KEYS.length; i++) {
            if (ORDER_KEYS[i].equals(normalized)) return i;
        }
        return 0;
    }

    static String orderLabel(String order) {
        return ORDER_LABELS[orderIndex(order)];
    }

    /**
     * Accepts format keys, display labels and "animated"; null or anything unrecognized maps to
     * short.
     */
    static String normalizeFormat(String format) {
        if (FORMAT_MANJU.equals(format) || "animated".equals(format) || "漫剧".equals(format)) {
            return FORMAT_MANJU;
        }
        if (FORMAT_AI.equals(format) || "AI剧".equals(format)) {
            return FORMAT_AI;
        }
        return FORMAT_SHORT;
    }

    static String formatLabel(String format) {
        String normalized = normalizeFormat(format);
        if (FORMAT_MANJU.equals(normalized)) return "漫剧";
        if (FORMAT_AI.equals(normalized)) return "AI剧";
        return "真人剧";
    }

    /**
     * Text markers in tags, title and intro override the declared mode; mode is consulted only
     * when no marker matches. AI markers are tested first, so "AI漫剧", which contains both AI漫 and
     * 漫剧, is classified as ai. The lower-cased copy catches aigc in any letter case.
     */
    static String inferFormat(String mode, String tags, String title, String intro) {
        String text = (tags == null ? "" : tags) + " "
                + (title == null ? "" : title) + " " + (intro == null ? "" : intro);
        String lower = text.toLowerCase(Locale.US);
        if (text.contains("AI剧") || text.contains("AI短剧") || text.contains("AI漫")
                || text.contains("仿真人") || lower.contains("aigc") || lower.contains("ai剧")) {
            return FORMAT_AI;
        }
        if (text.contains("漫剧") || text.contains("动态漫") || text.contains("沙雕漫")
                || text.contains("3D漫") || lower.contains("3d漫")) {
            return FORMAT_MANJU;
        }
        if (text.contains("真人剧") || text.contains("真人短剧")) {
            return FORMAT_SHORT;
        }
        return normalizeFormat(mode);
    }

    /**
     * Format and catch-all words carry no topic meaning. addTopicWeight ignores them and
     * matchesTopic returns false for them, so they can never become weighted topics or filters.
     */
    static boolean isBroadTag(String tag) {
        if (tag == null) return true;
        String value = tag.trim();
        return value.isEmpty()
                || "真人".equals(value)
                || "真人剧".equals(value)
                || "漫剧".equals(value)
                || "短剧".equals(value)
                || "全部".equals(value)
                || "真人短剧".equals(value)
                || "AI剧".equals(value)
                || "AI短剧".equals(value);
    }

    /**
     * Returns one genre name or "" when nothing is recognized; callers use it for reasons and for
     * weighting history and favorites.
     */
    static String matchGenre(String tags, String text, String mode) {
        String tagsValue = tags == null ? "" : tags;
        // For ai mode, AI genres found in the tags take precedence over every real-genre rule.
        if (FORMAT_AI.equals(mode)) {
            for (int i = 0; i < AI_GENRES.length; i++) {
                if (tagsValue.contains(AI_GENRES[i])) return AI_GENRES[i];
            }
        }
        // When tags are non-empty, the title and intro are ignored here; they serve as the
        // matching body only for untagged items.
        String body = tagsValue.isEmpty() ? (text == null ? "" : text) : tagsValue;
        // Checked before the table so cultivation synonyms win over other listed genres: "修仙甜宠"
        // yields 仙侠, not 甜宠.
        if (body.contains("仙侠") || body.contains("修仙") || body.contains("仙门")) return "仙侠";
        for (int i = 0; i < REAL_GENRES.length; i++) {
            if (body.contains(REAL_GENRES[i])) return REAL_GENRES[i];
        }
        // Synonym fallbacks apply only when no REAL_GENRES name was found directly.
        if (body.contains("古代") || body.contains("古风") || body.contains("古言")) return "古装";
        if (body.contains("青春")) return "校园";
        if (body.contains("民国")) return "年代";
        if (body.contains("恋爱") || body.contains("爱情") || body.contains("闪婚")) return "甜宠";
        if (body.contains("打脸") || body.contains("复仇")) return "逆袭";
        if (body.contains("探案") || body.contains("推理")) return "悬疑";
        if (body.contains("萌娃")) return "萌宝";
        // With empty tags, body is the title and intro, so this second pass lets AI genres match
        // there after all real-genre checks have failed.
        if (FORMAT_AI.equals(mode)) {
            for (int i = 0; i < AI_GENRES.length; i++) {
                if (body.contains(AI_GENRES[i])) return AI_GENRES[i];
            }
        }
        return "";
    }

    /**
     * True when the topic occurs as a substring in tags or text, when it equals the matchGenre
     * result, or when one of its synonyms appears. Unlike matchGenre, it searches the text even
     * when tags are present. Null and broad topics always yield false.
     */
    static boolean matchesTopic(String tags, String text, String mode, String topic) {
        if (topic == null) return false;
        String target = topic.trim();
        if (isBroadTag(target)) return false;
        String tagsValue = tags == null ? "" : tags;
        String body = (text == null ? "" : text);
        String haystack = tagsValue.isEmpty() ? body : tagsValue + " " + body;
        if (tagsValue.contains(target) || haystack.contains(target)) return true;
        String genre = matchGenre(tagsValue, body, mode);
        if (target.equals(genre)) return true;
        // These synonym checks mirror matchGenre's fallbacks, so a topic still matches when
        // matchGenre picked another genre first: tags "都市 古风" give genre 都市, yet target 古装 matches
        // via 古风.
        if ("古装".equals(target)) {
            return haystack.contains("古代") || haystack.contains("古风") || haystack.contains("古言");
        }
        if ("校园".equals(target)) return haystack.contains("青春");
        if ("年代".equals(target)) return haystack.contains("民国");
        if ("仙侠".equals(target)) return haystack.contains("修仙") || haystack.contains("仙门");
        if ("甜宠".equals(target)) {
            return haystack.contains("恋爱") || haystack.contains("爱情") || haystack.contains("闪婚");
        }
        if ("逆袭".equals(target)) return haystack.contains("打脸") || haystack.contains("复仇");
        if ("悬疑".equals(target)) return haystack.contains("探案") || haystack.contains("推理");
        if ("萌宝".equals(target)) return haystack.contains("萌娃");
        return false;
    }

    /**
     * Tiered engagement: finished with a known count gives 2.60, episode 3+ gives 2.20, episode 2
     * gives 1.40, and otherwise 0.85. Episode 5 of 5 gives 2.60, while episode 5 with count 0
     * gives 2.20.
     */
    static double engagementWeight(int episode, int count) {
        if (count > 0 && episode >= count) return 2.60;
        if (episode >= 3) return 2.20;
        if (episode >= 2) return 1.40;
        return 0.85;
    }

    /**
     * Accumulates into the map, so repeated topics add up; negative weights are kept and lower the
     * total, while zero and broad topics are skipped.
     */
    private static void addTopicWeight(Map<String, Double> weights, String topic, double weight) {
        if (isBroadTag(topic) || weight == 0.0) return;
        Double current = weights.get(topic);
        weights.put(topic, (current == null ? 0.0 : current.doubleValue()) + weight);
    }

    /**
     * List order decides which topic is reported, since the first match wins; rank relies on this
     * to label reasons from the highest-weighted names.
     */
    private static String firstMatchingTopic(Candidate candidate, List<String> topics) {
        if (topics == null) return "";
        String text = candidate.title + " " + candidate.intro;
        for (int i = 0; i < topics.size(); i++) {
            String topic = topics.get(i);
            if (matchesTopic(candidate.tags, text, candidate.mode, topic)) return topic;
        }
        return "";
    }

    /**
     * A candidate is hidden if any hidden topic matches its tags, title or intro under
     * matchesTopic's synonym rules.
     */
    private static boolean matchesAnyHidden(Candidate candidate, Set<String> hiddenTopics) {
        if (hiddenTopics == null || hiddenTopics.isEmpty()) return false;
        String text = candidate.title + " " + candidate.intro;
        for (String topic : hiddenTopics) {
            if (matchesTopic(candidate.tags, text, candidate.mode, topic)) return true;
        }
        return false;
    }

    /**
     * Unknown (≤ 0) or future release times are never recent; with days 90 the window is 90 ×
     * 86,400,000 = 7,776,000,000 ms.
     */
    private static boolean isRecentOnline(long onlineMs, long now, int days) {
        if (onlineMs <= 0L || onlineMs > now) return false;
        return now - onlineMs <= days * DAY_MS;
    }

    /**
     * Days are floor-divided, so 7.9 days counts as 7. For a release 20 days old, the new order
     * gives 18.0, balanced gives 4.0 and popular gives nothing.
     */
    private static double freshnessBonus(long onlineMs, long now, String order) {
        if (onlineMs <= 0L || onlineMs > now) return 0.0;
        long days = (now - onlineMs) / DAY_MS;
        if (ORDER_NEW.equals(order)) {
            if (days <= 7) return 26.0;
            if (days <= 30) return 18.0;
            if (days <= 90) return 6.0;
            if (days <= 180) return 2.0;
            return 0.0;
        }
        if (ORDER_BALANCED.equals(order)) {
            if (days <= 30) return 4.0;
            if (days <= 90) return 2.5;
            if (days <= 180) return 1.0;
        }
        return 0.0;
    }

    /**
     * Linear falloff by source position that reaches zero at index 20 in both orders: index 5
     * gives 12 − 3.0 = 9.0 under popular and 3 − 0.75 = 2.25 under balanced.
     */
    private static double popularBonus(int sourceIndex, String order) {
        if (ORDER_POPULAR.equals(order)) return Math.max(0.0, 12.0 - sourceIndex * 0.60);
        if (ORDER_BALANCED.equals(order)) return Math.max(0.0, 3.0 - sourceIndex * 0.15);
        return 0.0;
    }

    /** 去掉尾部季号与数字,得到一部剧的标题家族。 */
    static String seriesFamily(String title) {
        if (title == null) return "";
        String t = title.trim().replaceAll("第[一二三四五六七八九十百0-9]+季$", "");
        t = normalizeTitleKey(t);
        t = t.replaceAll("[0-9]+$", "");
        return t;
    }

    /**
     * Drops whitespace and the listed ASCII and full-width punctuation and keeps every other
     * character unchanged, including letter case; an empty or all-punctuation title yields "".
     */
    static String normalizeTitleKey(String title) {
        if (title == null) return "";
        StringBuilder out = new StringBuilder(title.length());
        for (int i = 0; i < title.length(); i++) {
            char c = title.charAt(i);
            if (Character.isWhitespace(c) || c == '，' || c == ',' || c == '。' || c == '.'
                    || c == '!' || c == '！' || c == '：' || c == ':' || c == '、'
                    || c == '？' || c == '?') {
                continue;
            }
            out.append(c);
        }
        return out.toString();
    }

    /**
     * Index into ACCOUNT_THEME_TERMS; true on the first term found as a substring of text.
     */
    private static boolean textContainsThemeTerms(String text, int themeIndex) {
        String[] terms = ACCOUNT_THEME_TERMS[themeIndex];
        for (int i = 0; i < terms.length; i++) {
            if (text.contains(terms[i])) return true;
        }
        return false;
    }

    /**
     * 由收藏 + 可信观看记录构建账号口味画像。无任何有效信号返回 null。
     */
    static AccountTasteProfile buildAccountTaste(List<FavoriteSignal> favorites,
                                                 List<HistorySignal> histories) {
        // With neither list present there is nothing to aggregate, so callers receive null rather
        // than an empty profile.
        if ((favorites == null || favorites.isEmpty())
                && (histories == null || histories.isEmpty())) {
            return null;
        }
        // 去重池:收藏先登记,随后再补看得足够多的记录。
        LinkedHashMap<String, String[]> pool = new LinkedHashMap<>();
        // Only history feeds the seen sets; favorites are not treated as watched.
        Set<String> seenIds = new HashSet<>();
        Set<String> seenTitleKeys = new HashSet<>();
        if (favorites != null) {
            for (int i = 0; i < favorites.size(); i++) {
                FavoriteSignal fav = favorites.get(i);
                // Favorites need both an ID and a title, and they are pooled first so that a later
                // history entry with the same ID cannot replace them.
                if (fav == null || fav.id.isEmpty() || fav.title.isEmpty()) continue;
                String fmt = inferFormat(fav.mode, fav.tags, fav.title, fav.intro);
                pool.put(fav.id, new String[]{fav.title,
                        fav.tags + " " + fav.intro + " " + fav.title, fmt});
            }
        }
        if (histories != null) {
            for (int i = 0; i < histories.size(); i++) {
                HistorySignal entry = histories.get(i);
                // Every history entry with an ID marks the drama as seen, even when it is too
                // short to count as taste.
                if (entry == null || entry.id.isEmpty()) continue;
                seenIds.add(entry.id);
                String tk = normalizeTitleKey(entry.title);
                if (!tk.isEmpty()) seenTitleKeys.add(tk);
                // An entry counts as taste when at least episode 2 was reached, or when a finished
                // single count is reached: 1 of 1 qualifies, 1 of 12 does not.
                boolean converged = entry.episode >= 2 || (entry.count > 0
                        && entry.episode >= entry.count);
                if (!converged || entry.title.isEmpty() || pool.containsKey(entry.id)) continue;
                String fmt = inferFormat(entry.mode, entry.tags, entry.title, entry.intro);
                pool.put(entry.id, new String[]{entry.title,
                        entry.tags + " " + entry.intro + " " + entry.title, fmt});
            }
        }
        // A history list with only empty IDs and no usable favorites ends here as null; if seen
        // IDs exist but nothing converged, a profile with no themes is still returned for
        // filtering.
        if (pool.isEmpty() && seenIds.isEmpty()) return null;

        // 同家族只保留首次出现(收藏优先)。
        LinkedHashMap<String, String[]> familyPool = new LinkedHashMap<>();
        // LinkedHashMap iteration keeps insertion order, so favorites claim a family before
        // histories. A title reducing to "" uses its ID as the family key, so such entries are not
        // merged with each other.
        for (Map.Entry<String, String[]> e : pool.entrySet()) {
            String fam = seriesFamily(e.getValue()[0]);
            if (fam.isEmpty()) fam = e.getKey();
            if (!familyPool.containsKey(fam)) {
                familyPool.put(fam, e.getValue());
            }
        }

        Map<String, Integer> themeWeights = new HashMap<>();
        int shortCount = 0, manjuCount = 0, aiCount = 0;
        // Each family counts once per theme, so a weight equals the number of distinct families
        // whose title, tags and intro hit that theme's terms.
        for (String[] entry : familyPool.values()) {
            String corpus = entry[1];
            String fmt = entry[2];
            if (FORMAT_AI.equals(fmt)) aiCount++;
            else if (FORMAT_MANJU.equals(fmt)) manjuCount++;
            else shortCount++;
            for (int t = 0; t < ACCOUNT_THEME_NAMES.length; t++) {
                if (textContainsThemeTerms(corpus, t)) {
                    String name = ACCOUNT_THEME_NAMES[t];
                    Integer current = themeWeights.get(name);
                    themeWeights.put(name, (current == null ? 0 : current.intValue()) + 1);
                }
            }
        }

        List<String> themeNames = new ArrayList<>(themeWeights.keySet());
        // Sorted by count descending; equal counts are not ordered by name.
        Collections.sort(themeNames, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return Integer.compare(themeWeights.get(b), themeWeights.get(a));
            }
        });
        List<String> topTopics = new ArrayList<>(4);
        for (int i = 0; i < themeNames.size() && i < 4; i++) {
            topTopics.add(themeNames.get(i));
        }

        // Ties favor ai, then manju over short: counts ai 2, manju 2, short 1 pick ai with share
        // 2/5 = 0.4.
        int totalFormats = shortCount + manjuCount + aiCount;
        String dominant = "";
        double share = 0.0;
        if (totalFormats > 0) {
            if (aiCount >= manjuCount && aiCount >= shortCount) {
                dominant = FORMAT_AI;
                share = aiCount / (double) totalFormats;
            } else if (manjuCount >= shortCount) {
                dominant = FORMAT_MANJU;
                share = manjuCount / (double) totalFormats;
            } else {
                dominant = FORMAT_SHORT;
                share = shortCount / (double) totalFormats;
            }
        }
        // sourceCount is the pool size before family merging, so two seasons of one drama count as
        // two.
        return new AccountTasteProfile(themeWeights, topTopics, dominant, share,
                seenIds, seenTitleKeys, pool.size());
    }

    static List<RankedPick> rank(List<Candidate> candidates,
                                 String mode,
                                 String order,
                                 boolean recommendationOn,
                                 List<String> manualTopics,
                                 Set<String> hiddenTopics,
                                 Set<String> blockedIds,
                                 Set<String> sessionSeenIds,
                                 Map<String, Double> signalScores,
                                 List<HistorySignal> histories,
                                 List<FavoriteSignal> favorites,
                                 long nowMs) {
        // Delegates with no account profile, so the account filters and boosts are skipped.
        return rank(candidates, mode, order, recommendationOn, manualTopics, hiddenTopics,
                blockedIds, sessionSeenIds, signalScores, histories, favorites, null, nowMs);
    }

    static List<RankedPick> rank(List<Candidate> candidates,
                                 String mode,
                                 String order,
                                 boolean recommendationOn,
                                 List<String> manualTopics,
                                 Set<String> hiddenTopics,
                                 Set<String> blockedIds,
                                 Set<String> sessionSeenIds,
                                 Map<String, Double> signalScores,
                                 List<HistorySignal> histories,
                                 List<FavoriteSignal> favorites,
                                 AccountTasteProfile accountProfile,
                                 long nowMs) {
        // Unknown orders act as balanced, and a null mode acts as short when matching history,
        // favorites and genres.
        final String normalizedOrder = normalizeOrder(order);
        final String targetMode = mode == null ? FORMAT_SHORT : mode;
        List<Candidate> eligible = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        if (candidates != null) {
            for (int i = 0; i < candidates.size(); i++) {
                Candidate candidate = candidates.get(i);
                if (candidate == null || candidate.id.isEmpty()) continue;
                // The first occurrence of a duplicate ID is kept; then blocked, session-seen,
                // account-seen (by ID or normalized title) and hidden-topic candidates are
                // removed.
                if (!seen.add(candidate.id)) continue;
                if (blockedIds != null && blockedIds.contains(candidate.id)) continue;
                if (sessionSeenIds != null && sessionSeenIds.contains(candidate.id)) continue;
                if (accountProfile != null && accountProfile.seenIds.contains(candidate.id)) continue;
                if (accountProfile != null && !candidate.title.isEmpty()
                        && accountProfile.seenTitleKeys.contains(normalizeTitleKey(candidate.title))) continue;
                if (matchesAnyHidden(candidate, hiddenTopics)) continue;
                eligible.add(candidate);
            }
        }
        if (eligible.isEmpty()) return Collections.emptyList();

        // Without personalization every score is 0.0 and only the reason text depends on the
        // order; balanced and popular keep the input order.
        if (!recommendationOn) {
            // 非个性化模式只在偏新剧时按上线时间重排。
            if (ORDER_NEW.equals(normalizedOrder)) {
                Collections.sort(eligible, new Comparator<Candidate>() {
                    @Override
                    public int compare(Candidate a, Candidate b) {
                        // Newest release first, with source position breaking ties; unknown
                        // release times (≤ 0) sort last.
                        int byDate = Long.compare(b.onlineMs, a.onlineMs);
                        return byDate == 0 ? Integer.compare(a.sourceIndex, b.sourceIndex) : byDate;
                    }
                });
            }
            List<RankedPick> out = new ArrayList<>(eligible.size());
            for (int i = 0; i < eligible.size(); i++) {
                Candidate candidate = eligible.get(i);
                String reason = "";
                if (ORDER_NEW.equals(normalizedOrder)
                        && isRecentOnline(candidate.onlineMs, nowMs, 90)) {
                    reason = "近期新剧";
                } else if (ORDER_POPULAR.equals(normalizedOrder) && candidate.sourceIndex < 6) {
                    reason = "热门好剧";
                }
                out.add(new RankedPick(candidate, reason, 0.0));
            }
            return out;
        }

        // Manual topics get a fixed 25 each, and the same topic listed twice adds 50 and appears
        // twice in manual. Signal scores are tripled and may be negative, which lowers a topic.
        Map<String, Double> topicWeights = new HashMap<>();
        List<String> manual = new ArrayList<>();
        if (manualTopics != null) {
            for (int i = 0; i < manualTopics.size(); i++) {
                String topic = manualTopics.get(i);
                if (isBroadTag(topic) || (hiddenTopics != null && hiddenTopics.contains(topic))) continue;
                manual.add(topic);
                addTopicWeight(topicWeights, topic, 25.0);
            }
        }
        if (signalScores != null) {
            for (Map.Entry<String, Double> entry : signalScores.entrySet()) {
                Double value = entry.getValue();
                if (value != null && value != 0.0) addTopicWeight(topicWeights, entry.getKey(), value * 3.0);
            }
        }

        // History counts only when its mode string equals targetMode exactly; entries are then
        // ordered newest first by updatedAt.
        List<HistorySignal> sameModeHistory = new ArrayList<>();
        if (histories != null) {
            for (int i = 0; i < histories.size(); i++) {
                HistorySignal item = histories.get(i);
                if (item != null && targetMode.equals(item.mode)) sameModeHistory.add(item);
            }
        }
        Collections.sort(sameModeHistory, new Comparator<HistorySignal>() {
            @Override
            public int compare(HistorySignal a, HistorySignal b) {
                return Long.compare(b.updatedAt, a.updatedAt);
            }
        });
        // Only the first 16 positions of the sorted history add weight; positions are counted over
        // all same-mode entries, including those with no recognizable genre.
        int historyWindow = Math.min(16, sameModeHistory.size());
        HistorySignal latest = null;
        String currentGenre = "";
        for (int i = 0; i < sameModeHistory.size(); i++) {
            HistorySignal history = sameModeHistory.get(i);
            String genre = matchGenre(history.tags, history.title + " " + history.intro, targetMode);
            // latest is the newest entry with a recognizable genre, searched through the whole
            // list even beyond the window; it drives the +5 same-genre bonus.
            if (latest == null && !genre.isEmpty()) {
                latest = history;
                currentGenre = genre;
            }
            if (i >= historyWindow || genre.isEmpty()) continue;
            // Age in days, clamped to 0–120; non-positive or future timestamps count as age 0,
            // meaning no decay.
            double days = history.updatedAt <= 0L || nowMs <= history.updatedAt
                    ? 0.0 : Math.min(120.0, (nowMs - history.updatedAt) / (double) DAY_MS);
            // 只有毫秒级时间戳才按天数衰减。
            double decay = history.updatedAt > 1_000_000_000_000L
                    ? Math.exp(days * -DECAY_PER_DAY) : 1.0;
            // Bonus for the newest entry finished 10 days ago: 6 × 2.60 × 0.449 / 1 ≈ 7.0; the
            // same entry in second place is halved to about 3.5.
            double bonus = 6.0 * engagementWeight(history.episode, history.count)
                    * decay / (i + 1);
            addTopicWeight(topicWeights, genre, bonus);
        }
        if (favorites != null) {
            int used = 0;
            for (int i = 0; i < favorites.size(); i++) {
                FavoriteSignal favorite = favorites.get(i);
                if (favorite == null || !targetMode.equals(favorite.mode)) continue;
                // Caps favorites at the first 24 of the target mode; the counter skips null and
                // other-mode entries.
                if (used++ >= 24) break;
                String genre = matchGenre(favorite.tags, favorite.title + " " + favorite.intro, targetMode);
                if (!genre.isEmpty()) addTopicWeight(topicWeights, genre, 2.5);
            }
        }
        // Each profile top topic adds min(count, 8) × 3, so count 5 adds 15 and count 12 is capped
        // at 24; matching candidates can receive a separate per-theme boost later.
        if (accountProfile != null) {
            for (int i = 0; i < accountProfile.topTopics.size(); i++) {
                String topic = accountProfile.topTopics.get(i);
                Integer weight = accountProfile.themeWeights.get(topic);
                if (weight != null && weight.intValue() > 0) {
                    addTopicWeight(topicWeights, topic,
                            Math.min(weight.intValue(), 8) * 3.0);
                }
            }
        }

        // Only positive, non-hidden weights are ranked, and the top six names label reasons and
        // decide favored picks in the balanced interleave.
        List<TopicWeight> topTopics = new ArrayList<>();
        for (Map.Entry<String, Double> entry : topicWeights.entrySet()) {
            double weight = entry.getValue() == null ? 0.0 : entry.getValue();
            if (weight > 0.0 && (hiddenTopics == null || !hiddenTopics.contains(entry.getKey()))) {
                topTopics.add(new TopicWeight(entry.getKey(), weight));
            }
        }
        Collections.sort(topTopics, new Comparator<TopicWeight>() {
            @Override
            public int compare(TopicWeight a, TopicWeight b) {
                return Double.compare(b.weight, a.weight);
            }
        });
        List<String> topTopicNames = new ArrayList<>();
        for (int i = 0; i < topTopics.size() && i < 6; i++) {
            topTopicNames.add(topTopics.get(i).topic);
        }

        List<RankedPick> scored = new ArrayList<>(eligible.size());
        for (int i = 0; i < eligible.size(); i++) {
            Candidate candidate = eligible.get(i);
            String text = candidate.title + " " + candidate.intro;
            String genre = matchGenre(candidate.tags, text, targetMode);
            double score = 0.0;
            boolean strongestTopicSet = false;
            double strongestTopicScore = 0.0;
            // Takes the single matching topic with the largest absolute weight rather than a sum:
            // matches on 甜宠 (+30) and 古装 (−40) give −40.
            for (Map.Entry<String, Double> entry : topicWeights.entrySet()) {
                if (matchesTopic(candidate.tags, text, targetMode, entry.getKey())) {
                    double value = entry.getValue().doubleValue();
                    if (!strongestTopicSet || Math.abs(value) > Math.abs(strongestTopicScore)) {
                        strongestTopicSet = true;
                        strongestTopicScore = value;
                    }
                }
            }
            if (strongestTopicSet) score += strongestTopicScore;
            // +5 when the candidate shares the genre of the latest watched entry and is not that
            // same drama.
            boolean sameAsLatest = latest != null && !latest.id.equals(candidate.id)
                    && !currentGenre.isEmpty()
                    && matchesTopic(candidate.tags, text, targetMode, currentGenre);
            if (sameAsLatest) score += 5.0;
            score += freshnessBonus(candidate.onlineMs, nowMs, normalizedOrder);
            score += popularBonus(candidate.sourceIndex, normalizedOrder);
            String accountTheme = "";
            // Unlike topic weights, every matching account theme adds its own min(count, 8) × 3,
            // so boosts sum; accountTheme records the largest, with the first such theme winning
            // ties. Hidden themes are skipped.
            if (accountProfile != null) {
                double bestAccountBoost = 0.0;
                for (int t = 0; t < ACCOUNT_THEME_NAMES.length; t++) {
                    String name = ACCOUNT_THEME_NAMES[t];
                    Integer weight = accountProfile.themeWeights.get(name);
                    if (weight == null || weight.intValue() <= 0
                            || (hiddenTopics != null && hiddenTopics.contains(name))) {
                        continue;
                    }
                    boolean hit = matchesTopic(candidate.tags, text, targetMode, name)
                            || textContainsThemeTerms(candidate.tags + " " + text, t);
                    if (!hit) continue;
                    double boost = Math.min(weight.intValue(), 8) * 3.0;
                    score += boost;
                    if (boost > bestAccountBoost) {
                        bestAccountBoost = boost;
                        accountTheme = name;
                    }
                }
                // Format adjustments apply only when one format holds at least 55% of the profile.
                // With ai at share 0.8, ai candidates gain round(36) = 36, manju gains round(6.4)
                // = 6, and short loses round(40) = 40. With short dominant at 0.6, short
                // candidates gain 27 and nothing else changes.
                if (accountProfile.dominantFormatShare >= 0.55
                        && !accountProfile.dominantFormat.isEmpty()) {
                    String fmt = inferFormat(candidate.mode, candidate.tags,
                            candidate.title, candidate.intro);
                    String dominantAlt = FORMAT_AI.equals(accountProfile.dominantFormat)
                            ? FORMAT_MANJU
                            : (FORMAT_MANJU.equals(accountProfile.dominantFormat)
                            ? FORMAT_AI : "");
                    if (accountProfile.dominantFormat.equals(fmt)) {
                        double formatBoost = Math.round(accountProfile.dominantFormatShare * 45.0);
                        score += formatBoost;
                    } else if (!dominantAlt.isEmpty() && dominantAlt.equals(fmt)) {
                        double altBoost = Math.round(accountProfile.dominantFormatShare * 8.0);
                        score += altBoost;
                    } else if (accountProfile.dominantFormatShare >= 0.75
                            && !FORMAT_SHORT.equals(accountProfile.dominantFormat)) {
                        double penalty = Math.round(accountProfile.dominantFormatShare * 50.0);
                        score -= penalty;
                    }
                }
            }
            // Reason priority: manual topic, then recency or popularity by order, then account
            // theme, same genre as latest, profile topic and plain genre; the score does not
            // affect which text is shown.
            String manualHit = firstMatchingTopic(candidate, manual);
            String profileHit = firstMatchingTopic(candidate, topTopicNames);
            String reason = "";
            if (!manualHit.isEmpty()) {
                reason = "你喜欢 · " + manualHit;
            } else if (ORDER_NEW.equals(normalizedOrder)
                    && isRecentOnline(candidate.onlineMs, nowMs, 90)) {
                reason = "近期新剧";
            } else if (ORDER_POPULAR.equals(normalizedOrder) && candidate.sourceIndex < 6) {
                reason = "热门好剧";
            } else if (!accountTheme.isEmpty()) {
                reason = "账号常看 · " + accountTheme;
            } else if (sameAsLatest) {
                reason = "同题材 · " + currentGenre;
            } else if (!profileHit.isEmpty()) {
                reason = "常看 · " + profileHit;
            } else if (!genre.isEmpty()) {
                reason = genre;
            }
            scored.add(new RankedPick(candidate, reason, score));
        }
        // Highest score first, then newer release, then earlier source position.
        Collections.sort(scored, new Comparator<RankedPick>() {
            @Override
            public int compare(RankedPick a, RankedPick b) {
                int byScore = Double.compare(b.score, a.score);
                if (byScore != 0) return byScore;
                int byOnline = Long.compare(b.candidate.onlineMs, a.candidate.onlineMs);
                return byOnline != 0 ? byOnline
                        : Integer.compare(a.candidate.sourceIndex, b.candidate.sourceIndex);
            }
        });
        // Interleaving needs balanced order, at least one top topic and more than three picks;
        // otherwise the score order is final.
        if (!ORDER_BALANCED.equals(normalizedOrder)
                || topTopicNames.isEmpty() || scored.size() <= 3) {
            return scored;
        }
        List<RankedPick> favored = new ArrayList<>();
        List<RankedPick> explore = new ArrayList<>();
        for (int i = 0; i < scored.size(); i++) {
            RankedPick pick = scored.get(i);
            String text = pick.candidate.title + " " + pick.candidate.intro;
            // A pick counts as favored under the same tests that produce manual, profile or
            // same-genre reasons; everything else is exploration.
            boolean topicPick = !firstMatchingTopic(pick.candidate, manual).isEmpty()
                    || !firstMatchingTopic(pick.candidate, topTopicNames).isEmpty()
                    || (latest != null && !latest.id.equals(pick.candidate.id)
                    && !currentGenre.isEmpty()
                    && matchesTopic(pick.candidate.tags, text, targetMode, currentGenre));
            if (topicPick) favored.add(pick);
            else explore.add(pick);
        }
        if (favored.isEmpty() || explore.isEmpty()) return scored;
        List<RankedPick> mixed = new ArrayList<>(scored.size());
        int favoredIndex = 0;
        int exploreIndex = 0;
        // Three favored, then one explore, repeated. F1–F5 and E1–E2 give F1 F2 F3 E1 F4 F5 E2.
        // Once favored is exhausted, explore picks follow one per pass; once explore is exhausted,
        // an extra favored pick fills the slot. Each pass adds at least one pick, so the loop
        // ends.
        while (favoredIndex < favored.size() || exploreIndex < explore.size()) {
            for (int i = 0; i < 3 && favoredIndex < favored.size(); i++) {
                mixed.add(favored.get(favoredIndex++));
            }
            if (exploreIndex < explore.size()) {
                mixed.add(explore.get(exploreIndex++));
            } else if (favoredIndex < favored.size()) {
                mixed.add(favored.get(favoredIndex++));
            }
        }
        return mixed;
    }

    static List<RankedPick> rankFeedPool(List<Candidate> candidates,
                                         String order,
                                         boolean recommendationOn,
                                         List<String> manualTopics,
                                         Set<String> hiddenTopics,
                                         List<String> preferredFormats,
                                         Set<String> excludedFormats,
                                         Set<String> blockedIds,
                                         Set<String> sessionSeenIds,
                                         Set<String> priorityIds,
                                         Set<String> deferredRecentIds,
                                         Map<String, Double> signalScores,
                                         Map<String, Double> formatScores,
                                         List<HistorySignal> histories,
                                         List<FavoriteSignal> favorites,
                                         String avoidFirstId,
                                         long nowMs) {
        // Delegates with no account profile, so account-seen items stay in the fresh layer and no
        // account boosts apply.
        return rankFeedPool(candidates, order, recommendationOn, manualTopics, hiddenTopics,
                preferredFormats, excludedFormats, blockedIds, sessionSeenIds, priorityIds,
                deferredRecentIds, signalScores, formatScores, histories, favorites, null,
                avoidFirstId, nowMs);
    }

    /**
     * 构建刷卡候选池。按“未看过 > 已看过或延后 > 指定 ID”分层，每层内部
     * 再按题材/版式信号加权。
     */
    static List<RankedPick> rankFeedPool(List<Candidate> candidates,
                                         String order,
                                         boolean recommendationOn,
                                         List<String> manualTopics,
                                         Set<String> hiddenTopics,
                                         List<String> preferredFormats,
                                         Set<String> excludedFormats,
                                         Set<String> blockedIds,
                                         Set<String> sessionSeenIds,
                                         Set<String> priorityIds,
                                         Set<String> deferredRecentIds,
                                         Map<String, Double> signalScores,
                                         Map<String, Double> formatScores,
                                         List<HistorySignal> histories,
                                         List<FavoriteSignal> favorites,
                                         AccountTasteProfile accountProfile,
                                         String avoidFirstId,
                                         long nowMs) {
        if (candidates == null || candidates.isEmpty()) return Collections.emptyList();
        final String normalizedOrder = normalizeOrder(order);
        List<Candidate> fresh = new ArrayList<>();
        List<Candidate> recent = new ArrayList<>();
        List<Candidate> priority = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < candidates.size(); i++) {
            Candidate candidate = candidates.get(i);
            // Duplicate IDs keep their first occurrence across all layers, so no ID appears twice
            // in the result.
            if (candidate == null || candidate.id.isEmpty() || !seen.add(candidate.id)) continue;
            if (blockedIds != null && blockedIds.contains(candidate.id)) continue;
            if (sessionSeenIds != null && sessionSeenIds.contains(candidate.id)) continue;
            if (matchesAnyHidden(candidate, hiddenTopics)) continue;
            String format = inferFormat(candidate.mode, candidate.tags,
                    candidate.title, candidate.intro);
            // Exclusion uses the inferred format, so a short-mode item whose tags say 漫剧 is
            // excluded as manju.
            if (excludedFormats != null && excludedFormats.contains(format)) continue;
            boolean onAccount = accountProfile != null
                    && (accountProfile.seenIds.contains(candidate.id)
                    || (!candidate.title.isEmpty() && accountProfile.seenTitleKeys
                    .contains(normalizeTitleKey(candidate.title))));
            // Priority membership is checked first, so an ID that is both priority and deferred
            // lands in the priority layer.
            if (priorityIds != null && priorityIds.contains(candidate.id)) {
                priority.add(candidate);
            } else if (onAccount || (deferredRecentIds != null
                    && deferredRecentIds.contains(candidate.id))) {
                recent.add(candidate);
            } else {
                fresh.add(candidate);
            }
        }
        List<RankedPick> out = new ArrayList<>(fresh.size() + recent.size() + priority.size());
        // Layers are ranked separately and appended in order: fresh, recent, priority. A
        // high-scoring item in a later layer never moves ahead of an earlier layer.
        List<Candidate>[] layers = new List[]{fresh, recent, priority};
        for (int layerIndex = 0; layerIndex < layers.length; layerIndex++) {
            List<Candidate> layer = layers[layerIndex];
            if (layer.isEmpty()) continue;
            // Preferred formats add 36 each, and formatScores add 1.8 × value. Preferred [manju]
            // with formatScores {manju: 5} gives manju 36 + 9 = 45. Without personalization the
            // map stays empty.
            Map<String, Double> layerFormatScores = new HashMap<>();
            if (recommendationOn) {
                if (preferredFormats != null) {
                    for (int i = 0; i < preferredFormats.size(); i++) {
                        String format = normalizeFormat(preferredFormats.get(i));
                        Double current = layerFormatScores.get(format);
                        layerFormatScores.put(format, (current == null ? 0.0
                                : current.doubleValue()) + 36.0);
                    }
                }
                if (formatScores != null) {
                    for (Map.Entry<String, Double> entry : formatScores.entrySet()) {
                        String format = normalizeFormat(entry.getKey());
                        double score = entry.getValue() == null ? 0.0
                                : entry.getValue().doubleValue() * 1.80;
                        Double current = layerFormatScores.get(format);
                        layerFormatScores.put(format, (current == null ? 0.0
                                : current.doubleValue()) + score);
                    }
                }
            }
            // 只有首层使用账号画像。
            List<RankedPick> ranked = rank(layer, FORMAT_SHORT, normalizedOrder, recommendationOn,
                    manualTopics, hiddenTopics, null, null, signalScores, histories, favorites,
                    layerIndex == 0 ? accountProfile : null, nowMs);
            List<RankedPick> adjusted = new ArrayList<>(ranked.size());
            for (int i = 0; i < ranked.size(); i++) {
                RankedPick pick = ranked.get(i);
                String format = inferFormat(pick.candidate.mode, pick.candidate.tags,
                        pick.candidate.title, pick.candidate.intro);
                Double current = layerFormatScores.get(format);
                // The boost is keyed by inferred format, the same key the layer scores were stored
                // under after normalization.
                double boost = current == null ? 0.0 : current.doubleValue();
                String reason = pick.reason;
                // The label test compares the inferred key with the raw preferred entries, whereas
                // the scores above use normalized entries, so only entries already written as keys
                // earn the label.
                if (recommendationOn && preferredFormats != null
                        && preferredFormats.contains(format)) {
                    String label = formatLabel(format);
                    reason = reason.isEmpty() ? "你喜欢 · " + label : label + " · " + reason;
                }
                adjusted.add(new RankedPick(pick.candidate, reason, pick.score + boost));
            }
            // Re-sorting is needed only when a boost could have changed the order; the comparator
            // matches rank's.
            if (!layerFormatScores.isEmpty() && recommendationOn) {
                Collections.sort(adjusted, new Comparator<RankedPick>() {
                    @Override
                    public int compare(RankedPick a, RankedPick b) {
                        int byScore = Double.compare(b.score, a.score);
                        if (byScore != 0) return byScore;
                        int byOnline = Long.compare(b.candidate.onlineMs, a.candidate.onlineMs);
                        return byOnline != 0 ? byOnline
                                : Integer.compare(a.candidate.sourceIndex, b.candidate.sourceIndex);
                    }
                });
            }
            out.addAll(adjusted);
        }
        // 给定卡若排在首位,则与其后第一张不同的卡交换,使其不再打头。
        if (avoidFirstId != null && !avoidFirstId.isEmpty() && out.size() > 1
                && avoidFirstId.equals(out.get(0).candidate.id)) {
            // IDs are unique in out, so the first iteration swaps index 0 with index 1.
            for (int i = 1; i < out.size(); i++) {
                if (avoidFirstId.equals(out.get(i).candidate.id)) continue;
                RankedPick tmp = out.get(0);
                out.set(0, out.get(i));
                out.set(i, tmp);
                break;
            }
        }
        return out;
    }
}
