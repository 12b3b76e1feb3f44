package com.ixnorel.lib.common.view;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Shows, one under the other, the messages that are active.
 * {@link #update()} may be called from any thread.
 */
public class PnlMessages extends JPanel {
	private static final long serialVersionUID = -8653149737286304693L;
	
	private final List<PnlMessage> mMessages;
	private List<PnlMessage> mShown = new ArrayList<PnlMessage>();

	public PnlMessages(List<PnlMessage> messages) {
		mMessages = messages;
		setLayout(new GridBagLayout());
	}

	/**
	 * Checks which messages are active and shows them.
	 */
	public void update() {
		final List<PnlMessage> active = new ArrayList<PnlMessage>();
		for (PnlMessage message : mMessages) {
			try {
				if (message.isActive()) {
					active.add(message);
				}
			} catch (RuntimeException e) {
				// Value not read yet: the message is not active
			}
		}
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (active.equals(mShown)) {
					return;
				}
				mShown = active;
				removeAll();
				for (int i = 0; i < active.size(); i++) {
					GridBagConstraints gbc = new GridBagConstraints();
					gbc.fill = GridBagConstraints.HORIZONTAL;
					gbc.weightx = 1.0;
					gbc.insets = new Insets(0, 0, 5, 0);
					gbc.gridx = 0;
					gbc.gridy = i;
					add(active.get(i), gbc);
				}
				// Push the messages to the top
				GridBagConstraints gbc = new GridBagConstraints();
				gbc.weighty = 1.0;
				gbc.gridx = 0;
				gbc.gridy = active.size();
				add(new JPanel(), gbc);
				revalidate();
				repaint();
			}
		});
	}
}
