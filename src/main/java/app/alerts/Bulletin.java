/*
 * Carries one bulletin's fields, plus static helpers that turn numeric codes into names and parse
 * bulletin level strings. The constructor stores its arguments and passes the comma-separated
 * levels string to parseLevel, which parses it with parseIntList and maps each recognised value
 * onto level, so the last recognised value decides the result. regionName and regionNameUpper map
 * a 1-based index onto two parallel 20-entry arrays, and typeName uses regionName for type 6. Each
 * isTypeN helper tests level against one constant, and extractLink pulls the first http link out
 * of an anchor tag in a comment string.
 */
package app.alerts;

import android.util.Log;

import java.util.Date;
import java.util.regex.Pattern;

public class Bulletin {
    public String title;
    public Date date;
    public int type;
    public String url;
    public float latitude;
    public float longitude;
    public int level;
    public int duration;

    /**
     * Both arrays hold 20 entries in the same order and are read with a 1-based index. A region
     * added to one array must be added at the same position in the other.
     */
    static final String regionNames[] = {"Roma", "Lazio", "Comune di Parma", "News", "Cinisello Balsamo MI",
            "Comune di Itala ME", "Piemonte Antincendi Boschivi", "Prot.Civ. Mozzo BG", "Radda in Chianti SI",
            "Prot.Civ. Casalbordino CH", "Xxx", "Ass. Disaster Manager", "Comune di Sorrento", "Castel di Sangro", "Finale Ligure",
            "Ceriale", "Prot.Civ. Aso/Ete V./Tenna FM", "Pietra Ligure", "Noci", "Borgio Verezzi"
    };

    static final String regionNamesUpper[] = {"ROMA", "LAZIO", "Comune di Parma", "News", "CINISELLO BALSAMO (MI)",
            "COMUNE ITALA (ME)", "PIEMONTE ANTINCENDI BOSCHIVI", "PROT.CIV. MOZZO (BG)", "RADDA IN CHIANTI SI",
            "PROT.CIV. CASALBORDINO (CH)", "XXX", "ASS. DISASTER MANAGER", "COMUNE DI SORRENTO", "CASTEL DI SANGRO", "FINALE LIGURE",
            "CERIALE", "PROT.CIV ASO/ETE V./TENNA (FM)", "PIETRA LIGURE SV", "NOCI (BA)", "BORGIO VEREZZI",
    };

    /**
     * Index 1 gives the first entry; 0 or a negative index gives an empty string, and only 1 to 20
     * are in range.
     */
    public static String regionName(int idx) {
        if(idx<1) return "";
        return regionNames[idx-1];
    }
    /**
     * Uses the same 1-based indexing as regionName, over the upper-case array.
     */
    public static String regionNameUpper(int idx) {
        if(idx<1) return "";
        return regionNamesUpper[idx-1];
    }
    /**
     * For type 6, level is treated as a region index, so a level of 3 yields the third region
     * name. Any type not listed here gives an empty string.
     */
    public static String typeName(int type, int level) {
        switch(type) {
            case 0: return "test";
            case 1: return "Bollettino criticità";
            case 2: return "Comunicato stampa";
            case 3: return "Avviso";
            case 6: return regionName(level);
        }
        return "";
    }

    public static boolean isType12(int level) {
        return level == 12;
    }

    public static boolean isType20(int level) {
        return level == 20;
    }

    public static boolean isType16(int level) {
        return level == 16;
    }

    public static boolean isType9(int level) {
        return level == 9;
    }

    public static boolean isType5(int level) {
        return level == 5;
    }

    public static boolean isType14(int level) {
        return level == 14;
    }

    public static boolean isType15(int level) {
        return level == 15;
    }

    public static boolean isType6(int level) {
        return level == 6;
    }

    public static boolean isType2(int level) {
        return level == 2;
    }

    public static boolean isType10(int level) {
        return level == 10;
    }

    public static boolean isType17(int level) {
        return level == 17;
    }

    public static boolean isType8(int level) {
        return level == 8;
    }

    public static boolean isType4(int level) {
        return level == 4;
    }

    public static boolean isType19(int level) {
        return level == 19;
    }

    public static boolean isType3(int level) {
        return level == 3;
    }

    public static boolean isType7(int level) {
        return level == 7;
    }

    public static boolean isType18(int level) {
        return level == 18;
    }

    public static boolean isType1(int level) {
        return level == 1;
    }

    public static boolean isType13(int level) {
        return level == 13;
    }

    public static boolean isType11(int level) {
        return level == 11;
    }
    /**
     * @param s comma-separated integers like 2,3,4
     * @return the parsed values, or null if any value is not an integer
     */
    public static int[] parseIntList(String s)
    {
        // Integer.valueOf does not trim, so "2, 3" fails on " 3" and the method returns null. An
        // empty string splits into one empty token and also returns null. Trailing empty tokens
        // are dropped by split, so "2,3," parses as 2 and 3.
        String t[] = Pattern.compile(",").split(s);
        int res[] = new int[t.length];
        for(int i=0; i< t.length; i++) {
            try {
                res[i] = Integer.valueOf(t[i]);
            } catch(Exception e) {
                return null;
            }
        }
        return res;
    }

    /**
     * level starts at 0 and stays 0 when levels fails to parse or holds no recognised value.
     */
    public Bulletin(String title, Date date, int type, String url, String levels, float latitude, float longitude, int duration) {
        this.title = title;
        this.date = date;
        this.type = type;
        this.url = url;
        this.latitude = latitude;
        this.duration = duration;
        level = 0;
        this.longitude = longitude;
        parseLevel(levels);
    }
    /**
     * Each value v from 2 to 21 sets level to v - 1, and other values are ignored. Later values
     * overwrite earlier ones, so "2,3,4" ends with level 3 and "4,2" ends with level 1.
     */
    void parseLevel(String levels) {
        int []levelValues = parseIntList(levels);
        if(levelValues==null) return;
        for(int i=0;i<levelValues.length;i++){
            switch(levelValues[i]) {
                case 2: level = 1; break;
                case 3: level = 2; break;
                case 4: level = 3; break;
                case 5: level = 4; break;
                case 6: level = 5; break;
                case 7: level = 6; break;
                case 8: level = 7; break;
                case 9: level = 8; break;
                case 10: level = 9; break;
                case 11: level = 10; break;
                case 12: level = 11; break;
                case 13: level = 12; break;
                case 14: level = 13; break;
                case 15: level = 14; break;
                case 16: level = 15; break;
                case 17: level = 16; break;
                case 18: level = 17; break;
                case 19: level = 18; break;
                case 20: level = 19; break;
                case 21: level = 20; break;
            }
        }

    }

    /**
     * Finds "<a href", then the first "http" after it, then the first quote-slash-bracket marker
     * after that, and returns the text in between, without the marker. If any of the three is
     * missing, it returns an empty string; an anchor that closes with a plain quote and bracket
     * therefore yields nothing.
     */
    public static String extractLink(String comment) {
        int p = comment.indexOf("<a href");
        if(p>-1)
        {
            p= comment.indexOf("http", p);
            if(p>-1) {
                int j = comment.indexOf("\"/>", p);
                if(j>-1) {
                    String s = comment.substring(p, j);
                    Log.d("alert:", s);
                    return s;
                }
            }
        }
        return "";
    }
}
