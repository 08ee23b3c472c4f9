package cn.lordavio.tv;

final class PublicCategories {
    /**
     * REAL and PATHS are parallel arrays: index i of one pairs with index i of the other, so both
     * must keep the same length and order.
     */
    static final String[] REAL = {
            "爱情", "年代", "逆袭", "传奇", "成长", "家庭", "家族", "萌宝",
            "悬疑", "惊悚", "恐怖", "志怪", "古装", "玄幻", "奇幻", "都市",
            "青春", "喜剧", "科幻", "灾难", "动作冒险", "战争", "综艺", "剧情"};
    static final String[] PATHS = {
            "romance", "period", "comeback", "legend", "growth", "family",
            "clan", "cute-kids", "suspense", "thriller", "horror", "supernatural",
            "costume", "fantasy", "wonder", "urban", "youth", "comedy",
            "sci-fi", "disaster", "action-adventure", "war", "variety", "drama"};

    static String[] genres(String category) {
        return category.equals("short") ? REAL : AiCatalog.GENRES;
    }

    /**
     * "全部" gives the category root, an unknown genre gives null and an unknown category throws.
     */
    static String path(String genre, String category) {
        String root;
        if (category.equals("short")) root = "/category/real-drama";
        else if (category.equals("manju")) root = "/category/comic-drama";
        else if (category.equals("ai")) root = "/category/ai-drama";
        else root = null;
        if (root == null)
            throw new IllegalArgumentException("Unknown category type");
        if (genre.equals("全部")) return root;
        String[] names = genres(category);
        // Every non-"short" category uses the AiCatalog lists.
        String[] routes = category.equals("short") ? PATHS : AiCatalog.PATHS;
        for (int i = 0; i < names.length; i++)
            if (genre.equals(names[i])) return root + "/" + routes[i];
        return null;
    }
}
