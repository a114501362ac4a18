/*
 * Fills a two-level ExpandableListView with device and group names. groups gives the header titles
 * in order, groupsMap maps each title to its child names, and statesMap maps any shown name to a
 * DeviceState value. A name whose state is INGROUP is drawn as a group, with the header's expand
 * arrow and no status text. Any other state shows connected or disconnected, as
 * Utils.isDeviceConnected decides. setEditMode shows or hides the edit icon on both header and
 * child rows the next time they are bound.
 */
package com.js.wifilight.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.js.wifilight.R;
import com.js.wifilight.Utils;
import com.js.wifilight.bean.DeviceState;

import java.util.HashMap;
import java.util.List;

public class ExpandableListAdapter extends BaseExpandableListAdapter implements View.OnClickListener{
	private Context _context;
	private List<String> groups; // header titles
	/**
	 * Keyed by header title, so two headers with the same title share one child list.
	 */
	private HashMap<String, List<String>> groupsMap;
	/**
	 * Keyed by the shown text, so rows that show the same name share a state. When the map is
	 * null, every row is treated as state 0.
	 */
	private HashMap<String, Integer> statesMap;
	private ExpandableListView listView;
	private final static String TAG = "WIFI";
	private boolean isEditMode = false;
	
	public void setEditMode(boolean isEditMode){
		this.isEditMode = isEditMode;
	}
	public interface InnerItemOnclickListener {  
        void itemClick(View v);  
    } 
	private InnerItemOnclickListener mListener;  
	/**
	 * Passes the clicked view on to the listener set through setOnInnerItemOnClickListener.
	 */
	@Override  
    public void onClick(View arg0) {  
        mListener.itemClick(arg0);  
    }
    public ExpandableListAdapter(Context context,ExpandableListView listView, List<String> listDataHeader,
                                 HashMap<String, List<String>> listChildData,HashMap<String, Integer> stateData) {
        this._context = context;
        this.listView = listView;
        this.groups = listDataHeader;
        this.groupsMap = listChildData;
        this.statesMap = stateData;
    }
    public void setOnInnerItemOnClickListener(InnerItemOnclickListener listener) {  
        this.mListener = listener;  
    } 
    @Override
    public Object getChild(int groupPosition, int childPosititon) {  
        // Looks up the header title by group position, then that title's child list, then the
        // child by position.
        return this.groupsMap.get(this.groups.get(groupPosition)).get(childPosititon);  
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {  
        // Ids are plain positions, which matches hasStableIds returning false.
        return childPosition;  
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {  
        final String childText = (String) getChild(groupPosition, childPosition);
        int state = 0;
        if(statesMap != null){
        	state = statesMap.get(childText);
        }
       
  
        if (convertView == null) {  
            LayoutInflater infalInflater = (LayoutInflater) this._context  
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
            convertView = infalInflater.inflate(R.layout.expandable_childs, parent,  
                    false);  
        }  
        ImageView iv_edit = (ImageView)convertView.findViewById(R.id.iv_edit);
        // Set both ways on every bind, since a recycled row may carry the other visibility.
        if(isEditMode == false){
        	 iv_edit.setVisibility(View.GONE); 
        }else{
        	 iv_edit.setVisibility(View.VISIBLE); 
        }
        TextView txtListChild = (TextView) convertView  
                .findViewById(R.id.child);  
  
        txtListChild.setText(childText);
        TextView tv_state = (TextView) convertView  
                .findViewById(R.id.tv_state);
        // INGROUP (a group) shows no state
        if(state == DeviceState.INGROUP){
        	tv_state.setVisibility(View.GONE); 
        }else{
        	tv_state.setVisibility(View.VISIBLE); 
        	if(Utils.isDeviceConnected(state)){
        		tv_state.setText(R.string.txt_connected);
        	}else{
        		tv_state.setText(R.string.txt_disconnect);
        	}
        }
        return convertView;  
    }

    @Override
    public int getChildrenCount(int groupPosition) {  
        // Returns 0 when either collection is null, when the title at that position is null, or
        // when the title has no child list.
        if (this.groups != null && this.groupsMap != null) {
        	String name = this.groups.get(groupPosition);
        	if (name == null) {  
                return 0;  
            } 
        	List<String> list = this.groupsMap.get(name);
        	if(list == null){
        		return 0;  
        	}
            return list.size();  
        }else{
        	return 0;
        }
    }

    @Override
    public Object getGroup(int groupPosition) {  
        return this.groups.get(groupPosition);  
    }

    @Override
    public int getGroupCount() {  
        return this.groups.size();  
    }

    @Override
    public long getGroupId(int groupPosition) {  
        return groupPosition;  
    }

    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, ViewGroup parent) {  
         String headerTitle = (String) getGroup(groupPosition);  
         int state = 0;
         if(statesMap != null){
         	state = statesMap.get(headerTitle);
         }
         if (convertView == null) {  
	           LayoutInflater infalInflater = (LayoutInflater) this._context  
	                   .getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
	           convertView = infalInflater.inflate(R.layout.expandable_header, parent,  
	                   false);  
         } 
         TextView lblListHeader = (TextView) convertView  
                 .findViewById(R.id.header);  
         TextView tv_state = (TextView) convertView  
                 .findViewById(R.id.tv_state);  
         lblListHeader.setTypeface(null, Typeface.BOLD);  
         lblListHeader.setText(headerTitle);
         ImageView iv_edit = (ImageView)convertView.findViewById(R.id.iv_edit);
         LinearLayout ll_arrow = (LinearLayout)convertView.findViewById(R.id.ll_arrow);
         // INGROUP (a group) shows no state
         if(state == DeviceState.INGROUP){
        	 ll_arrow.setVisibility(View.VISIBLE);
        	 tv_state.setVisibility(View.GONE); 
         }else{
        	 ll_arrow.setVisibility(View.GONE);
        	 tv_state.setVisibility(View.VISIBLE);
        	 if(Utils.isDeviceConnected(state)){
	         		tv_state.setText(R.string.txt_connected);
	         }else{
	         		tv_state.setText(R.string.txt_disconnect);
	         }
         }  
  
         // A new listener is made on each bind and keeps that bind's isExpanded and position. The
         // list view binds the header again after it expands or collapses, so the kept value
         // follows the current state.
         ll_arrow.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Log.d(TAG, "isExpanded="+isExpanded);
				if(isExpanded == false){
	             	listView.expandGroup(groupPosition);
	             }else{
	            	 listView.collapseGroup(groupPosition);
	             }
			}
         });
         
         if(isEditMode == false){
        	 iv_edit.setVisibility(View.GONE); 
         }else{
        	 iv_edit.setVisibility(View.VISIBLE); 
         }
         getChildrenCount(groupPosition);
        return convertView;  
    }

    @Override
    public boolean hasStableIds() {  
        // Ids are positions, and these change when groups are added or removed, so they are not
        // stable.
        return false;  
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {  
        return true;  
    }  
}
