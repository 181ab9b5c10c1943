/*
 * Plain serializable pair of a music name and a file path, kept private behind getters and
 * setters.
 */
package com.yy.bluetooth.le.wakeuplight.model;

import java.io.Serializable;

/**
 * 音乐
 *
 */
public class Music implements Serializable {

	private static final long serialVersionUID = -5018887555607826529L;
	
	/**
	 * 音乐名字
	 */
	private String music;
	
	/**
	 * 音乐路径
	 */
	private String musicPath;

	/**
	 * The name accessors read and write the field called music, so "music name" and music are the
	 * same value.
	 */
	public String getMusicName() {
		return music;
	}

	public void setMusicName(String music) {
		this.music = music;
	}

	public String getMusicPath() {
		return musicPath;
	}

	public void setMusicPath(String musicPath) {
		this.musicPath = musicPath;
	}

	
	
}
