/*
 * Holds attribute id arrays for reading styled drawable, color, font and gradient resources, and
 * index constants naming positions in some of them. A TypedArray obtained with one of these arrays
 * holds its values in the same order, so each constant is the index to read with. Changing the
 * order of an array means renumbering the constants that point into it.
 */
package app.styleables;

public abstract class StyleAttrs {
	/**
	 * These six indexes match animatedStateListAttrs. stateListAttrs lists the same attributes in
	 * the same order, so they fit it too.
	 */
	public static final int ANIMATED_STATE_LIST_DITHER = 0;
	public static final int ANIMATED_STATE_LIST_VISIBLE = 1;
	public static final int ANIMATED_STATE_LIST_VARIABLE_PADDING = 2;
	public static final int ANIMATED_STATE_LIST_CONSTANT_SIZE = 3;
	public static final int ANIMATED_STATE_LIST_ENTER_FADE_DURATION = 4;
	public static final int ANIMATED_STATE_LIST_EXIT_FADE_DURATION = 5;
	/**
	 * These are the indexes into animatedStateListItemAttrs.
	 */
	public static final int ANIMATED_STATE_LIST_ITEM_ID = 0;
	public static final int ANIMATED_STATE_LIST_ITEM_DRAWABLE = 1;
	/**
	 * These are the indexes into animatedStateListTransitionAttrs.
	 */
	public static final int ANIMATED_STATE_LIST_TRANSITION_DRAWABLE = 0;
	public static final int ANIMATED_STATE_LIST_TRANSITION_TO_ID = 1;
	public static final int ANIMATED_STATE_LIST_TRANSITION_FROM_ID = 2;
	public static final int ANIMATED_STATE_LIST_TRANSITION_REVERSIBLE = 3;
	public static final int[] animatedStateListAttrs = { android.R.attr.dither, android.R.attr.visible, android.R.attr.variablePadding, android.R.attr.constantSize, android.R.attr.enterFadeDuration, android.R.attr.exitFadeDuration };
	public static final int[] animatedStateListItemAttrs = { android.R.attr.id, android.R.attr.drawable };
	public static final int[] animatedStateListTransitionAttrs = { android.R.attr.drawable, android.R.attr.toId, android.R.attr.fromId, android.R.attr.reversible };
	/**
	 * The arrays from here on have no index constants of their own, so the position of each entry,
	 * numeric or named, is its TypedArray index.
	 */
	public static final int[] colorStateListItemAttrs = { android.R.attr.color, android.R.attr.alpha, 2130968657 };
	public static final int[] fontFamilyAttrs = { 2130969000, 2130969001, 2130969002, 2130969003, 2130969004, 2130969005, 2130969006 };
	public static final int[] fontFamilyFontAttrs = { android.R.attr.font, android.R.attr.fontWeight, android.R.attr.fontStyle, android.R.attr.ttcIndex, android.R.attr.fontVariationSettings, 2130968998, 2130969007, 2130969008, 2130969009, 2130969526 };
	public static final int[] gradientColorAttrs = { android.R.attr.startColor, android.R.attr.endColor, android.R.attr.type, android.R.attr.centerX, android.R.attr.centerY, android.R.attr.gradientRadius, android.R.attr.tileMode, android.R.attr.centerColor, android.R.attr.startX, android.R.attr.startY, android.R.attr.endX, android.R.attr.endY };
	public static final int[] gradientColorItemAttrs = { android.R.attr.color, android.R.attr.offset };
	public static final int[] stateListAttrs = { android.R.attr.dither, android.R.attr.visible, android.R.attr.variablePadding, android.R.attr.constantSize, android.R.attr.enterFadeDuration, android.R.attr.exitFadeDuration };
	public static final int[] stateListItemAttrs = { android.R.attr.drawable };
}
