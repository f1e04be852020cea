package com.dorratra.introscope.spec.server.appmap.impl;

import com.dorratra.util.HashCodeUtils;
import com.dorratra.util.datetime.DateTimeLongConverter;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;

/**
 * Holds one Date; hashCode and equals follow it, so changing the time while the object is a map
 * key loses the entry.
 */
public class AAppMapDate implements Externalizable {

	private Date fDate;

	/**
	 * Creates the underlying Date with the current time.
	 */
	public AAppMapDate() {
		fDate = new Date();
	}

	/**
	 * Useful when you already have a Date object!
	 * @param date
	 */
	public AAppMapDate(Date date) {
		// Keeps the caller's Date object itself, so later changes through either reference affect
		// both.
		fDate = date;
	}

	/**
	 * Creates the underlying Date from milliseconds since the epoch.
	 * @param date the date as a long...
	 */
	public AAppMapDate(long date) {
		fDate = new Date(date);
	}

	/**
	 * return underlying Date object, useful when you really need a real Date.
	 * @return
	 */
	public Date getDateObject() {
	return fDate;
	}


	/**
	 * Returns the number of milliseconds since January 1, 1970, 00:00:00 GMT represented by this <tt>Date</tt> object.
	 */
	public long getTime() {
		return fDate.getTime();
	}

	/**
	 * Sets this Date object to represent a point in time that is time milliseconds after January 1, 1970 00:00:00 GMT.
	 * @param time
	 */
	public void setTime(long time) {
		// Changes the shared Date in place rather than replacing it.
		fDate.setTime(time);
	}
	
	@Override
	public String toString() {
		return fDate.toString();
	}

	/**
	* {@inheritDoc}
	*/
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Must read exactly the single Long that writeExternal writes.
		Long longObj = (Long) in.readObject();
			fDate = DateTimeLongConverter.longToDate(longObj);
	}

	/**
	* {@inheritDoc}
	*/
	public void writeExternal(ObjectOutput out) throws IOException {
		Long longObj = DateTimeLongConverter.dateToLong(fDate);
			out.writeObject(longObj);
	}

	/**
	* {@inheritDoc}
	*/
	@Override
        public int hashCode() {
		int retValue = 17;
		return HashCodeUtils.accumulateHashCode(retValue, fDate);
	}

	/**
	* {@inheritDoc}
	*/
	@Override
        public boolean equals(Object obj) {
		boolean retValue = false;

		if (this == obj) {
			retValue = true;
		} else if (obj instanceof AAppMapDate) {
			AAppMapDate otherObj = (AAppMapDate) obj;
			if (fDate.equals(otherObj.fDate)) {
				retValue = true;
			}
		}

		return retValue;
	}

}
