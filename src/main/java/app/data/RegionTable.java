/*
 * Parallel arrays describe the regions used for ranking: areas, English and Japanese names, icons
 * and whole-m² thresholds share one index, and the static block derives the last two from areas
 * when the class loads.
 */
package app.data;

import java.util.Arrays;

import org.talravo.mat2.R;

/**
 * Regions the user's covered area is ranked against, largest first. Areas are total areas in m²
 * (public figures in km² times 1e6); the same index runs through every array.
 */
public abstract class RegionTable {
    /**
     * Adding a region means inserting it into areas, namesEn and namesJa at the same position;
     * icons and areaThresholds take their length from areas.
     */
    public static final double[] areas = {
            17098246e6, 9984670e6, 9833517e6, 9596960e6, 8515767e6, 7692024e6, 3287263e6, 2780400e6,
            2724900e6, 2381741e6, 1964375e6, 1904569e6, 1001450e6, 643801e6, 377975e6, 357588e6,
            301340e6, 268021e6, 243610e6, 100210e6, 92212e6, 41543e6, 41285e6, 30528e6,
            2586e6, 728e6, 468e6, 316e6, 160e6, 61e6, 21e6, 2.02e6, 0.44e6};

    public static final String[] namesEn = {
            "Russia", "Canada", "United States", "China", "Brazil", "Australia", "India", "Argentina",
            "Kazakhstan", "Algeria", "Mexico", "Indonesia", "Egypt", "France", "Japan", "Germany",
            "Italy", "New Zealand", "United Kingdom", "South Korea", "Portugal", "Netherlands", "Switzerland", "Belgium",
            "Luxembourg", "Singapore", "Andorra", "Malta", "Liechtenstein", "San Marino", "Nauru", "Monaco", "Vatican City"};

    public static final String[] namesJa = {
            "ロシア", "カナダ", "アメリカ合衆国", "中国", "ブラジル", "オーストラリア", "インド", "アルゼンチン",
            "カザフスタン", "アルジェリア", "メキシコ", "インドネシア", "エジプト", "フランス", "日本", "ドイツ",
            "イタリア", "ニュージーランド", "イギリス", "韓国", "ポルトガル", "オランダ", "スイス", "ベルギー",
            "ルクセンブルク", "シンガポール", "アンドラ", "マルタ", "リヒテンシュタイン", "サンマリノ", "ナウル", "モナコ", "バチカン市国"};

    /**
     * Every region gets the same drawable, which the static block sets.
     */
    public static final int[] icons = new int[areas.length];

    /**
     * The rank thresholds are the areas themselves, in whole m².
     */
    public static final long[] areaThresholds = new long[areas.length];

    static {
        Arrays.fill(icons, R.drawable.region);
        // The cast truncates toward zero, but every entry here is already a whole number of m², so
        // 2.02e6 becomes 2020000 and 0.44e6 becomes 440000.
        for (int i = 0; i < areas.length; i++) {
            areaThresholds[i] = (long) areas[i];
        }
    }
}
