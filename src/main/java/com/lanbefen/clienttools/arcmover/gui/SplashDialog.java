/*
 * Shows an undecorated, always-on-top splash image centred on the default screen as soon as it is
 * constructed, and records when it appeared. cleanUp blocks the calling thread until at least two
 * seconds have passed since then and then disposes the dialog.
 */
package com.lanbefen.clienttools.arcmover.gui;

import com.lanbefen.clienttools.arcmover.gui.panels.SplashPanel;

import java.awt.DisplayMode;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JDialog;

public class SplashDialog extends JDialog
{
	private Date startTime;
	private final long minimumSplashDurationMS = 2000; //How many milliseconds the splash screen should be displayed at minimum

	public SplashDialog()
	{
		setTitle("HCP Data Migrator");
		setAlwaysOnTop(true);


		ClassLoader cl = getClass().getClassLoader();

		SplashPanel panel = new SplashPanel(new ImageIcon(cl.getResource("images/HCPDataMigratorSplashBackground.png")).getImage());
		getContentPane().add(panel);

		setUndecorated(true);
		pack();
		centerDialog();

		setVisible(true);
		setModal(true);

		startTime = new Date();
	}

	public void cleanUp()
	{
		// Polls in one-second steps, so the actual wait can exceed 2000 ms by up to a second; an
		// interrupt is swallowed and the loop keeps waiting.
		while((new Date().getTime() - startTime.getTime()) < minimumSplashDurationMS)
		{
			try
			{
				Thread.sleep(1000);
			}
			catch(InterruptedException e)
			{
				//wait a little longer
			}
		}

		dispose();
	}

	private void centerDialog()
	{
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice monitor = ge.getDefaultScreenDevice();
		DisplayMode dim = monitor.getDisplayMode();
		Rectangle bounds = getBounds();
		if(dim != null && bounds != null)
		{
			// Example: a 1920x1080 display and a 600x400 dialog put the dialog at (660, 340).
			setLocation((dim.getWidth() - bounds.width) / 2, (dim.getHeight() - bounds.height) / 2);
		}
	}
}
