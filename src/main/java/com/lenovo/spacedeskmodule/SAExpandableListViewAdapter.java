/*
 * Feeds an ExpandableListView with discovered servers, grouped by host name. Each group is a name
 * in expandableListHostnameTitle, and its children are the SAServerItem list stored under that
 * name in expandableListServeritemsDetail. addEntry fills both collections: it posts its work to
 * the Activity's UI thread, drops duplicates first by name and then by IP, and calls
 * notifyDataSetChanged so the list view queries the getters again. getGroupView and getChildView
 * inflate or reuse row layouts, fill in the text, and fade and slide each row in, using
 * lastGroupPosition and lastPosition to pick the slide direction.
 */
package com.lenovo.spacedeskmodule;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class SAExpandableListViewAdapter extends BaseExpandableListAdapter {

    private Context context;
    /**
     * The keys match the names in expandableListHostnameTitle, because addEntry adds a name to
     * both at once; the getters look up a group's children by its title, so a title with no key
     * here would make them throw NullPointerException.
     */
    private HashMap<String, List<SAServerItem>> expandableListServeritemsDetail;//server items per hostname
    /**
     * The order of this list is the group order: group position n is the n-th distinct name added.
     */
    private List<String> expandableListHostnameTitle;
    /**
     * The child position drawn last, in any group; it is -1 before the first draw, so child 0
     * counts as moving down the list.
     */
    private int lastPosition = -1;
    /**
     * Works like lastPosition, but for group headers.
     */
    private  int lastGroupPosition= -1;
    /**
     * Default constructor, creates the empty hostname list and the hostname-to-items map
     * @param context  Context as Activity reference
     */
    public SAExpandableListViewAdapter(Context context) {
        this.context = context;
        expandableListHostnameTitle = new ArrayList<>();
        expandableListServeritemsDetail = new HashMap<>();
    }

    /**
     * Required Method from the Parent
     */
    public int getGroupCount() {
        return this.expandableListHostnameTitle.size();
    }
    /**
     * Required Method from the Parent
     */
    public int getChildrenCount(int listPosition) {
        return this.expandableListServeritemsDetail.get(this.expandableListHostnameTitle.get(listPosition)).size();
    }
    /**
     * Required Method from the Parent
     */
    public Object getGroup(int listPosition) {
        return this.expandableListHostnameTitle.get(listPosition);
    }
    /**
     * Required Method from the Parent
     */
    public Object getChild(int listPosition, int expandedListPosition) {
        return this.expandableListServeritemsDetail.get(this.expandableListHostnameTitle.get(listPosition)).get(expandedListPosition);
    }
    /**
     * Required Method from the Parent
     */
    public long getChildId(int listPosition, int expandedListPosition) {
        return expandedListPosition;
    }

    /**
     * Required Method from the Parent
     */
    public long getGroupId(int listPosition) {
        return listPosition;
    }
    /**
     * Required Method from the Parent
     */
    public boolean hasStableIds() {
        return true;
    }
    /**
     * Required Method from the Parent. Shows the hostname header of a group
     */
    public View getGroupView(int listPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // The header text comes from the first child's host info, not from the title string; every
        // group has at least one child because addEntry creates each list holding the entry that
        // named it.
        SAServerItem sae = (SAServerItem) this.getChild(listPosition,0);
        String hostname = sae.getHostInfo().getUiListViewHostName();
        if (convertView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(this.context);
            convertView = layoutInflater.inflate(R.layout.exlistview_hostname_header, parent, false);
        }
        TextView hostnameToShow = convertView.findViewById(R.id.listTitle);
        if(hostnameToShow!=null){
            hostnameToShow.setTypeface(null, Typeface.BOLD);
            hostnameToShow.setText(hostname);
        }
        //set header color
        convertView.setBackgroundColor(Color.parseColor("#d3d3d3"));
        // The row starts at 20% opacity and the ViewPropertyAnimator below raises it to full over
        // 1000 ms, while the loaded animation slides it.
        convertView.setAlpha(0.2f);
        // The direction follows scrolling: drawing groups 0, 1, 2 in turn uses up_from_bottom each
        // time, and then redrawing group 1 (1 > 2 is false) uses bottom_from_top.
        Animation animation = AnimationUtils.loadAnimation(context, (listPosition > lastGroupPosition) ? R.anim.up_from_bottom : R.anim.bottom_from_top);
        convertView.startAnimation(animation);
        convertView.animate().alpha(1f).setDuration(1000).start();


        // Stored after the animation is chosen, so the next call compares against this row.
        lastGroupPosition = listPosition;

        return convertView;
    }
    /**
     * Required Method from the Parent
     */
    public View getChildView(int listPosition, final int expandedListPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        SAServerItem sae = (SAServerItem) this.getChild(listPosition,expandedListPosition);
        String ipadress= sae.getIP();
        if (convertView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(this.context);
            convertView = layoutInflater.inflate(R.layout.exlistview_sitem_details, parent, false);
        }
        TextView ipAddressToShow = convertView.findViewById(R.id.expandedListItemText);
        if (ipAddressToShow != null) {
            // The label is the discoveryConnectionText string with the IP appended directly, with
            // no separator, and the whole label is underlined.
            String dcText = context.getString(R.string.discoveryConnectionText) + ipadress;
            SpannableString spanString = new SpannableString(dcText);
            spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
            ipAddressToShow.setText(spanString);
        }

        convertView.setAlpha(0.2f);
        // lastPosition is one field for all groups, so the direction compares with the last child
        // drawn anywhere: child 0 of group B drawn after child 3 of group A slides
        // bottom_from_top.
        Animation animation = AnimationUtils.loadAnimation(context, (expandedListPosition > lastPosition) ? R.anim.up_from_bottom : R.anim.bottom_from_top);
        if (animation != null) {
            convertView.startAnimation(animation);
            convertView.animate().alpha(1f).setDuration(1000).start();
        }
        lastPosition =  expandedListPosition;

        return convertView;
    }

    /**
     * Returns the adapter's own map, not a copy; changing it outside addEntry skips the UI-thread
     * posting and the notifyDataSetChanged call.
     */
    public HashMap<String, List<SAServerItem>> getHashMap(){ return this.expandableListServeritemsDetail; }

    public List<String> getKeyList(){ return this.expandableListHostnameTitle; }


    /**
     * context must be an Activity, or the cast throws ClassCastException; the work is posted with
     * runOnUiThread because Android expects adapter data to change, and notifyDataSetChanged to be
     * called, on the UI thread.
     */
    public void addEntry(final SAServerItem entry){
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any discovered server hides the no-machine message; INVISIBLE keeps its layout
                // space.
                View view = ((Activity)context).findViewById(R.id.tvCannotDetectAnyMachineDiscoveryOn);
                if(view!=null) view.setVisibility(View.INVISIBLE);
                boolean found = false;
                for(String s : expandableListHostnameTitle){
                    if(s.equals(entry.getName())){
                        //item already exists
                        found = true;
                        break;
                    }
                }
                if(found){
                    //item already exists
                    List<SAServerItem> tmpList = expandableListServeritemsDetail.get(entry.getName());
                    boolean alreadyHasIpAsItem = false;
                    for (SAServerItem i : tmpList) {
                        if(i.getIP().equals(entry.getIP())) {
                            alreadyHasIpAsItem = true;
                            break;
                        }

                    }
                    if(!alreadyHasIpAsItem){
                        tmpList.add(entry);
                        // tmpList is the list the map already holds, so the add above has already
                        // changed it; the remove and put keep that same list under the same key.
                        expandableListServeritemsDetail.remove(entry.getName());
                        expandableListServeritemsDetail.put(entry.getName(),tmpList);
                        notifyDataSetChanged();}
                }else{
                    //case item hostname doesn't exist
                    expandableListHostnameTitle.add(entry.getName());
                    List<SAServerItem> sai = new ArrayList<SAServerItem>();
                    sai.add(entry);
                    expandableListServeritemsDetail.put(entry.getName(),sai);
                    notifyDataSetChanged();
                }

            }
        });

    }

    /**
     * Required Method from the Parent. Every child can be selected
     */
    public boolean isChildSelectable(int listPosition, int expandedListPosition) {
        return true;
    }
}
