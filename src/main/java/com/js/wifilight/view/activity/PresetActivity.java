/*
 * Lists stored lighting presets, seeding five defaults into the database when none exist, and lets
 * the user apply, rename, delete or export one as a QR code image. Outside edit mode, a row tap
 * opens a confirm dialog whose OK writes the preset into the auto schedule, sends it to a
 * connected device and closes the screen. The header's right text switches to edit mode, where a
 * first tap on a row selects it, a second tap on the same row opens the rename dialog, and the
 * bottom bar deletes or exports the selected row. presetsList is shared by the adapter and every
 * handler, and currPresetIndex (-1 for none) is the row each dialog callback reads at the moment
 * it fires.
 */
package com.js.wifilight.view.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.js.wifilight.Constants;
import com.js.wifilight.R;
import com.js.wifilight.Utils;
import com.js.wifilight.WifiLightApplication;
import com.js.wifilight.adapter.PresetAdapter;
import com.js.wifilight.bean.Preset;
import com.js.wifilight.bean.Schedule;
import com.js.wifilight.database.DBAction;
import com.js.wifilight.net.Protocol;
import com.js.wifilight.net.Sender;
import com.js.wifilight.widget.EditDialog;
import com.js.wifilight.widget.PopupDialog;
import com.js.wifilight.zxing.activity.CodeUtils;

import java.util.ArrayList;

public class PresetActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = "WIFI";
    private static final int PERMISSIONS_REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 1;

    /**
     * Handed to the adapter in initData; handlers remove or rename entries in place and then call
     * notifyDataSetChanged so the rows redraw.
     */
    private ArrayList<Preset> presetsList = new ArrayList<Preset>();
    private PresetAdapter adapter;
    /**
     * True once the right header text has been tapped; changes what a row tap and a second tap on
     * that text do.
     */
    private boolean isEditMode = false;
    private String content;
    /**
     * Position in presetsList of the chosen row, or -1 for none; written by onItemClick and read
     * later by the delete, rename, QR and overwrite paths.
     */
    private int currPresetIndex = -1;
    private WifiLightApplication app;
    private DBAction dbAction;
    private ListView list;

    private ImageView imgQrcode;
    private ImageView imgLeft;
    private TextView tvDelete;
    private TextView txtLeft;
    private TextView txtRight;
    private RelativeLayout llBottom;
    private PopupDialog mPopupDialog;
    private Context mContext;
    private WifiManager wifiManager;

    public PresetActivity() {

    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_preset);

        mContext = this;
        app = (WifiLightApplication)getApplication();

        // initData must run first because initViews binds the adapter that initData creates to the
        // ListView.
        initData();
        initViews();

    }

    private void initData() {
        Bundle b = this.getIntent().getExtras();
        if(b != null) {
            content = b.getString("content");
        }

        dbAction = app.getDBAction();
        // When the database is unavailable, presetsList stays the empty list from its field
        // initializer and the screen shows no rows.
        if(dbAction != null) {
            presetsList = dbAction.queryPreset(null);
            // A null or empty result triggers the defaults, and the list is queried again so it
            // holds the rows as the database stored them rather than the objects built in
            // createDefaultPresets.
            if(presetsList == null || presetsList.size() == 0) {
                createDefaultPresets();
                presetsList = dbAction.queryPreset(null);
            }
        }
        adapter = new PresetAdapter(this, presetsList);
    }

    /**
     * Each default's content is six brace groups of seven comma-separated numbers, stored as given
     * with no checks here; names come from string resources, so they follow the device language at
     * the time of seeding.
     */
    private void createDefaultPresets() {
        Preset preset = new Preset();
        String name = getResources().getString(R.string.txt_sps);
        preset.setName(name);
        preset.setContent("{480,0,0,0,0,0,0},{560,1,1,1,0,0,0},{720,100,75,50,0,0,0},{1020,75,100,50,0,0,0},{1200,1,1,1,0,0,0},{1260,0,0,0,0,0,0}");
        dbAction.insertPreset(preset);

        preset = new Preset();
        name = getResources().getString(R.string.txt_lps);
        preset.setName(name);
        preset.setContent("{480,0,0,0,0,0,0},{560,1,1,1,0,0,0},{720,100,50,30,0,0,0},{1020,50,100,30,0,0,0},{1200,1,1,1,0,0,0},{1260,0,0,0,0,0,0}");
        dbAction.insertPreset(preset);

        preset = new Preset();
        name = getResources().getString(R.string.txt_fot);
        preset.setName(name);
        preset.setContent("{480,0,0,0,0,0,0},{560,1,1,1,0,0,0},{720,50,50,30,0,0,0},{1020,50,50,30,0,0,0},{1200,1,1,1,0,0,0},{1260,0,0,0,0,0,0}");
        dbAction.insertPreset(preset);

        preset = new Preset();
        name = getResources().getString(R.string.txt_planted);
        preset.setName(name);
        preset.setContent("{480,0,0,0,0,0,0},{560,1,1,1,0,0,0},{720,50,75,30,0,0,0},{1020,50,75,30,0,0,0},{1200,1,1,1,0,0,0},{1260,0,0,0,0,0,0}");
        dbAction.insertPreset(preset);

        preset = new Preset();
        name = getResources().getString(R.string.txt_reeftank);
        preset.setName(name);
        preset.setContent("{480,0,0,0,0,0,0},{560,1,1,1,0,0,0},{720,75,75,50,0,0,0},{1020,75,75,50,0,0,0},{1200,1,1,1,0,0,0},{1260,0,0,0,0,0,0}");
        dbAction.insertPreset(preset);
    }

    /**
     * Both the back icon and the left title close the screen; the right title drives edit mode,
     * and the QR and delete buttons sit in the bottom bar that edit mode reveals.
     */
    private void initViews() {
        imgLeft = (ImageView) findViewById(R.id.img_left);
        txtLeft = (TextView) findViewById(R.id.txt_left);
        txtRight = (TextView)findViewById(R.id.txt_right);

        txtLeft.setVisibility(View.VISIBLE);
        txtLeft.setTextColor(getResources().getColor(R.color.black));
        txtLeft.setText(R.string.txt_preset);
        txtRight.setVisibility(View.VISIBLE);
        txtRight.setTextColor(getResources().getColor(R.color.black));
        txtRight.setText(R.string.txt_edit);

        imgQrcode = (ImageView)findViewById(R.id.img_qrcode);
        tvDelete = (TextView)findViewById(R.id.tv_delete);
        imgQrcode.setOnClickListener(this);
        tvDelete.setOnClickListener(this);
        llBottom = (RelativeLayout)findViewById(R.id.ll_bottom);

        imgLeft.setOnClickListener(this);
        txtLeft.setOnClickListener(this);
        txtRight.setOnClickListener(this);

        list = (ListView)findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Override onClick to implement Listener.
     *
     * @param view some view.
     */
    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.img_left:
            case R.id.txt_left:
                finish();
                break;
            case R.id.img_qrcode:
                // Export does nothing until a row has been selected in edit mode.
                if(currPresetIndex >= 0) {
                    registerPermission();
                }
                break;
            case R.id.tv_delete:
                // The database row is deleted before the list entry at the same index. The index
                // resets to -1 because later rows shift up, e.g. deleting row 2 of 5 makes the old
                // row 3 the new row 2.
                if(currPresetIndex >= 0) {
                    Preset pre = presetsList.get(currPresetIndex);
                    dbAction.deletePreset(pre);
                    presetsList.remove(currPresetIndex);
                    currPresetIndex = -1;
                    adapter.notifyDataSetChanged();
                }
                break;
            case R.id.txt_right:
                // While the QR popup is up, taps on the right title are ignored so the mode can't
                // change behind it.
                if(mPopupDialog != null) {
                    if(mPopupDialog.isShow()) {
                        return;
                    }
                }
                // Outside edit mode this enters edit mode; once in edit mode the same text, now
                // showing done, closes the activity.
                if(isEditMode == false) {
                    // A tap outside edit mode set the index for the overwrite dialog; nothing is
                    // selected yet.
                    currPresetIndex = -1;
                    isEditMode = !isEditMode;
                    adapter.setEditMode(isEditMode);
                    adapter.notifyDataSetChanged();

                    if(isEditMode) {
                        txtRight.setText(R.string.txt_done);
                        llBottom.setVisibility(View.VISIBLE);
                    }
                    else {
                        txtRight.setText(R.string.txt_edit);
                    }
                }
                else {
                    this.finish();
                }
                break;
        }
    }

    /**
     * create edit dialog to rename the selected preset.
     * @param context
     * @param hint
     */
    void createEditDialog(Context context, String hint) {
        // The callback reads currPresetIndex when OK is pressed, builds a replacement Preset with
        // the new name and unchanged content, passes old and new to updatePreset, then renames the
        // in-memory entry so the row updates without a re-query.
        EditDialog editDlg = new EditDialog(context);
        editDlg.setTitle("");
        editDlg.setMyTitle(getResources().getString(R.string.txt_rename));
        editDlg.setContent(hint);
        editDlg.setTextType();
        editDlg.setEditCallback(new EditDialog.EditCallback() {
            @Override
            public void callback(String text) {
                Preset pre = presetsList.get(currPresetIndex);
                Preset newPre = new Preset();
                newPre.setName(text);
                newPre.setContent(pre.getContent());
                dbAction.updatePreset(pre, newPre);

                pre.setName(text);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void cancel() {
            }
        });
        editDlg.show();
    }

    /**
     * Register runtime permission
     */
    private void registerPermission() {
        // Below Android M the permission is granted at install, so the dialog opens directly; on M
        // and later, a missing grant leads to a request and the dialog opens from
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int checkWritePPermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (checkWritePPermission != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSIONS_REQUEST_CODE_WRITE_EXTERNAL_STORAGE);
            }
            else {
                createQrcodeDialog();
            }
        }
        else {
            createQrcodeDialog();
        }

    }

    /**
     * Dialog Callback when request permissions
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the write-storage request code opens the QR dialog; other codes do nothing here.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CODE_WRITE_EXTERNAL_STORAGE:
                createQrcodeDialog();
                break;
        }
    }

    /**
     * show the dialog for saving the selected preset as a QR code
     */
    private void createQrcodeDialog() {
        // The popup is built once and reused; onSave reads currPresetIndex when Save is pressed,
        // so it exports whichever preset is selected then, not when the popup was first made.
        if(mPopupDialog == null) {
            mPopupDialog = new PopupDialog(this, R.layout.dialog_qrcode_save, new PopupDialog.OnClickListener() {
                    @Override
                    public boolean onSave() {
                        Preset pre = presetsList.get(currPresetIndex);
                        if(pre != null) {
                            String qrCode = pre.getContent();
                            saveQRcodeToFile(qrCode);
                        }
                        return false;
                    }

                    @Override
                    public boolean onCancel() {
                        // do nothing;
                        return false;
                    }
            });
        }
        // The isShow check keeps repeated taps from showing the same popup twice.
        if(mPopupDialog.isShow() == false) {
            mPopupDialog.show();
        }
    }

    /**
     * Highlight selected preset
     * @param listView select listview
     * @param selectedIndex index of selected
     */
    private void selectCurrentView(ListView listView, int selectedIndex, int maxCount) {
        // getChildAt counts only attached rows from the top of the visible area, so child i is
        // adapter position getFirstVisiblePosition() + i; e.g. with first visible 3, child 2 is
        // highlighted when selectedIndex is 5. maxCount is the full list size, so indexes past the
        // attached rows return null and are skipped.
        for (int i = 0; i < maxCount; i++) {
            View itemView = listView.getChildAt(i);
            if (itemView == null) {
                continue;
            }
            if (listView.getFirstVisiblePosition() + i == selectedIndex) {
                itemView.findViewById(R.id.iv_edit).setBackgroundResource(R.drawable.select);
            } else {
                itemView.findViewById(R.id.iv_edit).setBackgroundResource(R.drawable.unselect);
            }
        }
    }

    /**
     * Override onItemClick to implement Listener.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // In edit mode a tap on a new row only moves the highlight; a tap on the row already
        // selected opens rename with its current name.
        if(isEditMode) {
            if(currPresetIndex != position) {
                currPresetIndex = position;
                selectCurrentView(list, currPresetIndex, presetsList.size());
            }
            else {
                Preset pre = presetsList.get(currPresetIndex);
                createEditDialog(mContext, pre.getName());
            }
        }
        else {
            // Outside edit mode the tapped row is remembered for the overwrite callback and the
            // confirm dialog opens straight away.
            currPresetIndex = position;
            createOverwriteDialog(mContext, getResources().getString(R.string.txt_preset_overwrite_hint));
        }
    }

    /**
     * if preset is null or empty, then return;
     * otherwise save it as a QR code picture;
     * @param text
     */
    private void saveQRcodeToFile(String text) {
        // Null or empty content returns before any image is made, so nothing is written.
        if (text == null || text.isEmpty()) {
            return;
        }
        // Any exception from building or saving the image is printed and swallowed, so the user
        // sees no message on failure.
        try {
            Bitmap bitmap = CodeUtils.createImage(text, 600, 800, null);
            Utils.saveQrcode(mContext, bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * confirm dialog: on OK the selected preset overwrites the schedule
     * and is sent to the connected device, then the activity finishes.
     * @param context
     * @param hint
     */
    void createOverwriteDialog(Context context, String hint) {
        // The dialog reuses EditDialog with the hint as its text and an OK button label; the
        // outcome depends on whether a device is connected when OK is pressed.
        EditDialog editDlg = new EditDialog(context);
        editDlg.setTitle("");
        editDlg.setMyTitle(getResources().getString(R.string.txt_preset_overwrite));
        editDlg.setTextType();
        editDlg.setText(hint);
        editDlg.setButtonOkText(mContext.getResources().getString(R.string.txt_ok));
        editDlg.setEditCallback(new EditDialog.EditCallback() {
            @Override
            public void callback(String text) {
                // The typed text is ignored; only the preset at currPresetIndex is used, and the
                // activity finishes afterwards whether or not the command was sent.
                Preset pre = presetsList.get(currPresetIndex);
                if (pre == null) {
                    return;
                }
                // This local content shadows the field of the same name, so the field read from
                // the intent extras plays no part here.
                String content = pre.getContent();
                Sender mSender = app.getSender();
                if (mSender == null || !mSender.hasDeviceConnected()) {
                    // The order matters: the preset is written to the stored schedule for the day,
                    // the in-memory auto schedules are emptied, the content is parsed back in for
                    // that day, and only then is the day's schedule string read for the command, so
                    // the device gets "[LS,1,{..},{..}]", as Protocol.mergeScheduleMsg(1) builds it.
                    Toast.makeText(mContext, R.string.txt_not_connected, Toast.LENGTH_SHORT).show();
                } else {
                    // Every preset is always applied to the auto (day) schedule.
                    int mode = Constants.SCHEDULE_MODE_AUTO;
                    dbAction.updatePresetSchedule(mode, content);
                    ArrayList<Schedule> list = app.getProfile().getAutoSchedules();
                    if (list != null) {
                        list.clear();
                    }
                    dbAction.parseScheduleContent(content, mode);
                    String schedules = app.getDBAction().updateSchedule(mode);
                    String cmd = "[LS," + mode + "," + schedules + "]";
                    Protocol.sendMsgToDevice(cmd, mHandler);
                }
                ((Activity)mContext).finish();
            }

            @Override
            public void cancel() {
            }
        });
        if(!editDlg.isShowing()) {
            editDlg.show();
        }
    }

    /**
     * handleMessage is empty, so any message posted to this handler by the send is dropped.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
        }
    };
}
