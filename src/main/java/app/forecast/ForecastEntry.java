package app.forecast;

import android.content.ContentValues;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One forecast row as the weather API gives it: a day (forecast/daily) or a three-hour slot
 * (forecast). The fields follow the columns of the forecast_daily and forecast_hourly3 tables.
 */
public class ForecastEntry {

    /** Start of the period, in unix seconds as the API sends it. */
    public long unixTime;
    /** The same instant as unixTime. */
    public Date date;
    /** Stored in the "date" column; the formatted date when no text was given. */
    public String dateText;
    public double minTemp;
    public double maxTemp;
    public double pressure;
    public double humidity;
    public int weatherId;
    public String mainDescription;
    public String description;
    public String icon;
    public double windSpeed;
    public double windDirection;
    public double clouds;
    public double rain;
    public double snow;

    /**
     * A daily entry.
     */
    public ForecastEntry(long unixTime, double minTemp, double maxTemp, double pressure, double humidity,
                         int weatherId, String mainDescription, String description, String icon,
                         double windSpeed, double windDirection, double clouds, double rain, double snow) {
        this(unixTime, "", minTemp, maxTemp, pressure, humidity, weatherId, mainDescription, description, icon,
                windSpeed, windDirection, clouds, rain, snow);
    }

    /**
     * A three-hour entry; min and max hold the same temperature.
     */
    public ForecastEntry(long unixTime, String dateText, double minTemp, double maxTemp, double pressure,
                         double humidity, int weatherId, String mainDescription, String description, String icon,
                         double windSpeed, double windDirection, double clouds, double rain, double snow) {
        this.unixTime = unixTime;
        this.date = new Date(unixTime * 1000L);
        // SimpleDateFormat is not thread safe and entries are built off the UI thread, so each
        // entry formats with its own instance.
        if (dateText == null || dateText.length() == 0)
            dateText = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ITALY).format(this.date);
        this.dateText = dateText;
        this.minTemp = minTemp;
        this.maxTemp = maxTemp;
        this.pressure = pressure;
        this.humidity = humidity;
        this.weatherId = weatherId;
        this.mainDescription = mainDescription;
        this.description = description;
        this.icon = icon;
        this.windSpeed = windSpeed;
        this.windDirection = windDirection;
        this.clouds = clouds;
        this.rain = rain;
        this.snow = snow;
    }

    /**
     * The row for the forecast tables, keyed by their column names.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("unixtime", unixTime);
        values.put("date", dateText);
        values.put("mintemp", minTemp);
        values.put("maxtemp", maxTemp);
        values.put("pressure", pressure);
        values.put("humidity", humidity);
        values.put("weatherid", weatherId);
        values.put("maindescription", mainDescription);
        values.put("description", description);
        values.put("icon", icon);
        values.put("winddirection", windDirection);
        values.put("windspeed", windSpeed);
        values.put("clouds", clouds);
        values.put("rain", rain);
        values.put("snow", snow);
        return values;
    }
}
