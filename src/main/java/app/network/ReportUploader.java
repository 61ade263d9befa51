package app.network;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.synerex.allarmemeteo.R;

import app.registration.ReportFragment;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Sends a user's report to the app's server: the photo first (uploadFile), then the report with
 * the photo's URL (sendReport). Also names the report type bits.
 */
public abstract class ReportUploader {

    /**
     * Set by the upload dialog's button; the upload checks it between chunks and stops.
     */
    public static volatile boolean cancelled = false;

    /**
     * Name of each type bit. Bits 0-11 are the report conditions, in the order of ReportFragment's
     * check boxes (the order of the feed's flag columns); bits 12-26 are the kinds of point an
     * alert bulletin marks (tipo_punto 1-15, see AlertStore.notifyAlert); AreaFilter shows those
     * as they are, so they are single words. Names with the same icon in WeatherAlert describe
     * the same weather. WeatherAlert.typesToString shows underscores as spaces.
     */
    private static final String[] categories = {
            "grandine",
            "neve",
            "pioggia_forte",
            "pioggia",
            "vento_forte",
            "tornado",
            "allagamento",
            "temporale",
            "nuvoloso",
            "sereno",
            "nebbia",
            "gelo",
            "idrogeologica",
            "idraulica",
            "temporali",
            "burrasca",
            "caldo",
            "incendi",
            "nevicate",
            "valanghe",
            "piogge",
            "fulminazioni",
            "frane",
            "maltempo",
            "gelate",
            "mareggiate",
            "esondazioni"
    };

    /**
     * Size of each write, and so the step of the progress shown while uploading.
     */
    private static final int CHUNK_SIZE = 4096;

    public static String getCategory(int bit) {
        if (bit >= 0 && bit < categories.length)
            return categories[bit];
        return "";
    }

    /**
     * Posts the photo at fileUri as a JPEG body. Returns {code, imageUrl}: 0 and the URL the
     * server gives the photo; -1 the photo cannot be read, -2 the connection failed, -4 the
     * server answered with an HTTP error, -6 its answer has no code or no URL, -7 cancelled; any
     * other code is the server's own refusal, passed on.
     */
    public static Object[] uploadFile(Context context, Uri fileUri, String email, ReportFragment.UploadTask task) {
        Object[] result = new Object[] { -1, null };

        byte[] data;
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(fileUri);
            if (in == null)
                return result;
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[CHUNK_SIZE];
            int n;
            while ((n = in.read(chunk)) != -1)
                buffer.write(chunk, 0, n);
            data = buffer.toByteArray();
        } catch (IOException | SecurityException e) {
            Log.e("mdc", "Error reading the photo", e);
            return result;
        } finally {
            if (in != null)
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e("mdc", "Error closing stream", e);
                }
        }

        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(context.getString(R.string.upload_url) + "?email=" + encode(email));
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "image/jpeg");
            urlConnection.setFixedLengthStreamingMode(data.length);

            OutputStream out = urlConnection.getOutputStream();
            int sent = 0;
            while (sent < data.length) {
                if (cancelled) {
                    result[0] = -7;
                    return result;
                }
                int n = Math.min(CHUNK_SIZE, data.length - sent);
                out.write(data, sent, n);
                sent += n;
                if (task != null)
                    task.reportProgress(sent);
            }
            out.close();
            if (cancelled) {
                result[0] = -7;
                return result;
            }

            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                result[0] = -4;
                return result;
            }
            // Line 1 is the code, line 2 the photo's URL.
            String[] lines = readLines(urlConnection.getInputStream(), 2);
            Integer code = parseCode(lines[0]);
            if (code == null || (code == 0 && (lines[1] == null || lines[1].trim().length() == 0))) {
                result[0] = -6;
                return result;
            }
            result[0] = code;
            if (code == 0)
                result[1] = lines[1].trim();
        } catch (IOException e) {
            Log.e("mdc", "Error uploading the photo", e);
            result[0] = -2;
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return result;
    }

    /**
     * Posts the report. answers holds one "1" or "0" per condition, in check-box order; imageUrl is
     * null without a photo. Returns the server's code (0 sent, negative refused), or -2 when the
     * connection failed and -1 when the server's answer was an HTTP error or no code.
     */
    public static int sendReport(Context context, String[] answers, String strength, String email, String lat,
                                 String lon, String imageUrl) {
        StringBuilder types = new StringBuilder();
        for (int i = 0; i < answers.length; i++) {
            if (i > 0)
                types.append(',');
            types.append(answers[i]);
        }
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ITALY).format(new Date());

        HttpURLConnection urlConnection = null;
        try {
            String body = "email=" + encode(email)
                    + "&lat=" + encode(lat)
                    + "&lon=" + encode(lon)
                    + "&strength=" + encode(strength)
                    + "&image=" + encode(imageUrl == null ? "" : imageUrl)
                    + "&types=" + encode(types.toString())
                    + "&date=" + encode(date);
            byte[] data = body.getBytes("UTF-8");

            URL url = new URL(context.getString(R.string.report_url));
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConnection.setFixedLengthStreamingMode(data.length);
            OutputStream out = urlConnection.getOutputStream();
            out.write(data);
            out.close();

            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return -1;
            Integer code = parseCode(readLines(urlConnection.getInputStream(), 1)[0]);
            return (code == null) ? -1 : code;
        } catch (IOException e) {
            Log.e("mdc", "Error sending the report", e);
            return -2;
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }

    /**
     * The number on a line of the server's answer; null when the line is missing or no number.
     */
    private static Integer parseCode(String line) {
        if (line == null)
            return null;
        try {
            return Integer.valueOf(line.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The first count lines of the answer; missing lines are null.
     */
    private static String[] readLines(InputStream stream, int count) throws IOException {
        String[] lines = new String[count];
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
        try {
            for (int i = 0; i < count; i++)
                lines[i] = reader.readLine();
        } finally {
            reader.close();
        }
        return lines;
    }
}
