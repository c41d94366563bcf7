/*
 * Reuses the shared general-preferences panel unchanged for end users.
 */
package com.fentenia.web.client.edusr;

import com.fentenia.web.client.comm.PrefGeneralPanelBase;

public class PrefGeneralPanel extends PrefGeneralPanelBase {

}
