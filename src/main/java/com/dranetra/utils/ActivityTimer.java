/*
 * Wraps java.util.Timer so that a listener is called on an activity's UI thread, either once or
 * repeatedly. Delay, period, fire-once mode, activity and listener should be set before start(),
 * because Enable reads them when it schedules. Each tick posts OnTimerTick through runOnUiThread,
 * and a fire-once timer disables itself after its tick. stop cancels and drops the Timer, and a
 * later start builds a new one. The event token is only stored for listeners to read.
 */
package com.dranetra.utils;

import android.app.Activity;

import java.util.Timer;
import java.util.TimerTask;

public class ActivityTimer {

	public interface ActivityTimerListener {

		public abstract void OnTimerTick(Activity activity, ActivityTimer source);

	}

	private boolean m_Enabled;
	private Activity m_Activity;
	private long m_Delay = 0;
	/**
	 * The period is in milliseconds, so 100 means a tick every 0.1 s.
	 */
	private long m_Period = 100; // 0,100 second
	private ActivityTimerListener m_Listener = null;
	private boolean m_FireOnce = false;
	/**
	 * Inside the anonymous Runnable, this would refer to the Runnable, so _self passes the timer
	 * itself to the listener.
	 */
	private ActivityTimer _self = this;
	private String m_EventToken = "";
	private Timer m_Timer;

	public boolean isEnabled() {
		return m_Enabled;
	}

	private synchronized void Enable() {
		if (m_Enabled)
			return;

		m_Enabled = true;			

		// A new Timer is built on each enable because a cancelled java.util.Timer cannot schedule
		// again.
		m_Timer = new Timer();
		
		if (m_FireOnce ) {
			m_Timer.schedule(new TimerTask() {
				public void run() {
					OnTick();
				}
			}, m_Delay);
		} else {
			// This is fixed-delay scheduling: with a delay of 0 and a period of 100, ticks fall
			// near 0, 100 and 200 ms and drift if a run is late.
			m_Timer.schedule(new TimerTask() {
				public void run() {
					OnTick();
				}
			}, m_Delay, m_Period);
		}
	}

	private synchronized void Disable() {
		if (!m_Enabled)
			return;

		m_Enabled = false;

		if (m_Timer == null)
			return;

		m_Timer.cancel();
		m_Timer.purge();
		m_Timer = null;
	}
	
	/**
	 * Runs on the Timer thread; with no activity or listener the tick is skipped, but fire-once
	 * still disables.
	 */
	private void OnTick() {
		if (m_Activity != null && this.m_Listener != null) {
			//The code inside run()- The code that should run on the UI thread
			m_Activity.runOnUiThread(new Runnable() {
				public void run() {				
					m_Listener.OnTimerTick(m_Activity, _self);
					
				}
			});
		}
		
		if (m_FireOnce) {
			Disable();
		}
	}

	public long getDelay() {
		return m_Delay;
	}

	public void setDelay(long delay) {
		this.m_Delay = delay;
	}

	public long getPeriod() {
		return m_Period;
	}

	public void setPeriod(long period) {
		this.m_Period = period;
	}
	
	public void setActivity(Activity activity) {
		this.m_Activity = activity;
	}
	
	public void setActionListener(ActivityTimerListener listener) {
		this.m_Listener = listener;
	}

	public void start() {
		if (m_Enabled)
			return;

		Enable();
	}

	public void stop() {
		if (!m_Enabled)
			return;

		Disable();
	}

	public boolean isFireOnlyOnce() {
		return m_FireOnce;
	}

	public void setFireOnlyOnce(boolean fireOnce) {
		this.m_FireOnce = fireOnce;
	}

	public String getEventToken() {
		return m_EventToken;
	}

	public void setEventToken(String eventToken) {
		this.m_EventToken = eventToken;
	}

}
