/*
 * A Robolectric shadow that gives each SurfaceView a holder with a surface lifecycle. Attaching
 * creates a new surface, calls surfaceCreated, then reports one change; detaching calls
 * surfaceDestroyed and then releases the surface. setFormat and setFixedSize report only real
 * changes, and only while a surface exists.
 */
package com.melmelor.toupview;

import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part for SurfaceView: as a device's window system does, it creates a valid surface
 * when the view is attached, reports a change of format or size to the callbacks, and destroys
 * the surface when the view is detached.
 */
@Implements(SurfaceView.class)
public class ShadowHostSurfaceView extends ShadowSurfaceView {
	private final HostSurfaceHolder m_holder = new HostSurfaceHolder();

	@Implementation
	@Override
	protected void onAttachedToWindow() {
		m_holder.create();
	}

	@Implementation
	protected void onDetachedFromWindow() {
		m_holder.destroy();
	}

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return m_holder;
	}

	public static class HostSurfaceHolder extends FakeSurfaceHolder {
		/**
		 * A placeholder until the view is attached.
		 */
		private Surface m_surface = new Surface();
		private boolean m_bCreated = false;
		private int m_format = PixelFormat.OPAQUE;
		private int m_width = 0;
		private int m_height = 0;

		void create() {
			m_surface = new Surface(new SurfaceTexture(0));
			m_bCreated = true;
			for (SurfaceHolder.Callback callback : getCallbacks()) {
				callback.surfaceCreated(this);
			}
			changed();
		}

		void destroy() {
			m_bCreated = false;
			for (SurfaceHolder.Callback callback : getCallbacks()) {
				callback.surfaceDestroyed(this);
			}
			// Released after the callbacks, so they still see the surface while it is being
			// destroyed.
			m_surface.release();
		}

		private void changed() {
			// Changes before attach are kept and reported by create's own call.
			if (m_bCreated) {
				for (SurfaceHolder.Callback callback : getCallbacks()) {
					callback.surfaceChanged(this, m_format, m_width, m_height);
				}
			}
		}

		@Override
		public void setFormat(int format) {
			// The parent holder still records the format.
			super.setFormat(format);
			if (format != m_format) {
				m_format = format;
				changed();
			}
		}

		@Override
		public void setFixedSize(int width, int height) {
			// Equal sizes report nothing: setFixedSize(320, 240) twice gives one surfaceChanged.
			if (width != m_width || height != m_height) {
				m_width = width;
				m_height = height;
				changed();
			}
		}

		@Override
		public Surface getSurface() {
			return m_surface;
		}
	}
}
