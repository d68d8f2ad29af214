package com.sap.ims.debug.plugins;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Stops a started plugin when its window is closed, so that the Start and Stop items of the
 * Plugins menu stay right.
 */
public class PluginWindowListener extends WindowAdapter {
	PluginInterface plugin;

	public PluginWindowListener(PluginInterface plugin) {
		this.plugin = plugin;
	}

	/**
	 * Both windowClosing and windowClosed can arrive for one window.
	 */
	public void windowClosing(WindowEvent e) {
		stopPlugin();
	}

	/**
	 * Frames that only dispose send no windowClosing.
	 */
	public void windowClosed(WindowEvent e) {
		stopPlugin();
	}

	private void stopPlugin() {
		// stop is called only while the plugin reports itself started.
		if (plugin.isStarted()) {
			try {
				plugin.stop();
			} catch (Exception ex) {
				// A failing stop is printed and doesn't keep the window open.
				ex.printStackTrace();
			}
		}
	}
}
