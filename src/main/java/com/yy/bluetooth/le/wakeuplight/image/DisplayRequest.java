/*
 * Mutable request passed from the loader to the tasks. Setters return this for chaining. immediate
 * has no setter and is set by writing the field. The lock must be set before a PhotoLoaderTask
 * runs, because the task locks it without a null check.
 */
package com.yy.bluetooth.le.wakeuplight.image;

import android.view.View;

import java.util.concurrent.locks.ReentrantLock;

public class DisplayRequest {
	public String uri;
	public int size;
	public boolean immediate;
	public View view;
	public ImageLoadListener listener;
	public ReentrantLock lock;

	public static DisplayRequest create() {
		return new DisplayRequest();
	}

	public DisplayRequest setUri(String uri) {
		this.uri = uri;
		return this;
	}

	public DisplayRequest setSize(int size) {
		this.size = size;
		return this;
	}

	public DisplayRequest setView(View view) {
		this.view = view;
		return this;
	}

	public DisplayRequest setListener(ImageLoadListener l) {
		this.listener = l;
		return this;
	}

	public DisplayRequest setLock(ReentrantLock lock) {
		this.lock = lock;
		return this;
	}
}
