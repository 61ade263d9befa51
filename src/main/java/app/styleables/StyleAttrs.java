package app.styleables;

public abstract class StyleAttrs {
	public static final int ANIMATED_STATE_LIST_DITHER = 0;
	public static final int ANIMATED_STATE_LIST_VISIBLE = 1;
	public static final int ANIMATED_STATE_LIST_VARIABLE_PADDING = 2;
	public static final int ANIMATED_STATE_LIST_CONSTANT_SIZE = 3;
	public static final int ANIMATED_STATE_LIST_ENTER_FADE_DURATION = 4;
	public static final int ANIMATED_STATE_LIST_EXIT_FADE_DURATION = 5;
	/**
	 * Item and transition indices restart at zero because they index separate arrays, not
	 * animatedStateListAttrs.
	 */
	public static final int ANIMATED_STATE_LIST_ITEM_ID = 0;
	public static final int ANIMATED_STATE_LIST_ITEM_DRAWABLE = 1;
	public static final int ANIMATED_STATE_LIST_TRANSITION_DRAWABLE = 0;
	public static final int ANIMATED_STATE_LIST_TRANSITION_TO_ID = 1;
	public static final int ANIMATED_STATE_LIST_TRANSITION_FROM_ID = 2;
	public static final int ANIMATED_STATE_LIST_TRANSITION_REVERSIBLE = 3;
	/**
	 * Each index constant above is a position in the matching attribute array, so entries here
	 * must stay in the same order as those constants.
	 */
	public static final int[] animatedStateListAttrs = { 16843036, 16843156, 16843157, 16843158, 16843532, 16843533 };
	public static final int[] animatedStateListItemAttrs = { 16842960, 16843161 };
	public static final int[] animatedStateListTransitionAttrs = { 16843161, 16843849, 16843850, 16843851 };
	public static final int[] colorStateListItemAttrs = { 16843173, 16843551, 2130968657 };
	public static final int[] fontFamilyAttrs = { 2130969000, 2130969001, 2130969002, 2130969003, 2130969004, 2130969005, 2130969006 };
	public static final int[] fontFamilyFontAttrs = { 16844082, 16844083, 16844095, 16844143, 16844144, 2130968998, 2130969007, 2130969008, 2130969009, 2130969526 };
	public static final int[] gradientColorAttrs = { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };
	public static final int[] gradientColorItemAttrs = { 16843173, 16844052 };
	/**
	 * Same six values as animatedStateListAttrs, so the ANIMATED_STATE_LIST_* indices 0 to 5 read
	 * this array the same way.
	 */
	public static final int[] stateListAttrs = { 16843036, 16843156, 16843157, 16843158, 16843532, 16843533 };
	public static final int[] stateListItemAttrs = { 16843161 };
}
