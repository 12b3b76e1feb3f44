package com.ixnorel.lib.modbus.view;

/**
 * Indicates if panel is selected
 *
 */
public interface IPanelSelection {
	void onSelectionStateChanged(boolean selectState);
}
