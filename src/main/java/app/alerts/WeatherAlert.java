/*
 * Models one report whose type is a bit mask. Bit i indexes three parallel 27-entry tables:
 * typeBits holds 2^i, typeWeights a rank, and drawableIds an icon. The constructor stores the
 * fields and then sets priority to the icon of the set bit with the lowest weight, the same rule
 * that lowestWeightIcon applies to any mask. typesToString names every set bit, and isValidType
 * checks a numeric range.
 */
package app.alerts;

import app.alerts.ui.MeteoUtils;
import app.network.ReportUploader;
import com.synerex.allarmemeteo.R;

import java.util.Date;

public class WeatherAlert {
    public int type;
    public int severity;
    public float latitude;
    public float longitude;
    public Date date;
    public String user;
    public String location;
    public int code;
    public String photoFile;
    public int priority;

    /**
     * Entry i equals 1 << i, from 2^0 up to 2^26.
     */
    static final int[] typeBits = {
            1,
            2,
            4,
            8,
            16,
            32,
            64,
            128,
            256,
            512,
            1024,
            2048,
            4096,
            8192,
            16384,
            32768,
            65536,
            131072,
            262144,
            524288,
            1048576,
            2097152,
            4194304,
            8388608,
            16777216,
            33554432,
            67108864
    };

    /**
     * A lower weight wins in the priority scan. The first twelve bits carry distinct weights
     * except that bit 5 weighs 1, and every bit from 12 on also weighs 1.
     */
    static final int typeWeights[] = {
        3,
        4,
        6,
        10,
        7,
        1,
        2,
        5,
        11,
        12,
        9,
        8,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1
    };

    /**
     * Indexes past the end of the table count as weight 1, the smallest weight used.
     */
    public static int typeWeight(int type) {
        if(type < typeWeights.length)
            return typeWeights[type];
        else
            return 1;
    }

    // Icon drawable for each type bit
    private static final int[] drawableIds = {
            R.drawable.ic_report_hail,
            R.drawable.ic_report_snow,
            R.drawable.ic_report_heavy_rain,
            R.drawable.ic_report_rain,
            R.drawable.ic_report_strong_wind,
            R.drawable.ic_report_tornado,
            R.drawable.ic_report_flood,
            R.drawable.ic_report_thunderstorm,
            R.drawable.ic_report_cloudy,
            R.drawable.ic_report_clear,
            R.drawable.ic_report_fog,
            R.drawable.ic_report_frost,
            R.drawable.ic_point_hydrogeological,
            R.drawable.ic_point_hydraulic,
            R.drawable.ic_point_storms,
            R.drawable.ic_point_gale,
            R.drawable.ic_point_heat,
            R.drawable.ic_point_fires,
            R.drawable.ic_report_heavy_rain,
            R.drawable.ic_point_avalanches,
            R.drawable.ic_report_hail,
            R.drawable.ic_report_strong_wind,
            R.drawable.ic_point_landslides,
            R.drawable.ic_point_bad_weather,
            R.drawable.ic_point_ice,
            R.drawable.ic_report_fog,
            R.drawable.ic_report_thunderstorm
    };

    /**
     * Any index of 27 or more falls back to entry 23, which is what a mask with no set bit
     * produces through computePriority.
     */
    static public int iconResource(int idx) {
        return drawableIds[(idx >=drawableIds.length)? 23: idx];
    }

    /**
     * min starts at 20, above every weight, so the first set bit always replaces it, and the
     * strict < keeps the lowest index among equal weights. For example, 2048 | 4096 sets bit 11
     * (weight 8) and bit 12 (weight 1), giving 12; a type of 0 leaves 27.
     */
    private int computePriority() {
        int min = 20, mindex = typeWeights.length;
        int k=1;
        for(int i=0; i<drawableIds.length; i++,k*=2){

            if((type&k)!=0) {
                if(typeWeight(i)<min) {
                    min = typeWeight(i);
                    mindex = i;
                }
            }
        }
        return mindex;
    }

    /**
     * priority holds a drawable resource id, not a bit index.
     */
    private void updatePriority() {
        priority = iconResource(computePriority());
    }

    /**
     * Runs the same scan as computePriority, but over the given mask, and returns the icon id
     * directly.
     */
    static public int lowestWeightIcon(int t) {
        int min = 20, mindex = typeWeights.length;
        int k=1;
        for(int i=0; i<drawableIds.length; i++,k*=2){
            if((t&k)!=0) {
                if(typeWeight(i)<min) {
                    min = typeWeight(i);
                    mindex = i;
                }
            }
        }
        return iconResource(mindex);
    }

    public WeatherAlert(int type, int severity, float latitude, float longitude, Date date, String user, String location,
                        int code, String photoFile) {
        this.type = type;
        this.severity = severity;
        this.latitude= latitude;
        this.longitude = longitude;
        this.date = date;
        this.user = user;
        this.location = location;
        this.code = code;
        this.photoFile = photoFile;
        updatePriority();
    }
    public String typesText() {
        return typesToString(type);
    }

    /**
     * Appends each set bit's category followed by a space, so a non-empty result ends with a
     * space. The replacements then run over the whole joined string.
     */
    public static String typesToString(int t) {
        String s = "";
        int k=1;
        for(int i=0; i< drawableIds.length; i++,k*=2){
            if((t&k)!=0) {
                s += ReportUploader.getCategory(i) + " ";
            }
        }
        // 'tornado' is shown with its Italian name
        s = s.replace("tornado", "tromba d'aria");

        s = s.replace("_", " ");
        return s;
    }
    public String dateText() {
        return formatDate(date);
    }

    public static String formatDate(Date d) {
        return MeteoUtils.dateTimeFormat.format(d);
    }

    /**
     * This is a range test, 2^12 to 2^26 inclusive, so masks combining several bits in that range
     * also pass, while 2048 does not.
     */
    public static boolean isValidType(int type) {
        return type>=4096&&
        type<=67108864;
    }
}
