// Stand-in for the vendor SDK (com.ralleto.sdk), which no registry serves: talks to stubs/com/ralleto/recorder/RecorderServer.
package com.ralleto.sdk;

import java.util.Calendar;

public class NpDateTime {
	public int m_year, m_month, m_day, m_hour, m_minute, m_second, m_milliSecond;

	public NpDateTime() {
	}

	/** month is 0-11, as Calendar.MONTH. */
	public NpDateTime(int year, int month, int day, int hour, int minute, int second, int milliSecond) {
		m_year = year;
		m_month = month;
		m_day = day;
		m_hour = hour;
		m_minute = minute;
		m_second = second;
		m_milliSecond = milliSecond;
	}

	long toMillis() {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(m_year, m_month, m_day, m_hour, m_minute, m_second);
		return c.getTimeInMillis() + m_milliSecond;
	}

	void setMillis(long t) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(t);
		m_year = c.get(Calendar.YEAR);
		m_month = c.get(Calendar.MONTH);
		m_day = c.get(Calendar.DAY_OF_MONTH);
		m_hour = c.get(Calendar.HOUR_OF_DAY);
		m_minute = c.get(Calendar.MINUTE);
		m_second = c.get(Calendar.SECOND);
		m_milliSecond = c.get(Calendar.MILLISECOND);
	}
}
