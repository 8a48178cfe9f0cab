/*
 * Splits a region search reply into typed lists, reading each JSON key through JsonListParser with
 * the field's starting empty list as the fallback, and hands each list out through a getter.
 */
package eu.branevex.peakfinder.model;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import app.location.JsonListParser;

public class SearchResults {

	/**
	 * Filled from the peaks key; summaryIds holds the matching removed_peak_ids.
	 */
	private ArrayList<Peak> summaries = new ArrayList<Peak>();
	private ArrayList<Integer> summaryIds = new ArrayList<Integer>();
	private int summaryCount = 0;

	private ArrayList<Trail> trails = new ArrayList<Trail>();
	/**
	 * Holds the removed_trail_ids values, read as Long, unlike the Integer id lists.
	 */
	private ArrayList<Long> timestamps = new ArrayList<Long>();
	private int trailCount = 0;

	private ArrayList<MountainRange> waypoints = new ArrayList<MountainRange>();
	private ArrayList<Integer> waypointIds = new ArrayList<Integer>();
	private int waypointCount = 0;

	private ArrayList<UserProfile> users = new ArrayList<UserProfile>();
	/**
	 * Read from user_ids, which has no removed_ prefix, unlike the other id keys.
	 */
	private ArrayList<Integer> userIds = new ArrayList<Integer>();
	private int userCount = 0;

	/**
	 * Filled from the records key, with the record ids to drop held in sectionIds.
	 */
	private ArrayList<Record> sections = new ArrayList<Record>();
	private ArrayList<Integer> sectionIds = new ArrayList<Integer>();

	private int pointCount = 0;

	/**
	 * Keeps the whole reply as it was received.
	 */
	private JSONObject json = null;

	/**
	 * Reply of map.getObjectsInRegion: the objects not shown yet and the shown ids to take off the
	 * map, for each kind that was asked for. A missing key leaves that list empty.
	 */
	public SearchResults(JSONObject json) throws JSONException {
		this.json = json;
		summaries = JsonListParser.toListOrDefault(json.optJSONArray("peaks"), Peak.class, summaries);
		summaryIds = JsonListParser.toListOrDefault(json.optJSONArray("removed_peak_ids"), Integer.class, summaryIds);
		trails = JsonListParser.toListOrDefault(json.optJSONArray("trails"), Trail.class, trails);
		timestamps = JsonListParser.toListOrDefault(json.optJSONArray("removed_trail_ids"), Long.class, timestamps);
		users = JsonListParser.toListOrDefault(json.optJSONArray("users"), UserProfile.class, users);
		userIds = JsonListParser.toListOrDefault(json.optJSONArray("user_ids"), Integer.class, userIds);
		sections = JsonListParser.toListOrDefault(json.optJSONArray("records"), Record.class, sections);
		sectionIds = JsonListParser.toListOrDefault(json.optJSONArray("removed_record_ids"), Integer.class, sectionIds);
	}

	/**
	 * Every getter returns the stored list itself, so changes made by a caller show up in this
	 * object.
	 */
	public ArrayList<Integer> getUserIds() {
		return userIds;
	}

	public ArrayList<UserProfile> getUsers() {
		return users;
	}

	public ArrayList<Integer> getSummaryIds() {
		return summaryIds;
	}

	public ArrayList<Peak> getSummaries() {
		return summaries;
	}

	public ArrayList<Long> getTimestamps() {
		return timestamps;
	}

	public ArrayList<Trail> getTrails() {
		return trails;
	}

	public ArrayList<Record> getSections() {
		return sections;
	}

	public ArrayList<Integer> getSectionIds() {
		return sectionIds;
	}
}
