package com.allarel.inventory;

import com.allarel.web.client.SchedulerSettingsPanel;

/**
 * When the scheduled inventory scan runs: now, once, daily, weekly or monthly (client panel of
 * SchedulerViewPanel).
 */
public class ScanSchedulerSettingsPanel extends SchedulerSettingsPanel {
}
