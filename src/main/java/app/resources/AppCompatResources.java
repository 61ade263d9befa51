/*
 * Resolves ColorStateList and Drawable resources. From API 23 onward, colors come straight from
 * the Context. Below API 23, color-state-list XML is inflated against the context's theme and
 * cached per Context in a weak map under a shared lock, and each entry is tagged with the
 * Configuration it was built for. A per-thread TypedValue is reused for the check that separates
 * plain colors from XML lists.
 */
package app.resources;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatDrawableManager;

import java.util.WeakHashMap;

import androidx.core.content.ContextCompat;

public abstract class AppCompatResources
{
	/**
	 * One TypedValue per thread, reused by isColorResource, so concurrent callers never write into
	 * the same instance.
	 */
	private static final ThreadLocal typedValueCache = new ThreadLocal();
	/**
	 * Weak keys let a Context's entries be dropped once that Context is otherwise unreachable;
	 * each value maps resource ids to cache entries.
	 */
	private static final WeakHashMap colorStateListCache = new WeakHashMap(0);
	private static final Object cacheLock = new Object();

	private static void addToCache(final Context context, final int resId, final ColorStateList list) {
		synchronized (AppCompatResources.cacheLock) {
			SparseArray<ColorStateListCacheEntry> entries;
			if ((entries = (SparseArray<ColorStateListCacheEntry>)colorStateListCache.get(context)) == null) {
				entries = new SparseArray<ColorStateListCacheEntry>();
				colorStateListCache.put(context, entries);
			}
			// The entry records the configuration current at insert time, which getFromCache
			// compares on every later read.
			entries.append(resId, new ColorStateListCacheEntry(list, context.getResources().getConfiguration()));
		}
	}

	private static ColorStateList getFromCache(final Context context, final int resId) {
		synchronized (AppCompatResources.cacheLock) {
			final SparseArray entries = (SparseArray)AppCompatResources.colorStateListCache.get(context);
			if (entries != null && entries.size() > 0) {
				final ColorStateListCacheEntry colorStateListCacheEntry = (ColorStateListCacheEntry)entries.get(resId);
				if (colorStateListCacheEntry != null) {
					// Cached entries are only valid for the configuration they were inflated with
					if (colorStateListCacheEntry.configuration.equals(context.getResources().getConfiguration())) {
						return colorStateListCacheEntry.value;
					}
					// A stale entry is removed so the caller re-inflates under the new
					// configuration, for example after a rotation.
					entries.remove(resId);
				}
			}
			return null;
		}
	}

	/**
	 * Lookup order below API 23 is: cache, then own inflation, then ContextCompat. A null from
	 * inflation, from a plain color or a parse failure, is never cached.
	 */
	public static ColorStateList getColorStateList(final Context context, final int resId) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return context.getColorStateList(resId);
		}
		ColorStateList fromCache;
		if ((fromCache = getFromCache(context, resId)) != null) {
			return fromCache;
		}
		if ((fromCache = inflateColorStateList(context, resId)) != null) {
			addToCache(context, resId, fromCache);
			return fromCache;
		}
		return ContextCompat.getColorStateList(context, resId);
	}

	public static Drawable getDrawable(final Context context, final int resId) {
		return AppCompatDrawableManager.get().getDrawable(context, resId);
	}

	private static TypedValue getTypedValue() {
		TypedValue value;
		if ((value = (TypedValue)AppCompatResources.typedValueCache.get()) == null) {
			value = new TypedValue();
			AppCompatResources.typedValueCache.set(value);
		}
		return value;
	}

	private static ColorStateList inflateColorStateList(final Context context, final int resId) {
		if (isColorResource(context, resId)) {
			// A plain color value has no XML to parse, so null here sends getColorStateList on to
			// ContextCompat.
			return null;
		}
		final Resources resources = context.getResources();
		final XmlResourceParser xml = resources.getXml(resId);
		try {
			return androidx.core.content.res.ColorStateListInflaterCompat.createFromXml(resources, xml, context.getTheme());
		}
		catch (Exception ex) {
			Log.e("AppCompatResources", "Failed to inflate ColorStateList, leaving it to the framework", ex);
			return null;
		}
	}

	private static boolean isColorResource(final Context context, final int resId) {
		final Resources resources = context.getResources();
		final TypedValue typedValue = getTypedValue();
		resources.getValue(resId, typedValue, true);
		// True for any of the inline color types, from the first to the last color int type.
		return typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT;
	}

	private static class ColorStateListCacheEntry
	{
		final Configuration configuration;
		final ColorStateList value;

		ColorStateListCacheEntry(final ColorStateList value, final Configuration configuration) {
			this.value = value;
			this.configuration = configuration;
		}
	}
}
