/*
 * Builds a radar wallpaper image in the background and stores it for the wallpaper service.
 * enqueueMapUpdate queues the work, and onHandleWork runs refreshMap. When the update period has
 * passed, refreshMap calls fetchRadarBitmap, which stacks a bundled base map, WMS region tiles and
 * a radar layer on one canvas, and then saveBitmap writes the PNG and the update time. Both
 * classes share the default SharedPreferences keys and the file "allarmemeteoitWallpaper.png".
 * Whether or not a new image was made, refreshMap always ends with a local copyBitmapAction
 * broadcast, so the wallpaper redraws from whatever file exists.
 */
package com.synerex.allarmemeteo.wallpaper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.util.Log;

import com.synerex.allarmemeteo.R;

import app.alerts.ui.MeteoUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class mdcJobIntentService extends JobIntentService  {

    /**
     * Every request uses job id 1000, so all map updates go to the same unit of work.
     */
    public static void enqueueMapUpdate(Context context, Intent intent) {
        JobIntentService.enqueueWork(context, mdcJobIntentService.class, 1000, intent);
    }

    private void refreshMap(Intent intent) {
        Context context=getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Check when the radar picture was last updated
        long lastUpdate= prefs.getLong(context.getResources().getString(R.string.LastUpdate),0);
        Calendar c= Calendar.getInstance();
        // only if the chosed update period has elapsed...
        if ((c.getTimeInMillis() - lastUpdate) > ((Integer.valueOf(prefs.getString(context.getResources().getString(R.string.UpdateRate), "60")) -1) * 60000)) {
            // A null result means a download failed. Then nothing is saved and LastUpdate keeps
            // its old value, so the next run tries again.
            Bitmap bm= fetchRadarBitmap();
            if (bm!=null) {
                saveBitmap(context,prefs,bm);
            }
        }

        // Let WallpaperService know that data has changed
        Intent messageIntent = new Intent(mdcWallpaperService.copyBitmapAction);
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.sendBroadcast(messageIntent);

    }

    /**
     * LastUpdate is written only after the PNG has been written and closed. Any exception returns
     * false and leaves the timestamp as it was.
     */
    private boolean saveBitmap(Context context,SharedPreferences prefs, Bitmap bm) {
        try {
            FileOutputStream fos = openFileOutput("allarmemeteoitWallpaper.png", Context.MODE_PRIVATE);
            try {
                bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
            } finally {
                fos.close();
            }
            //Save the last update time to SharedPreferences
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(context.getResources().getString(R.string.LastUpdate), Calendar.getInstance().getTimeInMillis());
            // commit is synchronous, so the new time is stored before refreshMap broadcasts.
            editor.commit();
        } catch (Exception e) {

            System.out.println("mdc: saveBitmapToInternalStorage Exception: "+e.getMessage());
            return false;
        }
        return true;
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        refreshMap(intent);
        stopSelf();
    }

    /**
     * Returns the 550x768 cropped frame, or null if any download throws or the single radar 1
     * image fails to decode.
     */
    Bitmap fetchRadarBitmap() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Only ids 0 and 1 add a radar layer. Any other id leaves isotime empty and yields the
        // base map with region tiles only.
        int radarID= Integer.valueOf(prefs.getString(getApplicationContext().getString(R.string.RadarID),"1"));

        Calendar c = Calendar.getInstance();
        // For radar 0, request a frame 25 minutes earlier
        if (radarID == 0) {
            c.add(Calendar.MINUTE, -25);
        }
        // Round down to the last 5-minute mark
        c.add(Calendar.MINUTE, - (c.get(Calendar.MINUTE) % 5));
        c.set(Calendar.SECOND,0);

        long ts;
        // The label shows the frame time after the shift and rounding, not the current time.
        String dateText=MeteoUtils.dateTimeFormat.format(c.getTime());
        String isotime ="";
        if (radarID == 0 ) {
            isotime = MeteoUtils.formatUtcDateTime(c.getTime());
            isotime = isotime.replace(" ", "T");
            isotime = isotime.replace(":", "%3A");
            // For 14:20 UTC this yields something like "...T14%3A20%3A00.000Z". That only holds if
            // formatUtcDateTime returns "date hh:mm" with a single space.
            isotime=isotime+"%3A00.000Z";
        } else if (radarID ==1 ) {
            Date drdate = c.getTime();
            ts = (drdate.getTime() / 1000L); // We want EPOCH in seconds so we divide by 1000
            // The epoch seconds become the path segment of the radar 1 URL.
            isotime= Long.toString(ts);
        }

        // The canvas is a 4x4 grid of 256-pixel tiles, 1024x1024 in all.
        Bitmap srcbm=Bitmap.createBitmap(256*4,256*4, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(srcbm);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        // With inScaled false the base map keeps its pixel size. It sits at (300,110), the same
        // corner the final crop starts from.
        Bitmap bm=BitmapFactory.decodeResource(getBaseContext().getResources(),R.drawable.basemap,options);
        canvas.drawBitmap(bm,new Rect(0,0,bm.getWidth(),bm.getHeight()),new Rect(300,110,300+bm.getWidth(),110+bm.getHeight()),null);
        Paint borderPaint =new Paint();
        borderPaint.setColor(Color.RED);
        borderPaint.setStyle(Paint.Style.STROKE);
        // The border lies at the canvas edges, outside the crop area 300..849 by 110..877, so it
        // never appears in the returned image.
        canvas.drawRect(0,0,256*4-1,256*4-1,borderPaint);
        Bitmap wmsbm;
        for (int x=0; x<4; x++) {
            for (int y=0; y<4;y++) {

                // Tile bounding box in EPSG:3857 metres, each 256px tile spanning 626172 m
                int bbox_xmin=x*626172;
                int bbox_xmax=(x+1)*626172;
                // Rows go down the screen, so the box moves south as y grows. For example, y=0
                // spans 5635549..6261721 and y=3 spans 3757033..4383205.
                int bbox_ymin=5635549 + (-y)*626172;
                int bbox_ymax=5635549 + (-y+1)*626172;
                // The regions layer has no time parameter, so it is the same for every update.
                String url_get= "https://radar-geowebcache.protezionecivile.it/service/wms" +
                        "?service=WMS" +
                        "&request=GetMap" +
                        "&layers=radar%3Aregioni" +
                        "&styles=" +
                        "&format=image%2Fpng" +
                        "&transparent=true" +
                        "&version=1.1.1" +
                        "&tiled=true" +
                        "&width=256&height=256&srs=EPSG%3A3857" +
                        "&bbox=" + bbox_xmin + "," + bbox_ymin + "," + bbox_xmax + "," + bbox_ymax;


                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url_get).openConnection();
                    connection.setDefaultUseCaches(false);
                    connection.setUseCaches(false);
                    connection.setDoInput(true);
                    connection.connect();
                    wmsbm = BitmapFactory.decodeStream(connection.getInputStream());
                    connection.disconnect();
                    if (wmsbm!=null) {
                        // Tile (x,y) lands at pixel (256*x, 256*y). A tile that fails to decode is
                        // skipped, but any IOException aborts the whole frame.
                        canvas.drawBitmap(wmsbm,256*x,256*y,null);
                    }
                    // The radar tile is drawn after the regions tile at the same pixel spot, so it
                    // covers it.
                    if (radarID==0) {
                        String url_temp = "https://radar-geowebcache.protezionecivile.it/service/wms?service=WMS&request=GetMap&layers=radar%3Avmi&styles=&format=image%2Fpng&transparent=true&version=1.1.1&tiled=true&time=";
                        url_temp += isotime + "&width=256&height=256&srs=EPSG%3A3857&bbox=";
                        url_temp += (bbox_xmin) + "," + (bbox_ymin) + "," + (bbox_xmax) + "," + (bbox_ymax);

                        Log.d("mdc:", url_temp);

                        HttpURLConnection mapconnection = (HttpURLConnection) new URL(url_temp).openConnection();
                        mapconnection.setDefaultUseCaches(false);
                        mapconnection.setUseCaches(false);
                        mapconnection.setDoInput(true);
                        mapconnection.connect();
                        Bitmap wmsmap = BitmapFactory.decodeStream(mapconnection.getInputStream());
                        mapconnection.disconnect();
                        // A radar tile that fails to decode is skipped, like the regions layer.
                        if (wmsmap != null) {
                            canvas.drawBitmap(wmsmap, 256 * x, 256 * y, null);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }

            }
        }

        // Radar 1 uses one 1024-pixel image instead of tiles and draws it at (0,0) over the whole
        // grid.
        if (radarID == 1) {
            try {
                String url_base="https://tilecache.rainviewer.com/v2/radar";
                String png="/1024/4/40.979897/11.249998/2/1_1_0.png";
                String url_get=url_base + "/" + isotime + png;
                HttpURLConnection connection = (HttpURLConnection) new URL(url_get).openConnection();
                connection.setDefaultUseCaches(false);
                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.connect();
                wmsbm = BitmapFactory.decodeStream(connection.getInputStream());
                connection.disconnect();
                // Without its one radar image there is no frame to save.
                if (wmsbm == null) {
                    return null;
                }
                Paint paint=new Paint();
                // 0.75*256 gives an alpha of 192, so the base map and regions show through the
                // radar layer.
                paint.setAlpha((int) (0.75*256));
                canvas.drawBitmap(wmsbm,0,0,paint);

            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        // The date text is stored only once the frame is complete, so the legend matches the saved
        // image.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(getApplicationContext().getResources().getString(R.string.RadarDateText), dateText);
        editor.commit();

        // The 550x768 crop at (300,110) fits inside the 1024 canvas, since 850 and 878 are both at
        // most 1024.
        return Bitmap.createBitmap(srcbm,300,110,550,768);
    }

}
