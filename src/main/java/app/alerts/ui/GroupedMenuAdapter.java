/*
 * Feeds an expandable side menu: group titles come from a list, and each group's child titles come
 * from a map keyed by the group object. Each group row is decorated by its position from parallel
 * tables: an icon id, an indicator visibility and an optional extra label. The list view asks for
 * counts and row views, and it recycles rows. For that reason every bind sets each attribute it
 * touches, in both the selected and the unselected case. selectedGroup, set from outside, picks
 * the group row that is drawn highlighted.
 */
package app.alerts.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.synerex.allarmemeteo.MainActivity;
import com.synerex.allarmemeteo.R;

import java.util.HashMap;
import java.util.List;

public class GroupedMenuAdapter extends BaseExpandableListAdapter {

    private Context context =null;
    private List groups;
    /**
     * Maps each group object, the same instances held in groups, to a List of String child titles;
     * a group with no entry has no children.
     */
    private HashMap childrenByGroup;
    /**
     * Static, so every adapter instance shares them, and each constructor reloads both from its
     * own context.
     */
    static Drawable upArrow, downArrow;
    LayoutInflater inflater = null;
    /**
     * Position of the group row drawn with blue text and a tinted icon; it is read on each
     * getGroupView call, so a change shows once the list redraws.
     */
    public int selectedGroup = 0;
    public int lastExpandedGroup = 0;

    // visibility of the indicator view of each group
    static final int [] groupIndicatorVisibility = {
            View.GONE,
            View.GONE,
            View.GONE,
            View.GONE,
            View.VISIBLE,
            View.GONE,
            View.VISIBLE,
            View.GONE,
            View.GONE,
            View.GONE,
            View.GONE,
            View.GONE,
            View.GONE,
            View.GONE,
            View.GONE,
            View.GONE,
            View.GONE,
            View.GONE,
    };

    // string resource of the additional label of each group; View.GONE means no label
    static final int groupLabelResIds [] = {
            R.string.noSourceTitle,
            View.GONE,
            View.GONE,
            View.GONE,
            View.GONE,
            View.GONE,
            View.GONE,
            View.GONE,
            View.GONE,
            View.GONE,
            View.GONE,
            R.string.disclaimerLabel,
            View.GONE,
            R.string.noise_switch_title,
            View.GONE,
            View.GONE,
            View.GONE,
            View.GONE,
    };
    public GroupedMenuAdapter(Context context, List groups, HashMap childrenByGroup) {
        this.context = context;
        this.groups = groups;
        this.childrenByGroup = childrenByGroup;
        // Created once here and reused for every row; a null result is only logged, and any later
        // inflation would then fail.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            Log.e("mdc", "inflater null !!!");
        }
        upArrow = this.context.getResources().getDrawable(android.R.drawable.arrow_up_float);
        downArrow = this.context.getResources().getDrawable(android.R.drawable.arrow_down_float);
    }


    @Override
    public Object getChild(int groupPosition, int childPosition) {

        // Looks up by the group object, not by position; for a group without a map entry this
        // throws, but getChildrenCount reports 0 for such a group, so its children are never
        // requested.
        List groupChildren = (List) childrenByGroup.get(groups.get(groupPosition));
        return groupChildren.get(childPosition);
    }


    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Positions serve as ids, which matches hasStableIds returning false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        String childText = (String) getChild(groupPosition, childPosition);

        // Reuses a recycled row when one is given; color and text are still set every time,
        // because a recycled view carries the previous child's values.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.child_item, null);
        }

        TextView textView = convertView.findViewById(R.id.child_text);
        textView.setTextColor(0xFFA0A0A0);
        textView.setText(childText);

        return convertView;
    }


    @Override
    public int getChildrenCount(int groupPosition) {

        List groupChildren = (List) childrenByGroup.get(groups.get(groupPosition));
        // A group missing from the map counts as having no children rather than failing.
        if (groupChildren == null)
            return 0;
        return groupChildren.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        String groupText = (String) getGroup(groupPosition);

        if (convertView == null) {

            convertView = inflater.inflate(R.layout.group_item, null);
        }
        TextView textView = convertView.findViewById(R.id.group_text);
        textView.setTypeface(null, Typeface.BOLD);
        textView.setText(groupText);
        // Childless groups get no arrow; others show the up arrow when expanded and the down arrow
        // when collapsed, e.g. a collapsed group with 3 children shows the down arrow.
        if (getChildrenCount(groupPosition) == 0)
            textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        else
            textView.setCompoundDrawablesWithIntrinsicBounds(null, null, isExpanded ? upArrow : downArrow, null);
        ImageView imageView = convertView.findViewById(R.id.group_icon);
        // Icon, indicator and label tables are all indexed by group position, so each group index
        // must fit every table; the two tables in this class hold 18 entries, so a 19th group
        // would throw.
        int id = MainActivity.iconIds[groupPosition];
        imageView.setImageResource(id);
        // Both branches set color and filter so that a recycled row which was once selected loses
        // its highlight.
        if (groupPosition == selectedGroup) {
            textView.setTextColor(Color.BLUE);
            imageView.setColorFilter(0xFF3f51b5);
        }
        else {
            textView.setTextColor(Color.BLACK);
            imageView.setColorFilter(null);
        }

        View indicator = convertView.findViewById(R.id.group_indicator_view);
        // Only positions 4 and 6 show the indicator view.
        indicator.setVisibility(groupIndicatorVisibility[groupPosition]);
        TextView groupLabelView = convertView.findViewById(R.id.group_additional_label);
        // View.GONE doubles as the no-label marker; e.g. position 11 shows the disclaimer label
        // string while position 12 hides the label view.
        if (groupLabelResIds[groupPosition] != View.GONE) {
            groupLabelView.setVisibility(View.VISIBLE);
            groupLabelView.setText(groupLabelResIds[groupPosition]);
        } else
            groupLabelView.setVisibility(View.GONE);
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
