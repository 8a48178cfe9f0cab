/*
 * Adds earliest and latest date lookups to a list of peak dates, ignoring entries that have no
 * peak or no date.
 */
package eu.branevex.peakfinder.model;

import java.util.ArrayList;
import java.util.Calendar;

public class PeakDateList extends ArrayList<PeakDate> {



	public PeakDateList(ArrayList<PeakDate> list) {
		super(list);
	}

	/**
	 * Returns the stored Calendar itself, or null when no entry qualifies; on equal times the
	 * first entry seen is kept.
	 */
	public Calendar getLatestDate() {
		Calendar result = null;
		for (PeakDate pd: this) {
			if (!pd.isInvalid()) {
				if (pd.getDate() != null) {
					if (result == null ||
							pd.getDate().getTimeInMillis() > result.getTimeInMillis()) {
						result = pd.getDate();
					}
				}
			}
		}
		return result;
	}

	public Calendar getEarliestDate() {
		Calendar result = null;
		for (PeakDate pd: this) {
			if (!pd.isInvalid()) {
				if (pd.getDate() != null) {
					if (result == null ||
							pd.getDate().getTimeInMillis() < result.getTimeInMillis()) {
						result = pd.getDate();
					}
				}
			}
		}
		return result;
	}

}
