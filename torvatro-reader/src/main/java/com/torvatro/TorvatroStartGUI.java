/*
 * Shows a 480 by 300 splash window with a three-second progress bar while another thread downloads
 * ad images through AdvManager. The constructor starts the download thread, then displayStartGUI
 * builds the window and starts the splash thread; run serves both threads, telling them apart by
 * comparing the current thread with splashThread. When the bar finishes, the splash thread picks a
 * cached ad with fetchAdFile, hands off to the reader's file chooser and then disposes the window.
 */
package com.torvatro;

import ca.beq.util.win32.registry.RegistryKey;
import ca.beq.util.win32.registry.RootKey;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.io.File;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.border.LineBorder;

public class TorvatroStartGUI implements Runnable{
	Thread splashThread;
	JWindow frame;
	JProgressBar progress;
	/**
	 * Shared singleton: its loader supplies the splash images, and it receives the chosen ad name.
	 */
	TorvatroReader reader = TorvatroReader.getTorvatroReaderInstance();
	public TorvatroStartGUI() {   
		frame = new JWindow(); 
		progress = new JProgressBar();		
		// splashThread is still null here, so this thread takes the ad-download branch of run().
		new Thread(this).start();
	}
	
	public void displayStartGUI() {
		// splashThread must be set before start() so run() can tell the splash thread apart.
		splashThread = new Thread(this);
		Box panelBox = Box.createVerticalBox();
		JPanel headerPnl = new JPanel();
		JPanel imagePnl = new JPanel();
		// Header 50 plus image 250 make the 300-pixel window height; with null layouts every child
		// needs setBounds.
		headerPnl.setPreferredSize(new Dimension(480,50));
		imagePnl.setPreferredSize(new Dimension(480,250));
		headerPnl.setBackground(Color.white);
		headerPnl.setLayout(null);
		imagePnl.setLayout(null);
		
		progress.setMinimum(0);
		progress.setMaximum(100);
		progress.setPreferredSize(new Dimension(150, 16));
		progress.setStringPainted(true);
		progress.setBorder(null);
		progress.setBackground(Color.LIGHT_GRAY);
		progress.setForeground(Color.GRAY);
		JLabel loadLbl = new JLabel("<html><i>Loading...</html>");  
		loadLbl.setFont(new Font("System", Font.BOLD, 11));
		loadLbl.setForeground(Color.GRAY);
		
		JLabel logoLbl,splashLbl;
		logoLbl = new JLabel(new ImageIcon(reader.loader.getResource("images/torvatro_header.gif")));
		splashLbl = new JLabel(new ImageIcon(reader.loader.getResource("images/splashscreen.gif")));
		logoLbl.setBounds(0, 0, logoLbl.getPreferredSize().width, logoLbl.getPreferredSize().height);
		loadLbl.setBounds(260, 18, loadLbl.getPreferredSize().width, loadLbl.getPreferredSize().height);
		progress.setBounds(320, 17, progress.getPreferredSize().width, progress.getPreferredSize().height);
		headerPnl.add(logoLbl);
		headerPnl.add(progress);
		headerPnl.add(loadLbl);
		splashLbl.setBorder(new LineBorder(Color.GRAY));
		splashLbl.setBounds(0,0, 480, 250);
		imagePnl.add(splashLbl);
		panelBox.add(headerPnl);
		panelBox.add(imagePnl);
		frame.add(panelBox);
		frame.setSize(new Dimension(480,300));
		frame.setLocationRelativeTo(null);	
		splashThread.start();
	}
	private Thread advManagerThread;

	// The splash thread shows progress; any other thread fetches the ad images.
	public void run() {
		int i=0;
		if(Thread.currentThread() == splashThread) {
			frame.setVisible(true);
			// Thirty milliseconds per step for values 0 to 99 gives about three seconds, and the
			// bar never shows 100.
			for(i=0; i<100;i++){
				try {
					progress.setValue(i);
					Thread.sleep(30);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// The download thread is not waited for, so this sees the ads folder as it is at this
			// moment.
			fetchAdFile();
			TorvatroReader.getTorvatroReaderInstance().showTorvatroFileChooser();
			splashThread = null;
			
			// The splash window is disposed only after showTorvatroFileChooser returns.
			frame.dispose();
		} else{
			// On the constructor's thread this is null, so the ads download here and block only
			// that thread.
			if(advManagerThread==null) {
				new AdvManager();
				advManagerThread = null;
			}else{
				advManagerThread = new Thread(this);
				advManagerThread.start();		
				ensureFont();
			}
		} 
		advManagerThread = null;
	}
	
	public void ensureFont() {
		
		RegistryKey regKey;
		System.load(TorvatroConstants.APP_DIR+"/jRegistryKey.dll");
		regKey = new RegistryKey(RootKey.HKEY_CURRENT_USER, "Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders");
		if (regKey.exists()) {
			// The Fonts value under Shell Folders gives the user's fonts directory; the font is
			// copied there only when it is absent.
			String winFontDir = regKey.getValue("Fonts").getData().toString();
			File winFontFile = new File(winFontDir + "/" + "POKATletters.ttf");
			if (!winFontFile.exists()) {
				File resFontFile = new File(TorvatroConstants.APP_DIR + "/images/" + "POKATletters.ttf");
				TorvatroReader.getTorvatroReaderInstance().copyFile(resFontFile, winFontFile);
			}
		}
	}
	public void fetchAdFile() {
		int noOfImages, fileNum;
		String ADS_FOLDER = TorvatroReader.APP_DIR + "/ads/"; 
		noOfImages=0; 
		Double num = Math.random()*1000;
		// The count comes from the highest-numbered file present, checked from 4 down; it falls
		// back to 1 without checking that pokatadv1.gif exists.
		if(new File(ADS_FOLDER+"pokatadv"+4+".gif").exists()) {
			noOfImages = 4; 
		}else if(new File(ADS_FOLDER+"pokatadv"+3+".gif").exists()) {
			noOfImages = 3; 
		}else if(new File(ADS_FOLDER+"pokatadv"+2+".gif").exists()) {
			noOfImages = 2; 
		}else{
			noOfImages = 1; 
		}

		// intValue is 0 to 999; for example, 537 with three images gives 537 % 3 + 1 = 1, so
		// pokatadv1.gif is chosen.
		fileNum = num.intValue() % noOfImages+1;
		reader.setAdImageName("pokatadv"+fileNum+".gif");
		
	}
}
