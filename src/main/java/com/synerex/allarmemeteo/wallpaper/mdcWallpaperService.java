package com.synerex.allarmemeteo.wallpaper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.synerex.allarmemeteo.R;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Iterator;

public class mdcWallpaperService extends WallpaperService {

    /**
     * This list holds every live RadarEngine. The first one added schedules the alarm, and
     * removing the last one cancels it.
     */
    ArrayList engines = null;
    private GestureDetector gestureDetector;
    /**
     * This single Paint is shared by all engines and is recreated in each RadarEngine.onCreate.
     * Calling drawMap before any engine is created would fail on null.
     */
    private static Paint paint;
    public static String updateAction="com.synerex.allarmemeteo.ACTION_UPDATE_MAP";
    public static String copyBitmapAction="com.synerex.allarmemeteo.ACTION_COPY_BITMAP_TO_CANVAS";

    /**
     * These statics are shared by all engines, so the last onSurfaceChanged or loadPreferences
     * call decides them for every engine.
     */
    public static int topOffset, viewHeight, viewWidth, screenHeight, screenWidth;
    public static boolean stretchToFit, doubleTapEnabled;

    public static Orientation orientation;

    public enum Orientation {
        LANDSCAPE,
        PORTRAIT
    }


    /**
     *Opens configuration activity
     */
    private void openSettings(Context context) {
        try {
            //create intent that launches settings activity
            ComponentName cn = new ComponentName("com.synerex.allarmemeteo", "com.synerex.allarmemeteo.wallpaper.WallpaperPreference");
            Intent i = new Intent();
            i.setComponent(cn);
            //add flag to start the activity in a new task
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (Exception exc) {
            System.out.println("mdc: Exception launching Settings: " + exc.getMessage());
        }
    }


    private Bitmap loadBitmap() {
        Bitmap bm;
        try {
            FileInputStream fis = openFileInput("allarmemeteoitWallpaper.png");
            bm= BitmapFactory.decodeStream(fis);
            fis.close();
        } catch (Exception e) {
            System.out.println("mdc: readBitmapFromInternalStorage Exception: "+e.getMessage());
            bm=null;
        }
        return bm;
    }

    public static void scheduleAlarm(Context context, boolean enable) {
        AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(updateAction);
        // The same request code and intent must be used for enabling and cancelling, so that
        // cancel matches the scheduled PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,0,intent, PendingIntent.FLAG_IMMUTABLE);
        if (enable) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            int interval = Integer.valueOf(prefs.getString(context.getResources().getString(R.string.UpdateRate), "60")) * 60000;
            // This uses ELAPSED_REALTIME, not the _WAKEUP variant, so it won't wake a sleeping
            // device. A trigger time of 0 is already in the past, so the first alarm fires as soon
            // as possible.
            am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, 0, interval, pendingIntent);
            // tell the receiver to act now
            context.sendBroadcast(intent);
        } else {
            am.cancel(pendingIntent);
        }
    }



    private final BroadcastReceiver copyBitmapReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Only copyBitmapAction is registered, but the check guards against other actions. A
            // null action would throw here.
            if (intent.getAction().equals(copyBitmapAction)){
                for ( Iterator<RadarEngine> iterator = (Iterator<RadarEngine>) engines.iterator();iterator.hasNext();) {
                    RadarEngine engine=iterator.next();
                    // Translate the Broadcast Receiver event into the thread that runs the map
                    engine.handler.post(engine.drawTask);
                }
            }
        }
    };

    @Override
    public void onCreate() {
        engines = new ArrayList();
        IntentFilter filter = new IntentFilter();
        filter.addAction(mdcWallpaperService.copyBitmapAction);
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        // Registered through LocalBroadcastManager rather than the Context. The unregisterReceiver in onDestroy goes
        // to the Context, where this receiver is not registered, and its exception is caught.
        broadcastManager.registerReceiver(copyBitmapReceiver,filter);
        super.onCreate();
    }

    @Override
    public Engine onCreateEngine() {

        // Each new engine replaces the shared detector, so touches on any engine go to the most
        // recent one.
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                // Open settings on double-tap if enabled
                if (prefs.getBoolean(getString(R.string.DoubleTap), false)) {
                    openSettings(mdcWallpaperService.this);
                }
                return true;
            }
        });

        RadarEngine engine = new RadarEngine();
        engines.add(engine);

        // If this is the first engine, set the alarm now
        if (engines.size() == 1) {
            scheduleAlarm(getApplicationContext(), true);
        }
        return engine;
    }

    @Override
    public void onDestroy() {
        try {
                unregisterReceiver(copyBitmapReceiver);
            } catch(Exception e) {
                System.out.println("mdc: unregisterReceiver exception: " + e.toString());
            }
        super.onDestroy();
    }


    public class RadarEngine extends Engine {

        private final Handler handler = new Handler();
        private final Runnable drawTask = new Runnable() {
            public void run() {
                drawFrame();
            }
        };

        private int drawMap(Context ctx, Canvas canvas, Bitmap bm) {
            // black out background
            paint.setARGB(255, 0, 0, 0);
            // Painting the whole surface black first prevents earlier frames from showing around a
            // letterboxed map.
            canvas.drawRect(0, 0, screenWidth, screenHeight, paint);

            loadPreferences(ctx);

            float bitmapWidth =  bm.getWidth();
            float bitmapHeight = bm.getHeight();
            Rect rect;
            if (stretchToFit) {
                rect = new Rect(0, topOffset, screenWidth, screenHeight);
            }
            else {
                // get bitmap and view aspect ratio, and then compare so we can centre the map
                float bitmapAspectRatio= bitmapWidth/ bitmapHeight;
                float viewAspectRatio= (float)viewWidth/(float)viewHeight;

                if (bitmapAspectRatio < viewAspectRatio) {
                    // map less wide than the view so we'll centre horizontally
                    float scaledWidth = ((float) viewHeight/bitmapHeight)* bitmapWidth;
                    float gap= (viewWidth-scaledWidth)/2;
                    // The top stays at topOffset, and the right edge mirrors the left gap.
                    rect = new Rect((int) gap, topOffset, (int) (screenWidth -gap), screenHeight);

                } else {
                    // map less tall than the view, so we'll centre vertically
                    float scaledHeight= (viewWidth/ bitmapWidth)* bitmapHeight;
                    // Here gap is the view's vertical spare space, under the top offset. Each side
                    // below gets half of the spare space it centres in.
                    float gap= viewHeight-scaledHeight;
                    // if the gap is smaller than the top offset, keep the map below
                    // the offset and split the gap
                    if (gap < topOffset) {
                        gap=gap/2;
                        rect = new Rect(0, (int) gap + topOffset, screenWidth, screenHeight - (int)gap);
                    } else {
                        // default (nice) behaviour: centred on the whole screen, whose spare space is gap + topOffset
                        rect = new Rect(0, (int) ((gap+topOffset)/2), screenWidth, screenHeight - (int) ((gap+topOffset)/2));
                    }
                }
            }
            canvas.drawBitmap( bm, null, rect, null);
            // The legend and date text are anchored to this bottom edge.
            return rect.bottom;
        }


        /**
         * Draw the current frame to the surface canvas.
         */
        private void drawFrame() {
            Bitmap bm= loadBitmap();
            if (bm!=null) {
                SurfaceHolder holder = getSurfaceHolder();
                Canvas canvas = null;
                try {
                    canvas = holder.lockCanvas();
                    if (canvas != null) {
                        int mapBottom=drawMap(getApplicationContext(), canvas, bm);
                        drawLegend(getApplicationContext(),canvas,mapBottom);
                    }
                } finally {
                    if (canvas != null) {
                        // Don't forget to unlock the canvas !!
                        holder.unlockCanvasAndPost(canvas);
                    }
                }
            }
            // This drops any draw queued while this one ran, which avoids a redundant repaint.
            handler.removeCallbacks(drawTask);
        }

        private void drawLegend(Context ctx, Canvas canvas, int mapbottom) {
            try {
                Bitmap legend=BitmapFactory.decodeResource(getResources(),R.drawable.legend);
                int icon_width=0;
                if (legend!=null) {
                    Bitmap indicator=Bitmap.createScaledBitmap(legend,legend.getWidth()/2,legend.getHeight()/2,false);
                    if (indicator!=null) {
                        // The legend sits 5px above the map bottom at the left edge, and the text
                        // starts 10px past it.
                        canvas.drawBitmap(indicator,5, mapbottom-indicator.getHeight()-5, null);
                        icon_width = 10 + indicator.getWidth();
                    }
                }
                Rect bounds=new Rect();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // An empty default means that before the first successful fetch, no date is drawn.
                String dateText=prefs.getString(getApplicationContext().getResources().getString(R.string.RadarDateText),"");
                paint.setARGB(255, 255, 255, 255);
                paint.getTextBounds(dateText,0,dateText.length(),bounds);
                canvas.drawText(dateText,icon_width,mapbottom-bounds.height()-5, paint);
            } catch(Exception e) {
                Log.d("mdc", "drawIconOnCanvas: "+e.getMessage());
            }
        }

        private void loadPreferences(Context context) {
            // get preferences
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // not ideal but should solve the NumberFormatException. User could enter
            // values out-of-range, but at least the app won't crash.
            try {
                topOffset = Integer.valueOf(prefs.getString(context.getResources().getString(R.string.TopOffset), "50"));
            } catch(Exception e) {
                // use default value
                topOffset = 50;
            }
            stretchToFit = prefs.getBoolean(context.getResources().getString(R.string.StretchToFit), false);
            doubleTapEnabled = prefs.getBoolean(context.getResources().getString(R.string.DoubleTap), false);
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);

            // Define paint using ANTI_ALIAS, marks text enhancement and sets text size.
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFakeBoldText(true);
            paint.setStrokeWidth(2);
            paint.setARGB(255, 0, 0, 0);
            paint.setTextSize(36);

            setTouchEventsEnabled(true);
        }

        @Override
        public void onDestroy() {
            // cleanup
            engines.remove(this);

            // The alarm is cancelled only when no engine is left, since wallpaper previews and the
            // active wallpaper may exist at the same time.
            if(engines.size() == 0) {
                scheduleAlarm(getApplicationContext(), false);
            }
            super.onDestroy();
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // store the screen variables
            screenWidth = width;
            screenHeight = height;

            // store the orientation
            orientation = (width > height)
                    ? Orientation.LANDSCAPE
                    : Orientation.PORTRAIT;

            // grab preferences and store in local variables
            loadPreferences(getApplicationContext());

            // get the height and width of the screen and store - bear
            // in mind that the view (i.e. visible) height of the screen
            // will always be less than this
            viewWidth = width;
            // With the default topOffset of 50 on a 1920px screen, viewHeight is 1870. Anything
            // below 200 is clamped to 200.
            viewHeight = height - topOffset;
            // if viewHeight comes out less than 200 then default to a value of 200
            if (viewHeight < 200) {
                viewHeight = 200;
            }

            // Broadcast updateAction to request a map update
            Intent messageIntent = new Intent(updateAction);
            // This is a global broadcast with updateAction, which is presumably picked up by
            // AlarmReceiver, as with the alarm intent.
            sendBroadcast(messageIntent);

            super.onSurfaceChanged(holder, format, width, height);
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            gestureDetector.onTouchEvent(event);
        }
    }
}
