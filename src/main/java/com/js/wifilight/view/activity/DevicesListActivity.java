/*
 * Shows the app's groups and devices as a two-level expandable list and lets the user open an
 * entry, add groups and, in edit mode, rename, delete or move entries. updateData rebuilds every
 * list and map from clones of the application's available devices and attaches a fresh adapter
 * over them. Rename, move and delete write the change through DBAction, update the application's
 * in-memory device set by MAC, leave edit mode by clicking the Done view and call updateData
 * again. Entries are found by the name held in currDeviceName, which group and child clicks set,
 * so names act as keys throughout. Adding, moving and deleting send BROADCAST_DEVICES_UPDATE, and
 * a received BROADCAST_DEVICE_CONNECTED triggers a rebuild.
 */
package com.js.wifilight.view.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.js.wifilight.Constants;
import com.js.wifilight.R;
import com.js.wifilight.Utils;
import com.js.wifilight.WifiLightApplication;
import com.js.wifilight.adapter.ExpandableListAdapter;
import com.js.wifilight.bean.Device;
import com.js.wifilight.bean.DeviceState;
import com.js.wifilight.database.DBAction;
import com.js.wifilight.net.Protocol;
import com.js.wifilight.net.Sender;
import com.js.wifilight.widget.EditDialog;
import com.js.wifilight.widget.MoveToDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Acts as its own click listener for the header and bottom-bar views and for the group and child
 * rows of the list.
 */
public class DevicesListActivity extends Activity implements View.OnClickListener, ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener{
    private static final String TAG = "WIFI";

    private WifiLightApplication app;
	
	/**
	 * Row view last marked as selected in edit mode; onChildClick resets its marker to unselect
	 * before marking the new row.
	 */
	private View prevSelectedView;
	private Context mContext;
    // 标识是否处于编辑模式
	private boolean isEditMode = false;
	/**
	 * -1 means no group is selected; onGroupClick compares it with the clicked position to tell a
	 * first click (select) from a repeat click (rename).
	 */
	private int currGroupPosition;	// 编辑模式，分组位置
    /**
     * -1 means no child is selected; onChildClick uses it together with currDeviceName to detect a
     * repeat click.
     */
    private int currChildPosition;  // 编辑模式，分组内项目位置
    /**
     * Name of the selected group or device. Rename, delete and move all look their target up by
     * this name, so it must match an entry in devicesList.
     */
    private String currDeviceName;


	private ImageView imgLeft;
	private TextView tvEditGroup;	// 添加分组，编辑分组，删除分组
	private TextView tvAddGroup;
	private TextView tvDeleteGroup;
	private TextView tvMovetoGroup;
	private TextView tvDone;
	private ImageView imgAddDevice;
	private RelativeLayout rlBottom;
	private RelativeLayout rlBottomEdit;	// 编辑模式下的底部
	
	private EditDialog addGroupDialog;
	private EditDialog deleteDialog;
	
	private DBAction dbAction;
	
	private ExpandableListView expandableListView;
	/**
	 * Clones of the application's available devices, groups and devices mixed, in the
	 * application's order; updateData clears and refills it.
	 */
	private ArrayList <Device> devicesList = new ArrayList <Device>();	// 分组及设备项目列表
	/**
	 * Maps each group name to the names of the devices whose group id equals that group's id.
	 */
	private HashMap <String, List <String>> groupsMap;
	/**
	 * Top-level rows in order: every group first, then every device that has no group.
	 */
	private ArrayList <String> groups;
    /**
     * State shown for each row, keyed by name; groups get DeviceState.INGROUP. A later entry with
     * the same name overwrites an earlier one.
     */
    private HashMap <String, Integer> statesMap;
    // 移动到某分组对应的分组id列表，处于编辑模式下
	private ArrayList <Device> tempGroupsList;

	/**
	 * Stays true until updateData adds a row; while true the edit-mode toggle does nothing.
	 */
	private boolean listIsEmpty = true;
	/**
	 * Replaced on every updateData call.
	 */
	private ExpandableListAdapter expandableAdapter;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deviceslist);
        
        app = (WifiLightApplication)getApplication();

        mContext = this;
		isEditMode = false;
		// -1 marks that nothing is selected yet.
		currGroupPosition = -1;
		currChildPosition = -1;
		initViews();
		// Registered here and unregistered in onDestroy, so the receiver lives as long as the
		// activity.
		initFilter();
		updateData();
    }

	private void initViews() {
		// 初始化顶部
		imgLeft = (ImageView)findViewById(R.id.img_left);
		imgLeft.setBackgroundResource(R.drawable.devices);
		findViewById(R.id.txt_left).setVisibility(View.GONE);
		findViewById(R.id.txt_right).setVisibility(View.GONE);
		imgAddDevice = (ImageView)findViewById(R.id.img_adddevice);
		tvAddGroup = (TextView)findViewById(R.id.tv_addgroup);
		tvEditGroup = (TextView)findViewById(R.id.tv_editgroup);
		tvDeleteGroup = (TextView)findViewById(R.id.tv_deletegroup);
		tvMovetoGroup = (TextView)findViewById(R.id.tv_movetogroup);
		tvDone = (TextView)findViewById(R.id.tv_editdone);
		imgLeft.setOnClickListener(this);
		imgAddDevice.setOnClickListener(this);
		tvAddGroup.setOnClickListener(this);
		tvEditGroup.setOnClickListener(this);
		tvDeleteGroup.setOnClickListener(this);
		tvMovetoGroup.setOnClickListener(this);
		tvDone.setOnClickListener(this);
		// 初始化底部
		rlBottom = (RelativeLayout)findViewById(R.id.rl_bottom);
		rlBottomEdit = (RelativeLayout)findViewById(R.id.rl_bottom_edit);
		// isEditMode was set false in onCreate before this call, so the normal bottom bar starts
		// visible.
		if (isEditMode) {
			rlBottom.setVisibility(View.GONE);
			rlBottomEdit.setVisibility(View.VISIBLE);
		}
		else {
			rlBottom.setVisibility(View.VISIBLE);
			rlBottomEdit.setVisibility(View.GONE);
		}
		
		expandableListView = (ExpandableListView)findViewById(R.id.expandable_listview);
		// Null removes the built-in expand arrow from group rows.
		expandableListView.setGroupIndicator(null);
		expandableListView.setOnGroupClickListener(this);
		expandableListView.setOnChildClickListener(this);
	}

    private void initFilter() {
        IntentFilter deviceListFilter = new IntentFilter();
        deviceListFilter.addAction(Constants.BROADCAST_DEVICE_CONNECTED);
        registerReceiver(mDevicesListReceiver, deviceListFilter);
    }

	/**
	 * 更新组及组内设备表列表
	 */
	void updateData() {
		// Rebuilds groups, groupsMap, statesMap, devicesList and tempGroupsList from scratch and
		// attaches a new adapter over them; if getDBAction returns null every structure stays
		// empty and the list shows nothing.
		dbAction = app.getDBAction();

		listIsEmpty = true;
		
		if (groups != null) {
			groups.clear();
			groups = null;
		}
		groups = new ArrayList<String>();
		
		if (groupsMap != null) {
			groupsMap.clear();
			groupsMap = null;
		}
		groupsMap = new HashMap <String, List <String>>();
		
		if (statesMap != null) {
		    statesMap.clear();
		    statesMap = null;
		}
		statesMap = new HashMap <String, Integer> ();
		
		// devicesList is cleared in place and refilled below.
		if (devicesList != null)
			devicesList.clear();
		
		// tempGroupsList is cleared in place; a fresh list is assigned below only when devices
		// exist, so with none it stays empty, or null before the first build.
		if (tempGroupsList != null)
			tempGroupsList.clear();
			
		if (dbAction != null) {
		    // 从内存复制各设备信息
		    for (Device device : app.getAvailableDevices()) {
		        // Each device is cloned into devicesList; one whose clone throws is logged and
		        // left out of the list.
		        try {
                    devicesList.add((Device) device.clone());
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
		    }
		    // tempGroupsList gets a synthetic first entry, so index 0 is always the no-group
		    // choice, with id and group id 0xFFFF, followed by each group; MoveToDialog positions
		    // index into this list.
		    if (devicesList != null && devicesList.size() > 0) {
		    	tempGroupsList = new ArrayList <Device> ();
		    	Device device = new Device();
		    	device.setName(mContext.getResources().getString(R.string.txt_non_group));
		    	device.setIsGroup(Constants.IS_GROUP);
		    	device.setId(0xFFFF);
		    	device.setGroupId(0xFFFF);
		    	tempGroupsList.add(device);

		    	// First pass adds groups, so groupsMap holds a list for every group before the
		    	// second pass sorts devices into them.
		    	for (int i = 0; i < devicesList.size(); i++) {
			    	device = devicesList.get(i);
			    	if (device != null) {
			    		if (device.getIsGroup() == Constants.IS_GROUP) {	// 先把所有的分组加进来
			    			tempGroupsList.add(device);
			    			groups.add(device.getName());
			    			// 将此分组对应的设备信息添加到 groupsMap
			                statesMap.put(device.getName(), DeviceState.INGROUP);
			    			ArrayList<String> devices = new ArrayList <String> ();
			    			groupsMap.put(device.getName(), devices);
			    			listIsEmpty = false;
			    		}
		    		}
		    	}
		    	// Second pass adds devices. One with DEVICE_NOT_INGROUP becomes a top-level row
		    	// after the groups; any other is added under each group in tempGroupsList whose
		    	// group id equals its own, e.g. a device with group id 4321 goes under the group
		    	// whose id is 4321.
		    	for (int i = 0; i < devicesList.size(); i++) {
			    	device = devicesList.get(i);
			    	if (device == null || device.getIsGroup() != Constants.IS_GROUP) {
			    		if (device.getGroupId() == Constants.DEVICE_NOT_INGROUP) {// 未指定分组的设备
				    		groups.add(device.getName());
				            statesMap.put(device.getName(), device.getState());
				    		listIsEmpty = false;
			    		}
			    		else {
			    			// The synthetic entry takes part in this match, but groupsMap holds no
			    			// list under its name unless a real group shares it, so such a match
			    			// adds nothing. A device whose group id matches no group, and is not
			    			// DEVICE_NOT_INGROUP, is not shown.
			    			for (int j = 0; j < tempGroupsList.size(); j++) {
			    				Device group = tempGroupsList.get(j);
			    				if (group != null) {
			    					if (group.getGroupId() == device.getGroupId()) {
	                                    List<String> devices = groupsMap.get(group.getName());
	                                    if (devices != null) {
	                                        devices.add(device.getName());
	                    			        // 把该项目添加到状态表中
	                    			        statesMap.put(device.getName(), device.getState());
	                                        listIsEmpty = false;
	                                    }
			    					}
								}
	    					}
			    		}
	    		}
	    	}
		    }
    	}
		
		// A new adapter each time; callers still call notifyDataSetChanged afterwards.
		expandableAdapter = new ExpandableListAdapter(this, expandableListView, groups, groupsMap, statesMap);
		expandableListView.setAdapter(expandableAdapter);
	}
	
	@Override
	public void onResume()
	{
	    // Rebuilds on every resume, so changes made to the application's device set while this
	    // screen was hidden appear.
	    updateData();
		super.onResume();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	@Override
	public void onDestroy()
	{
	    // Matches the registration in initFilter.
	    unregisterReceiver(mDevicesListReceiver);
		super.onDestroy();
	}

    private MoveToDialog mMoveToDialog;
	/**
	 * Built once and reused while open; each outcome dismisses it and sets the field to null, so
	 * the next open builds it again from the current tempGroupsList, which updateData may have
	 * replaced.
	 */
	private void createMoveToDialog() {
		if (mMoveToDialog == null) {
		    mMoveToDialog = new MoveToDialog(this, tempGroupsList, new MoveToDialog.OnClickListener() {
                @Override
                public boolean onClick(int position) {
                    // position indexes tempGroupsList. Choosing 0, the synthetic entry, gives
                    // group id 0xFFFF and isNonGroup true, and the stored copy then gets
                    // DEVICE_NOT_INGROUP instead.
                    Device device = tempGroupsList.get(position);
                    int groupId = 0;
                    boolean isNonGroup = false;
                    if (device != null) {
                        groupId = device.getGroupId();
                        // The no-group choice is detected by name, so a user group named like the
                        // no-group text is treated the same way.
                        if (mContext.getResources().getString(R.string.txt_non_group).equals(device.getName())) {
                            isNonGroup = true;
                        }
                    }
                    String removedMac = null;// old mac
                    Device newDevice = null;
                    boolean needUpdate = false;
                    // Only the first device whose name matches the selection is moved. A group is
                    // not moved: its group id is what its devices are listed under.
                    for (int i = 0; i < devicesList.size(); i++) {
                        Device d = devicesList.get(i);
                        if (d != null) {
                            // 将该设备的分组信息更新
                            if (d.getName().equals(currDeviceName) && d.getIsGroup() != Constants.IS_GROUP) {
                                // The live copy in the application is looked up by MAC and handed
                                // to the Sender's deleteDevice before its group id changes.
                                Device availableDevice = app.getDeviceByMac(d.getMac());
                                Sender sender = app.getSender();
                                if (sender != null) {
                                    sender.deleteDevice(availableDevice);
                                }
                                if (availableDevice != null) {
                                    availableDevice.setGroupId(groupId);
                                }

                                needUpdate = true;
                                try {
                                    // The database row is updated from the old clone to a new one
                                    // marked as a device with the new group id.
                                    newDevice = (Device)d.clone();
                                    newDevice.setIsGroup(Constants.IS_DEVICE);
                                    if (isNonGroup)
                                        newDevice.setGroupId(Constants.DEVICE_NOT_INGROUP);
                                    else
                                        newDevice.setGroupId(groupId);
                                    if (newDevice != null) {
                                        dbAction.updateDevice(d, newDevice);
                                    }
                                    // Remembered so the application's entry can be swapped after
                                    // the loop.
                                    removedMac = d.getMac();
                                } catch (CloneNotSupportedException e) {
                                    e.printStackTrace();
                                }
                                break;
                            }
                        }
                    }
                    // Leaves edit mode as the Done button does, bottom bar included.
                    tvDone.performClick();
                    if (needUpdate) {
                        if (removedMac != null && newDevice != null) {
                            // Swaps the application's entry by MAC before updateData, which
                            // rebuilds from the application's set; in the other order the list
                            // would still show the old group.
                            app.removeAvailableDeviceByMac(removedMac);
                            app.addAvailableDevice(newDevice);
                        }

                        updateData();
    
                        currGroupPosition = position;
                        expandableAdapter.notifyDataSetChanged();

                        // Tells other screens the device set changed.
                        mContext.sendBroadcast(new Intent(Constants.BROADCAST_DEVICES_UPDATE));
                    }

                    // Dismissed even when no device matched currDeviceName, e.g. when nothing was
                    // selected.
                    mMoveToDialog.dismiss();
                    mMoveToDialog = null;

                    return false;
                }

                @Override
                public boolean onCancel() {
                    mMoveToDialog.dismiss();
                    mMoveToDialog = null;

                    return false;
                }
			});
		}
		
		if (!mMoveToDialog.isShow())
		    mMoveToDialog.show();
	}
	

	// 重命名设备
    private EditDialog renameDialog = null;
	/**
	 * Content is set only when the dialog is created, and both outcomes drop it, so each rename
	 * starts from the name current at that moment.
	 */
	void createRenameDialog(Context context, String content) {
		if (renameDialog == null) {
			renameDialog = new EditDialog(context);
			renameDialog.setTitle("");
			renameDialog.setMyTitle(getResources().getString(R.string.txt_rename));
			renameDialog.setTextType();
			renameDialog.setContent(content);
			renameDialog.setButtonOkText(mContext.getResources().getString(R.string.txt_save));
			renameDialog.setEditCallback(new EditDialog.EditCallback() {
                @Override
                public void callback(String content) {
                    // rename
                    if (currDeviceName == null || currDeviceName.isEmpty())
                        return;
                    
                    // Looks the device up by the name that was current when the dialog opened, not
                    // by the new text. An empty new name is not stored, since entries are looked
                    // up by name.
                    Device device = findDeviceByName(currDeviceName);
                    // Devices point at their group by group id, not by name, so renaming a group
                    // keeps its devices under it.
                    if (device != null && !content.isEmpty()) {
                                // 在线设备
                                app.getDeviceByGroupId(device.getGroupId());
                                try {
                                    // 设备表
                                    Device renamedDevice = (Device)device.clone();
                                    renamedDevice.setName(content);
                                    // The database row is updated from the old entry to the
                                    // renamed clone.
                                    dbAction.updateDevice(device, renamedDevice);

                                    // Swapped by MAC before updateData so the rebuilt list shows
                                    // the new name.
                                    app.removeAvailableDeviceByMac(device.getMac());
                                    app.addAvailableDevice(renamedDevice);

                                    tvDone.performClick();
                                    updateData();
                                    expandableAdapter.notifyDataSetChanged();
                                } catch (CloneNotSupportedException e) {
                                    e.printStackTrace();
                                }
                    }
                
                    renameDialog.dismiss();
                    renameDialog = null;
                }

                @Override
                public void cancel() {
                    renameDialog.dismiss();
                    renameDialog = null;
                }
            });
		}
		
		if (!renameDialog.isShowing()){
		    renameDialog.show();
		}
	}
	
    /**
     * handleMessage is empty, so any message sent to it is dropped; here it is only passed to
     * Protocol.sendMsgToDevice.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) 
        {

        }
    };
	/**
	 * Reused while open; the field is cleared only on cancel or after a delete succeeds, so when
	 * no entry has currDeviceName the OK press does nothing and the dialog stays up.
	 */
	void createDeleteDialog(Context context, String content) {
		if (deleteDialog == null) {
			deleteDialog = new EditDialog(context);
			deleteDialog.setTitle("");
			deleteDialog.setMyTitle(getResources().getString(R.string.txt_deletedevice));
			deleteDialog.setTextType();
			deleteDialog.setText(content);
			deleteDialog.setButtonOkText(mContext.getResources().getString(R.string.txt_ok));
			deleteDialog.setEditCallback(new EditDialog.EditCallback() {
                @Override
                public void callback(String content) {
                    Device device = findDeviceByName(currDeviceName);
                    if (device != null) {
                        // A connected device is told to disconnect before it is removed.
                        if (Utils.isDeviceConnected(device.getState())) {
                            Protocol.sendMsgToDevice(device, Protocol.DISCONNECT, handler);
                        }
                        // The database delete is given a fresh Device carrying only the name.
                        Device nullDevice = new Device();
                        nullDevice.setName(currDeviceName);
                        dbAction.deleteDevice(nullDevice);
                        // A deleted group's devices are kept, with no group.
                        for (int i = 0; device.getIsGroup() == Constants.IS_GROUP && i < devicesList.size(); i++) {
                            Device d = devicesList.get(i);
                            if (d == null || d.getIsGroup() == Constants.IS_GROUP || d.getGroupId() != device.getGroupId())
                                continue;
                            try {
                                Device newDevice = (Device)d.clone();
                                newDevice.setGroupId(Constants.DEVICE_NOT_INGROUP);
                                dbAction.updateDevice(d, newDevice);
                                app.removeAvailableDeviceByMac(d.getMac());
                                app.addAvailableDevice(newDevice);
                            } catch (CloneNotSupportedException e) {
                                e.printStackTrace();
                            }
                        }

                        // The group or device itself leaves the application's set only after its
                        // children were reassigned above.
                        String delMac = device.getMac();
                        app.removeAvailableDeviceByMac(delMac);

                        tvDone.performClick();
                        updateData();
                        expandableAdapter.notifyDataSetChanged();

                        // device is a local reference to the entry found before updateData cleared
                        // devicesList, so it is still usable here.
                        Sender sender = app.getSender();
                        if (sender != null) {
                            sender.deleteDevice(device);
                        }

                        mContext.sendBroadcast(new Intent(Constants.BROADCAST_DEVICES_UPDATE));

                        deleteDialog.dismiss();
                        deleteDialog = null;
                    }
                }

                @Override
                public void cancel() {
                    deleteDialog.dismiss();
                    deleteDialog = null;
                }
            });
		}
		
		if (!deleteDialog.isShowing())
		    deleteDialog.show();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_left:
			finish();
			break;
		case R.id.img_adddevice:	// 添加设备
			Intent intent = new Intent(this, AddDeviceActivity.class);
			startActivity(intent);
			break;
		case R.id.tv_addgroup:	// 添加分组
			createAddGroupDialog(this);
			break;
		case R.id.tv_editgroup:	// 编辑分组
		    // 列表为空时不响应
            if (listIsEmpty)
                return;
            
			// Both directions clear the selection indices and show the bottom bar for the new
			// mode.
			isEditMode = !(isEditMode);
			expandableAdapter.setEditMode(isEditMode);
			currGroupPosition = -1;
			currChildPosition = -1;
			if (isEditMode) {
				rlBottom.setVisibility(View.GONE);
				rlBottomEdit.setVisibility(View.VISIBLE);
			}
			else {
				rlBottom.setVisibility(View.VISIBLE);
				rlBottomEdit.setVisibility(View.GONE);
			}
			expandableAdapter.notifyDataSetChanged();
			break;
		case R.id.tv_deletegroup:	// 删除分组
			// Acts on currDeviceName; with nothing selected the dialog's OK finds no entry.
			createDeleteDialog(this, getResources().getString(R.string.txt_deletedevice_hint));
			break;
		case R.id.tv_movetogroup:	// 移到，选择要移动到的组
			// With nothing selected no device name matches, so choosing a target only leaves edit
			// mode.
			createMoveToDialog();
			break;
		case R.id.tv_editdone:	// 完成编辑
			// Unlike the toggle this keeps currGroupPosition and currChildPosition; the rename,
			// move and delete callbacks click this view to leave edit mode.
			isEditMode = false;
			expandableAdapter.setEditMode(isEditMode);
			if (isEditMode) {
				rlBottom.setVisibility(View.GONE);
				rlBottomEdit.setVisibility(View.VISIBLE);
			}
			else {
				rlBottom.setVisibility(View.VISIBLE);
				rlBottomEdit.setVisibility(View.GONE);
			}
			expandableAdapter.notifyDataSetChanged();
			break;
		}
	}

	// 添加分组
	private void createAddGroupDialog(final Context context) {
		// Built once and kept for reuse; its text is set to empty only at creation.
		if (addGroupDialog == null) {
			addGroupDialog = new EditDialog(context);
			addGroupDialog.setTitle("");
			addGroupDialog.setMyTitle(getResources().getString(R.string.txt_newgroup));
			addGroupDialog.setContent("");
			addGroupDialog.setTextType();
			addGroupDialog.setButtonOkText(getResources().getString(R.string.txt_save));
			addGroupDialog.setEditCallback(new EditDialog.EditCallback() {
                @Override
                public void callback(String content) {
                    if (dbAction != null && content != null && !content.isEmpty()) {
                        Device device = new Device();
                        device.setName(content);
                        device.setIsGroup(Constants.IS_GROUP);
                        // Group id is the clock in milliseconds modulo 10000, so 0 to 9999; e.g.
                        // 123456789 ms gives 6789. Devices join the group by this id.
                        device.setGroupId((int)(System.currentTimeMillis() % 10000));
                        // The last UUID field, 12 hex digits, e.g.
                        // 123e4567-e89b-12d3-a456-426614174000 gives 426614174000, serves as the
                        // group's MAC for lookups and removal by MAC.
                        String mac = UUID.randomUUID().toString().split("-")[4];

                        device.setMac(mac);

                        dbAction.insertDevice(device);
                        // Added to the application before updateData, which rebuilds from the
                        // application's set.
                        app.addAvailableDevice(device);
                        
                        updateData();
                        expandableAdapter.notifyDataSetChanged();

                        mContext.sendBroadcast(new Intent(Constants.BROADCAST_DEVICES_UPDATE));
                    }
                }

                @Override
                public void cancel() {
                }
            });
		}
		
		if (!addGroupDialog.isShowing())
		    addGroupDialog.show();
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v,
			int currGroupPosition, long id) {
        // The parameter shadows the field; this.currGroupPosition is the stored selection.
        if (isEditMode) {
            // 取消上次点击的组的选中状态
            if (this.currGroupPosition != currGroupPosition) {
                if (this.currGroupPosition >= 0) {
                    // The previous row view is fetched by the stored position among the list's
                    // child views.
                    View prevSelectedView = parent.getChildAt(this.currGroupPosition);
                    if (prevSelectedView != null) {
                        ImageView imgEdit = (ImageView)prevSelectedView.findViewById(R.id.iv_edit);
                        if (imgEdit != null) {
                            imgEdit.setBackgroundResource(R.drawable.unselect);
                        }
                    }
                }
                this.currGroupPosition = currGroupPosition;

                // 设置新的点击的组的选中状态
                if (v != null) {
                    ImageView imgEdit = (ImageView)v.findViewById(R.id.iv_edit);
                    if (imgEdit != null) {
                        imgEdit.setBackgroundResource(R.drawable.select);
                    }
                }

                disableSelectedView();
                prevSelectedView = v;
                // A first click in edit mode only selects and records the name.
                currDeviceName = (String)expandableAdapter.getGroup(currGroupPosition);
            }
            else {   // 再次点击相同的则将其重命名
                currDeviceName = (String) expandableAdapter.getGroup(currGroupPosition);
                if (currDeviceName != null && !currDeviceName.isEmpty())
                    createRenameDialog(mContext, currDeviceName);
            }
            
        }
        else {
            // Outside edit mode a click switches the main screen: the entry's MAC goes out in
            // BROADCAST_DEVICE_CHANGE and this screen closes. A name with no entry does nothing.
            currDeviceName = (String) expandableAdapter.getGroup(currGroupPosition);
            if (currDeviceName != null && !currDeviceName.isEmpty()) {
                Device device = findDeviceByName(currDeviceName);
                if (device != null) {
                    Log.d(TAG, "change device to " + device.getMac());
                    Intent intent = new Intent(Constants.BROADCAST_DEVICE_CHANGE);
                    intent.putExtra("mac", device.getMac());
                    sendBroadcast(intent);
                    finish();
                }
            }
        }

		// Returning false lets the ExpandableListView still expand or collapse the group.
		return false;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
			int childPosition, long id) {
		// Outside edit mode a device inside a group is neither selected nor renamed. It is driven
		// with its group: the dashboard switches only to groups and ungrouped devices.
		if (!isEditMode)
			return true;
		// The same rule applies to children: a first click selects and a repeat click on the same
		// child opens rename.
		String childName = (String) expandableAdapter.getChild(groupPosition, childPosition);
		// Compares the name too, so child 0 of one group then child 0 of another counts as a new
		// selection rather than a repeat.
		if (currChildPosition != childPosition || !childName.equals(currDeviceName)) {
		    currDeviceName = childName;
		    
			// 取消上次点击的组的选中状态
		    if (prevSelectedView != null) {
				View imgEdit = prevSelectedView.findViewById(R.id.iv_edit);
				imgEdit.setBackgroundResource(R.drawable.unselect);
		    }
		    
		    // 设置新的点击的组的选中状态
	    	View imgEdit = v.findViewById(R.id.iv_edit);
	    	imgEdit.setBackgroundResource(R.drawable.select);

	    	disableSelectedView();
	    	prevSelectedView = v;
	    	currChildPosition = childPosition;
	    }
	    else {
            if (currDeviceName != null && !currDeviceName.isEmpty())
                createRenameDialog(mContext, currDeviceName);
	    }
		
		// Returning true marks the click as handled.
		return true;
	}

	private void disableSelectedView() {
		// 暂不做处理
	}

    /**
     * Linear search returning the first entry with that name in devicesList order; groups and
     * devices share the list, so a group and a device with the same name resolve to whichever
     * comes first. A null or empty name gives null.
     */
    private Device findDeviceByName(String name) {
        Device device;
        if (name == null || name.isEmpty())
            return null;
        
        if (devicesList != null && devicesList.size() != 0) {
            for (int i = 0; i < devicesList.size(); i++) {
                device = devicesList.get(i);
                if (device == null)
                    continue;
                if (name.equals(device.getName())) {
                    return device;
                }
            }
        }
        
        return null;
    }
    
    private BroadcastReceiver mDevicesListReceiver = new BroadcastReceiver() {
    
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Rebuilds the list from the application's current devices, so connection states shown
            // in statesMap refresh.
            if (Constants.BROADCAST_DEVICE_CONNECTED.equals(action)) {
                updateData();
            }
        }
    };
    
}
