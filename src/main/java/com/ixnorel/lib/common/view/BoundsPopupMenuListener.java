package com.ixnorel.lib.common.view;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicComboPopup;

/*
 * Put on a combo box, makes its popup as wide as its longest item (popupWider)
 * and shows it above the combo box (popupAbove)
 */
public class BoundsPopupMenuListener implements PopupMenuListener {
	private final boolean mPopupWider;
	private final boolean mPopupAbove;

	public BoundsPopupMenuListener(boolean popupWider, boolean popupAbove) {
		mPopupWider = popupWider;
		mPopupAbove = popupAbove;
	}

	@Override
	public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
		final JComboBox<?> comboBox = (JComboBox<?>) e.getSource();
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				Object child = comboBox.getAccessibleContext().getAccessibleChild(0);
				if (!(child instanceof BasicComboPopup)) return;
				BasicComboPopup popup = (BasicComboPopup) child;
				Component scrollPane = SwingUtilities.getAncestorOfClass(javax.swing.JScrollPane.class, popup.getList());
				Dimension size = scrollPane.getPreferredSize();
				if (mPopupWider) {
					size.width = Math.max(comboBox.getSize().width, popup.getList().getPreferredSize().width
							+ ((javax.swing.JScrollPane) scrollPane).getVerticalScrollBar().getPreferredSize().width + 4);
				} else {
					size.width = comboBox.getSize().width;
				}
				scrollPane.setPreferredSize(size);
				scrollPane.setMaximumSize(size);
				Point location = comboBox.getLocationOnScreen();
				popup.setPopupSize(size.width, size.height);
				if (mPopupAbove) {
					location.y -= size.height;
				} else {
					location.y += comboBox.getHeight();
				}
				popup.setLocation(location);
			}
		});
	}

	@Override
	public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
	}

	@Override
	public void popupMenuCanceled(PopupMenuEvent e) {
	}
}
