/*
 * Lays out three labeled combo boxes for the monitor, hard disk and standby timeouts, each mapping
 * an integer minute count to a localized label. The constructor fills them through initComboBox
 * before adding them. The getters hand the boxes to the owning panel, which sets and reads their
 * values.
 */
package com.allarel.web.client;

import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.layout.FormLayout;

public class PowerSchemeSettingPanel extends ContentPanel {

    private MapComboBox<Integer> _turnOffMonitor = new MapComboBox<Integer>();

    private MapComboBox<Integer> _turnOffHardDisk = new MapComboBox<Integer>();

    private MapComboBox<Integer> _systemStandBy = new MapComboBox<Integer>();

    public MapComboBox<Integer> getTurnOffMonitorComboBox() {
        return _turnOffMonitor;
    }

    public MapComboBox<Integer> getTurnOffHardDiskComboBox() {
        return _turnOffHardDisk;
    }

    public MapComboBox<Integer> getSystemStandByComboBox() {
        return _systemStandBy;
    }

    public PowerSchemeSettingPanel() {
        setHeaderVisible(false);
        setBodyBorder(false);
        FormLayout layout = new FormLayout();
        layout.setLabelWidth(200);
        setLayout(layout);
        setWidth(450);
        // Runs before the adds, so each box has its choices and default when it is placed.
        initComboBox();
        add(_turnOffMonitor);
        add(_turnOffHardDisk);
        add(_systemStandBy);

    }


    private void initComboBox() {
        _turnOffMonitor.setWidth(124);
        _turnOffMonitor.setFieldLabel(AppGlobal.getConstants().turn_off_monitor());
        // Only the monitor box gets the extra items, which gives it 1 and 2 minute choices ahead
        // of the base list.
        addComboBoxExtraData(_turnOffMonitor);
        addComboBoxBaseData(_turnOffMonitor);
        // The default is given as the same label text that addContent registered for key 3.
        _turnOffMonitor.setSimpleValue(AppGlobal.getMessages().after_minutes(3));

        _turnOffHardDisk.setWidth(124);
        _turnOffHardDisk.setFieldLabel(AppGlobal.getConstants().turn_off_harddisk());
        addComboBoxBaseData(_turnOffHardDisk);
        _turnOffHardDisk.setSimpleValue(AppGlobal.getMessages().after_minutes(5));

        _systemStandBy.setWidth(124);
        _systemStandBy.setFieldLabel(AppGlobal.getConstants().system_standby());
        addComboBoxBaseData(_systemStandBy);
        // Standby defaults to the never entry, whose key is 0.
        _systemStandBy.setSimpleValue(AppGlobal.getConstants().never());
    }

    private void addComboBoxExtraData(MapComboBox<Integer> mcb) {
        mcb.addContent(1, AppGlobal.getMessages().after_minutes(1));
        mcb.addContent(2, AppGlobal.getMessages().after_minutes(2));
    }

    private void addComboBoxBaseData(MapComboBox<Integer> mcb) {
        //3,5,10,15,20,25,30,45,60,120,180,240,300 共13项 + never  在分钟以内
        mcb.addContent(3, AppGlobal.getMessages().after_minutes(3));
        mcb.addContent(5, AppGlobal.getMessages().after_minutes(5));
        mcb.addContent(10, AppGlobal.getMessages().after_minutes(10));
        mcb.addContent(15, AppGlobal.getMessages().after_minutes(15));
        mcb.addContent(20, AppGlobal.getMessages().after_minutes(20));
        mcb.addContent(25, AppGlobal.getMessages().after_minutes(25));
        mcb.addContent(30, AppGlobal.getMessages().after_minutes(30));
        mcb.addContent(45, AppGlobal.getMessages().after_minutes(45));
        // From 60 on, keys stay in minutes while labels switch to hours; for example, key 120
        // shows as after 2 hours.
        mcb.addContent(60, AppGlobal.getMessages().after_hours(1));
        mcb.addContent(120, AppGlobal.getMessages().after_hours(2));
        mcb.addContent(180, AppGlobal.getMessages().after_hours(3));
        mcb.addContent(240, AppGlobal.getMessages().after_hours(4));
        mcb.addContent(300, AppGlobal.getMessages().after_hours(5));
        // Key 0 stands for never, so a timeout of 0 selects this entry.
        mcb.addContent(0, AppGlobal.getConstants().never());
    }
}
