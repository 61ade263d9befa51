/*
 * Receives push data messages, turns their string fields into typed values with defaults, and
 * routes each one by bulletin type and subtype. onMessageReceived parses the payload and hands it
 * to handleMessage. handleMessage stores the data through saveBulletin, preference flags or a
 * provider delete, then decides whether to post a single notification. saveBulletin also stores a
 * daily link and may raise a per-point alert through AlertStore. The default SharedPreferences are
 * the shared state: they hold the last receive time, the service message, the report and list
 * flags, the LED type, and every per-level switch that is read here.
 */
package com.synerex.allarmemeteo.fcm;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.synerex.allarmemeteo.MainActivity;
import com.synerex.allarmemeteo.R;
import com.synerex.allarmemeteo.database.MeteoProvider;

import app.alerts.AlertStore;
import app.alerts.Bulletin;
import app.alerts.ui.AreaFilter;
import app.alerts.ui.MeteoUtils;
import token.TokenRegistrar;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Assigned just before each notification is posted and used only for that post; it holds
     * nothing between messages.
     */
    private NotificationManagerCompat notificationManager;


	/**
	 * Builds a Bulletin, returns null without inserting anything when MeteoUtils.alertExists
	 * reports it already stored, and otherwise inserts it. For type 1 it also stores a link keyed
	 * by the bulletin's local midnight, and when tipo_punto is positive it fires
	 * AlertStore.notifyAlert if the level's switch is on. The caller uses the null result to tell
	 * a duplicate apart from a new bulletin.
	 */
	private Bulletin saveBulletin(String mess, String date, int type, String title, String region, float latToSearch, float lonToSearch, int tipo_punto) {
    	
    	// Starts with the receive time, so a date that fails to parse (for example the empty
    	// string that onMessageReceived substitutes for a missing field) leaves the bulletin
    	// stamped with now.
    	Date formattedDate = Calendar.getInstance().getTime();
    	try {    		
    		formattedDate = MeteoUtils.isoDateTimeFormat.parse(date);
		} catch (ParseException e1) {
			e1.printStackTrace();
		}

		// Only types 1 and 2 get a default title; an empty title on any other type stays empty.
		if (title.length() == 0) {
			if (type == 1) {
				title = "BOLLETTINO CRITICITA'";
			} else if (type == 2) {
				title = "COMUNICATO STAMPA";
			}
		}
		final Bulletin bulletin = new Bulletin(mess, formattedDate, type,
				title, region, latToSearch, lonToSearch, tipo_punto);

		// Duplicates stop here, before the insert, the link and the per-point alert, so a repeated
		// push has no side effects beyond this check.
		if (MeteoUtils.alertExists(MyFirebaseMessagingService.this, bulletin)) {
			return null;
		}

		MeteoUtils.insertAlert(MyFirebaseMessagingService.this, bulletin);

		//GESTIONE INSERIMENTO ALERT E RELATIVO LINK
		if (bulletin.type == 1) {
			// Truncates the bulletin date to local midnight, e.g. 14:35:20.500 becomes
			// 00:00:00.000 the same day, so every bulletin from one day shares the key used by
			// warningExists and insertLink.
			Calendar cMidnight = Calendar.getInstance();
			cMidnight.setTime(bulletin.date);
			cMidnight.set(Calendar.HOUR_OF_DAY, 0);
			cMidnight.set(Calendar.MINUTE, 0);
			cMidnight.set(Calendar.SECOND, 0);
			cMidnight.set(Calendar.MILLISECOND, 0);
			if (!MeteoUtils.warningExists(MyFirebaseMessagingService.this, cMidnight.getTime())) {
				String link = Bulletin.extractLink(mess);
				// Bulletin.extractLink returns an empty string when there is no link, and nothing
				// is inserted in that case.
				if (link.length() > 0) {
					MeteoUtils.insertLink(MyFirebaseMessagingService.this, link, cMidnight.getTime());
				}
			}
		}

		//gestione notifiche e relativa lettura impostazioni
		if (tipo_punto > 0) {
			// Each switch below defaults to true, so before the user changes settings every listed
			// level reaches AlertStore.
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MyFirebaseMessagingService.this);

			boolean ckColoreRosso = settings.getBoolean(getResources().getString(R.string.pref_enableRed), true);
			boolean ckColoreGiallo = settings.getBoolean(getResources().getString(R.string.pref_enableYellow), true);
			boolean ckColoreArancio = settings.getBoolean(getResources().getString(R.string.pref_enableOrange), true);
			boolean ckColoreVerde = settings.getBoolean(getResources().getString(R.string.pref_enableGreen), true);
			boolean ckIdrologicaTemporaleRosso = settings.getBoolean(getResources().getString(R.string.pref_enableIdrologicaTemporaleRosso), true);
			boolean ckIdrologicaTemporaleGiallo = settings.getBoolean(getResources().getString(R.string.pref_enableIdrologicaTemporaleGiallo), true);
			boolean ckIdrologicaTemporaleArancio = settings.getBoolean(getResources().getString(R.string.pref_enableIdrologicaTemporaleArancio), true);
			boolean ckIdrogeologicaRosso = settings.getBoolean(getResources().getString(R.string.pref_enableIdrogeologicaRosso), true);
			boolean ckIdrogeologicaGiallo = settings.getBoolean(getResources().getString(R.string.pref_enableIdrogeologicaGiallo), true);
			boolean ckIdrogeologicaArancio = settings.getBoolean(getResources().getString(R.string.pref_enableIdrogeologicaArancio), true);
			boolean ckRossGiall = settings.getBoolean(getResources().getString(R.string.pref_enableRossGiall), true);
			boolean ckAllerta = settings.getBoolean(getResources().getString(R.string.pref_enableAlert), true);
			boolean ckMeteoTemporaleForte = settings.getBoolean(getResources().getString(R.string.pref_enableMeteoTemporaleForte), true);

			// Only codes 6, 7, 9 and 11 to 20 are tested; any other level, such as 4, never
			// triggers the per-point alert here, whatever the settings say.
			int codiceAllerta = bulletin.level;

			if ((codiceAllerta == 11 && ckColoreRosso) ||
					(codiceAllerta == 12 && ckColoreGiallo) ||
					(codiceAllerta == 13 && ckColoreArancio) ||
					(codiceAllerta == 14 && ckColoreVerde) ||
					(codiceAllerta == 15 && ckIdrologicaTemporaleRosso) ||
					(codiceAllerta == 16 && ckIdrologicaTemporaleGiallo) ||
					(codiceAllerta == 17 && ckIdrologicaTemporaleArancio) ||
					(codiceAllerta == 18 && ckIdrogeologicaRosso) ||
					(codiceAllerta == 19 && ckIdrogeologicaGiallo) ||
					(codiceAllerta == 20 && ckIdrogeologicaArancio) ||
					(codiceAllerta == 6 && ckRossGiall) ||
					(codiceAllerta == 9 && ckAllerta) ||
					(codiceAllerta == 7 && ckMeteoTemporaleForte)) {
				// Passes the parsed date in milliseconds, or the receive time when parsing failed,
				// together with the raw level.
				AlertStore.notifyAlert(MyFirebaseMessagingService.this, tipo_punto, latToSearch, lonToSearch,
						formattedDate.getTime(), bulletin.level);
			}
		}

		return bulletin;
	}


	/**
	 * Dispatches on tipo_bollettino and sottotipo_boll, then may build and post a notification. A
	 * notification is only posted when notifyEnabled ends up true.
	 */
	private void handleMessage(final String mess, final String date, int tipo_bollettino, String titolo,
							   int sottotipo_boll, String region, float latToSearch, float lonToSearch, int tipo_punto) {
		String messageText = mess;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MyFirebaseMessagingService.this);
		boolean notifyEnabled = false;
		boolean vibrate = false;
		String sound = "";
		int changesLed = 0;
		Bulletin insBulletin = null;

		// prende data e ora attuali
		long millisNow = Calendar.getInstance().getTimeInMillis();

		//salva millisnow su prefs
		SharedPreferences.Editor editor = settings.edit();
		// Written before any dispatch, so unknown types and the early returns below still record
		// that a message arrived.
		editor.putLong(getString(R.string.pref_last_notification_recv), millisNow);
		editor.commit();

		final Resources r = this.getResources();

		// Types 1 and 3 and type 2 subtype 1 are stored, but the returned bulletin is dropped.
		// Their notification choices later depend only on the type and the area match.
		if (tipo_bollettino == 1 || tipo_bollettino == 3 || (tipo_bollettino == 2 && sottotipo_boll == 1)) {
			//bollettino criticità oppure vigilanza oppure comunicato stampa
			saveBulletin(mess, date, tipo_bollettino, titolo, region, latToSearch, lonToSearch, tipo_punto);
		} else if (tipo_bollettino == 4) {
			//reports
			markReportsAvailable(settings);
		} else if (tipo_bollettino == 5) {
			//messaggio servizio
			SharedPreferences.Editor edit = settings.edit();
			// Each service message overwrites the previous one; only the latest is kept.
			edit.putString("PREF_SERVICE_MESSAGE", mess);
			edit.commit();
		} else if (tipo_bollettino == 2 && sottotipo_boll == 2) {
			//elenco da scaricare di nuovo
			SharedPreferences.Editor edit = settings.edit();
			// Subtype 2 does not return, so it falls through to the type 2 area check below and
			// can still post a notification.
			edit.putBoolean("PREF_NEVER_DOWNLOADED_LIST", true);
			edit.commit();
		} else if (tipo_bollettino == 2 && sottotipo_boll == 3) {
			// messaggio cancellazione segnalazione utente
			try {
				// The group field carries a 1-based user number, so "3" selects enti1 = 2. A
				// non-numeric or empty value throws NumberFormatException, which the generic catch
				// absorbs.
				int utente = Integer.valueOf(region) - 1;
				Date formattedDate = MeteoUtils.isoDateTimeFormat.parse(date);

				// Deletes the rows whose datetime equals the parsed instant in milliseconds
				// exactly and whose enti1 equals the computed number.
				getContentResolver().delete(MeteoProvider.meteoUri, "datetime=" + formattedDate.getTime() + " AND enti1 = " + utente, null);

				//segna i report come aggiornati
				editor = settings.edit();
				editor.putBoolean("PREF_NEW_REPORTS_AVAILABLE", true);
				editor.commit();
				// Every path through subtype 3 returns here or in a catch, so it never posts a
				// notification.
				return;

			} catch (ParseException e) {
				e.printStackTrace();
				return;
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}  else if (tipo_bollettino == 6) {
			// The reports flag is set before saveBulletin runs, so it is raised even when the
			// bulletin turns out to be a duplicate.
			if (tipo_punto > 0) {
				markReportsAvailable(settings);
			}
			// Kept for the level-based settings and title below; null means a duplicate, and no
			// notification follows.
			insBulletin = saveBulletin(mess, date, tipo_bollettino, titolo, region, latToSearch, lonToSearch, tipo_punto);
		} else {
			//tipo non gestito
			return;
		}



		// A selected authority matches when the message contains any of the names
		// MeteoUtils.formatRegionNames derives from it. The whole name in upper case is the
		// fallback, e.g. "Abc" is looked up as "ABC".
		if (tipo_bollettino == 1) {
			// bollettino
			//verifica se il messaggio riguarda le aree scelte
			ArrayList<String> areas = AreaFilter.getSelectedAuthorities(this);
			boolean isForthisArea = false;
			for (String a : areas) {
				String[] areesuddivise = MeteoUtils.formatRegionNames(a);
				for (String s : areesuddivise) {
					if (mess.contains(s)) {
						isForthisArea = true;
						break;
					}
				}
				if (isForthisArea) {
					break;
				} else {
					if (mess.contains(a.toUpperCase()) || isForthisArea) {
						isForthisArea = true;
						break;
					}
				}
			}
			if (isForthisArea) {
				// A match uses the general alert settings and replaces the body with the
				// title_attenzione string. Without a match the municipal settings apply and the
				// raw message is shown.
				notifyEnabled = settings.getBoolean(getString(R.string.pref_disableAlerts), true);
				sound = settings.getString(getString(R.string.pref_sound_alerts), "content://settings/system/notification_sound");
				vibrate = settings.getBoolean(getString(R.string.pref_vibrate_alerts), true);
				messageText = r.getString(R.string.title_attenzione);
			} else {
				// Defaults to false, so a bulletin for an unselected area notifies only when the
				// user has switched this on. Its sound defaults to "", which turns the default
				// sound off.
				notifyEnabled = settings.getBoolean(getString(R.string.pref_disableMunicipalAlert), false);
				sound = settings.getString(getString(R.string.pref_sound_municipal_alert), "");
				vibrate = settings.getBoolean(getString(R.string.pref_vibrate_municipal_alerts), true);
			}
			// Both outcomes of type 1 record LED type 1, but only if the notification is actually
			// posted.
			changesLed = 1;
		} else if (tipo_bollettino == 2) {
			// comunicato: verifica se riguarda le aree scelte
			ArrayList<String> areas = AreaFilter.getSelectedAuthorities(this);
			boolean isForthisArea = false;
			for (String a : areas) {
				String[] areesuddivise = MeteoUtils.formatRegionNames(a);
				for (String s : areesuddivise) {
					if (mess.contains(s)) {
						isForthisArea = true;
						break;
					}
				}
				if (isForthisArea) {
					break;
				}
			}
			if (isForthisArea) {
				notifyEnabled = settings.getBoolean(getString(R.string.pref_disableAlerts), true);
				vibrate = settings.getBoolean(getString(R.string.pref_vibrate_alerts), true);
				sound = settings.getString(getString(R.string.pref_sound_alerts), "content://settings/system/notification_sound");
				messageText = r.getString(R.string.title_attenzione);
			} else {
				// Non-matching press releases are silent unless this switch is on, and unlike the
				// municipal case their sound falls back to the system sound.
				notifyEnabled = settings.getBoolean(getString(R.string.pref_disablePressAlert), false);
				vibrate = settings.getBoolean(getString(R.string.pref_vibrate_press_alerts), true);
				sound = settings.getString(getString(R.string.pref_sound_press_alert), "content://settings/system/notification_sound");
			}
			changesLed = 1;
		} else if (tipo_bollettino == 3 || tipo_bollettino == 5) {
			// allerta oppure messaggio servizio
			notifyEnabled = settings.getBoolean(getString(R.string.pref_disableAlerts), true);
			vibrate = settings.getBoolean(getString(R.string.pref_vibrate_alerts), true);
			sound = settings.getString(getString(R.string.pref_sound_alerts), "content://settings/system/notification_sound");
		} else if (tipo_bollettino == 6) {
			// allerta
			if (insBulletin != null) {
				notifyEnabled = shouldNotify(insBulletin, settings);
				vibrate = settings.getBoolean(getString(R.string.pref_vibrate_alerts), true);
				sound = settings.getString(getString(R.string.pref_sound_alerts), "content://settings/system/notification_sound");

				// Level 4 records LED type 1 and every other level records 2.
				if (insBulletin.level != 4) {
					changesLed = 2;
				} else {
					changesLed = 1;
				}
			}
		}

		//return se disabled
		if (!notifyEnabled) {
			return;
		}

		//setta il valore changesLed nelle preferenze
		if (changesLed > 0) {
			// Written only when a notification is about to be posted.
			editor = settings.edit();
			editor.putInt(r.getString(R.string.pref_led_notification_type), changesLed);
			editor.commit();
		}

		notificationManager = NotificationManagerCompat.from(this);

		Intent intent = new Intent(MyFirebaseMessagingService.this, MainActivity.class);
		// Request code 0 and an identical intent every time, so all notifications share one
		// PendingIntent that opens MainActivity.
		PendingIntent pendIntent = PendingIntent.getActivity(MyFirebaseMessagingService.this, 0,
				intent, PendingIntent.FLAG_IMMUTABLE);

		final String CHANNEL_ID = "Allarme Meteo News id1";

		// messageText is either the raw message or title_attenzione; markup is stripped for the
		// body.
		String meteoMess = MeteoUtils.stripHtml(messageText);
		String titleToShow = r.getString(R.string.title_alerts);

		// insBulletin cannot be null here, because type 6 only gets notifyEnabled true when a
		// bulletin was inserted.
		if (tipo_bollettino == 6) {
			// titolo e testo in base al livello dell'allerta
			boolean levelTitle = true;
			// The checks run in this order and the first one that holds picks the title. If none
			// holds, the generic title and the stripped message remain.
			if (Bulletin.isType5(insBulletin.level)) {
				titleToShow = r.getString(R.string.title_alerts_notbisett);
			} else if (Bulletin.isType6(insBulletin.level)) {
				titleToShow = r.getString(R.string.title_alerts_notgiall1);
			} else if (Bulletin.isType7(insBulletin.level)) {
				titleToShow = r.getString(R.string.title_alerts_notrossgiall);
			} else if (Bulletin.isType8(insBulletin.level)) {
				titleToShow = r.getString(R.string.title_alerts_notgiall2);
			} else if (Bulletin.isType9(insBulletin.level)) {
				titleToShow = r.getString(R.string.title_alerts_notbisett4);
			} else if (Bulletin.isType1(insBulletin.level)) {
				titleToShow = r.getString(R.string.title_alerts_notrosso);
			} else if (Bulletin.isType2(insBulletin.level)) {
				titleToShow = r.getString(R.string.title_alerts_notarancdiffu);
			} else if (Bulletin.isType10(insBulletin.level)) {
				titleToShow = r.getString(R.string.title_alerts_notarancloc);
			} else if (Bulletin.isType11(insBulletin.level)) {
				titleToShow = r.getString(R.string.title_alerts_notred);
			} else if (Bulletin.isType12(insBulletin.level)) {
				titleToShow = r.getString(R.string.title_alerts_notidrotemp1);
			} else if (Bulletin.isType13(insBulletin.level)) {
				titleToShow = r.getString(R.string.title_alerts_notrossgiall2);
			} else if (Bulletin.isType14(insBulletin.level)) {
				titleToShow = r.getString(R.string.title_alerts_notbisett2);
			} else if (Bulletin.isType15(insBulletin.level)) {
				titleToShow = r.getString(R.string.title_alerts_notidrotemp2);
			} else if (Bulletin.isType16(insBulletin.level)) {
				titleToShow = r.getString(R.string.title_alerts_notbisett3);
			} else if (Bulletin.isType17(insBulletin.level)) {
				titleToShow = r.getString(R.string.title_alerts_notgiall5);
			} else if (Bulletin.isType18(insBulletin.level)) {
				titleToShow = r.getString(R.string.title_alerts_notrossgiall3);
			} else if (Bulletin.isType19(insBulletin.level)) {
				titleToShow = r.getString(R.string.title_alerts_idroreto);
			} else if (Bulletin.isType20(insBulletin.level)) {
				titleToShow = r.getString(R.string.title_alerts_notarancorario);
			} else {
				levelTitle = false;
			}
			if (levelTitle) {
				// A recognised level shows the received title as the body, without HTML stripping.
				meteoMess = titolo;
			}
		}

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.icona_allerta)
				.setContentTitle(titleToShow)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(meteoMess))
				.setPriority(Notification.PRIORITY_HIGH)
				.setColor(Color.WHITE)
				.setContentText(meteoMess)
				.setAutoCancel(true);

		mBuilder.setContentIntent(pendIntent);

		Notification notification = mBuilder.build();

		// An empty sound clears the default sound, the system sound URI turns the default sound
		// on, and any other string is parsed as a custom sound URI.
		if (sound.equals("")) {
			notification.defaults &= ~Notification.DEFAULT_SOUND;
		} else if (sound.equals("content://settings/system/notification_sound")) {
			notification.defaults |= Notification.DEFAULT_SOUND;
		} else {
			notification.defaults &= ~Notification.DEFAULT_SOUND;
			notification.sound = Uri.parse(sound);
		}

		if (vibrate) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		} else {
			notification.defaults &= ~Notification.DEFAULT_VIBRATE;
		}

		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		// The fixed id 1 means each new notification replaces the one still shown.
		notificationManager.notify(1, notification);
	}


	/**
	 * An else-if whose predicate holds but whose switch is off falls through to later checks. So a
	 * level accepted by several isTypeN predicates notifies when any of their switches is on.
	 * Every switch here defaults to false except the generic alert, unlike the true defaults that
	 * saveBulletin reads for the same keys.
	 */
	private boolean shouldNotify(Bulletin insBulletin, SharedPreferences settings) {
		boolean shouldNotify = false;
		if (Bulletin.isType1(insBulletin.level) && settings.getBoolean(getString(R.string.pref_enableIdraulicaRosso), false)) {
			shouldNotify = true;
		} else if (Bulletin.isType2(insBulletin.level) && settings.getBoolean(getString(R.string.pref_enableIdraulicaGiallo), false)) {
			shouldNotify = true;
		} else if (Bulletin.isType3(insBulletin.level) && settings.getBoolean(getString(R.string.pref_enableIdraulicaArancio), false)) {
			shouldNotify = true;
		} else if (Bulletin.isType4(insBulletin.level) && settings.getBoolean(getString(R.string.pref_enableGenericAlert), true)) {
			shouldNotify = true;
		} else if (Bulletin.isType5(insBulletin.level) && settings.getBoolean(getString(R.string.pref_enableBisett), false)) {
			shouldNotify = true;
		} else if (Bulletin.isType6(insBulletin.level) && settings.getBoolean(getString(R.string.pref_enableRossGiall), false)) {
			shouldNotify = true;
		} else if (Bulletin.isType7(insBulletin.level) && settings.getBoolean(getString(R.string.pref_enableMeteoTemporaleForte), false)) {
			shouldNotify = true;
		} else if (Bulletin.isType8(insBulletin.level) && settings.getBoolean(getString(R.string.pref_enableGialla), false)) {
			shouldNotify = true;
		} else if (Bulletin.isType9(insBulletin.level) && settings.getBoolean(getString(R.string.pref_enableAlert), false)) {
			shouldNotify = true;
		} else if (Bulletin.isType10(insBulletin.level) && settings.getBoolean(getString(R.string.pref_enableArancLocalizzata), false)) {
			shouldNotify = true;
		} else if (Bulletin.isType11(insBulletin.level) && settings.getBoolean(getString(R.string.pref_enableRed), false)) {
			shouldNotify = true;
		} else if (Bulletin.isType12(insBulletin.level) && settings.getBoolean(getString(R.string.pref_enableYellow), false)) {
			shouldNotify = true;
		} else if (Bulletin.isType13(insBulletin.level) && settings.getBoolean(getString(R.string.pref_enableOrange), false)) {
			shouldNotify = true;
		} else if (Bulletin.isType14(insBulletin.level) && settings.getBoolean(getString(R.string.pref_enableGreen), false)) {
			shouldNotify = true;
		} else if (Bulletin.isType15(insBulletin.level) && settings.getBoolean(getString(R.string.pref_enableIdrologicaTemporaleRosso), false)) {
			shouldNotify = true;
		} else if (Bulletin.isType16(insBulletin.level) && settings.getBoolean(getString(R.string.pref_enableIdrologicaTemporaleGiallo), false)) {
			shouldNotify = true;
		} else if (Bulletin.isType17(insBulletin.level) && settings.getBoolean(getString(R.string.pref_enableIdrologicaTemporaleArancio), false)) {
			shouldNotify = true;
		} else if (Bulletin.isType18(insBulletin.level) && settings.getBoolean(getString(R.string.pref_enableIdrogeologicaRosso), false)) {
			shouldNotify = true;
		} else if (Bulletin.isType19(insBulletin.level) && settings.getBoolean(getString(R.string.pref_enableIdrogeologicaGiallo), false)) {
			shouldNotify = true;
		} else if (Bulletin.isType20(insBulletin.level) && settings.getBoolean(getString(R.string.pref_enableIdrogeologicaArancio), false)) {
			shouldNotify = true;
		}
		return shouldNotify;
	}

	/**
	 * Sets the same flag that the subtype 3 branch writes inline; something else reads and resets
	 * it.
	 */
	private void markReportsAvailable(SharedPreferences settings) {
		SharedPreferences.Editor edit = settings.edit();
		edit.putBoolean("PREF_NEW_REPORTS_AVAILABLE", true);
		edit.commit();
	}

	@Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
		Log.d("mdc","messaggio arrivato");
        Log.d("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d("MyFirebaseMsgService", "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d("MyFirebaseMsgService", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

		if (remoteMessage.getData().size() > 0) {
			Map<String, String> params = remoteMessage.getData();

			String mess = params.get("message");
			if (mess == null) {
				mess = "";
			}
			String date = params.get("date");
			if (date == null) {
				date = "";
			}
			String type = params.get("type");
			int tipo_bollettino = 0;
			if (type != null) {
				// A missing type leaves 0, and handleMessage then records the receive time and
				// returns.
				tipo_bollettino = Integer.valueOf(type);
			}
			String subtype = params.get("subtype");
			int sottotipo_boll = 0;
			if (subtype != null) {
				sottotipo_boll = Integer.valueOf(subtype);
			}
			String title = params.get("title");
			if (title == null) {
				title = "";
			}
			// The group field serves as the region for bulletins and as the user number for the
			// type 2 subtype 3 delete.
			String region = params.get("group");
			if (region == null) {
				region = "";
			}
			String latitude = params.get("latitude");
			float latToSearch = 0;
			if (latitude != null) {
				latToSearch = Float.valueOf(latitude);
			}
			String longitude = params.get("longitude");
			float lonToSearch = 0;
			if (longitude != null) {
				lonToSearch = Float.valueOf(longitude);
			}
			String tipo_punto = params.get("tipo_punto");
			int tipopunto = 0;
			if (tipo_punto != null) {
				tipopunto = Integer.valueOf(tipo_punto);
			}
			handleMessage(mess, date, tipo_bollettino, title, sottotipo_boll, region, latToSearch, lonToSearch, tipopunto);
		}


    }

    /**
     * Called when a new registration token is issued.
     */
    @Override
    public void onNewToken(String token) {
		// Registers the new token first, then subscribes to the topic through MainActivity.
		TokenRegistrar.registerToken(getApplicationContext(), token);
		MainActivity.subscribeTopic();
    }
}
