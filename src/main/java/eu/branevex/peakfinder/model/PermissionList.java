/*
 * A list of dot-separated permission paths, filled either from a JSON array of strings or from a
 * fixed default set. addPermission drops empty and exactly repeated paths. hasPermission checks a
 * permission string either by exact equality with each path's string form or through
 * DotPath.matches. AdminScope.buildFullScope builds its tree from createDefaultPermissions, adding
 * the paths in list order.
 */
package eu.branevex.peakfinder.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class PermissionList extends ArrayList<DotPath> {
	public PermissionList() {
		super();
	}

	/**
	 * Entries that getString rejects print a stack trace and are skipped, and empty paths are
	 * dropped. Unlike addPermission, this constructor does not filter duplicates.
	 */
	public PermissionList(JSONArray permissionStrings) {
		for (int i = 0; i < permissionStrings.length(); i++) {
			try {
				String permissionString = permissionStrings.getString(i);
				DotPath dotPath = new DotPath(permissionString);
				if (!dotPath.isEmpty()) {
					this.add(dotPath);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * List order sets child order in the AdminScope tree built from it. Deeper paths such as
	 * user.session.remove add a session node under user, next to its leaf children.
	 */
	public static PermissionList createDefaultPermissions() {
		PermissionList permissionList = new PermissionList();
		permissionList.addPermission("all");
		permissionList.addPermission("eagle_eye.view");
		permissionList.addPermission("user.view");
		permissionList.addPermission("user.update");
		permissionList.addPermission("user.remove");
		permissionList.addPermission("user.send_email");
		permissionList.addPermission("user.send_push_notification");
		permissionList.addPermission("user.resend_verification_email");
		permissionList.addPermission("user.session.remove");
		permissionList.addPermission("peak.approve");
		permissionList.addPermission("peak.unapprove");
		permissionList.addPermission("peak.update");
		permissionList.addPermission("peak.remove");
		permissionList.addPermission("trail.approve");
		permissionList.addPermission("trail.update");
		permissionList.addPermission("trail.remove");
		permissionList.addPermission("record.view");
		permissionList.addPermission("record.update");
		permissionList.addPermission("record.remove");
		permissionList.addPermission("logs.purchase");
		permissionList.addPermission("logs.registration");
		permissionList.addPermission("manager.general");
		permissionList.addPermission("manager.earnings");
		permissionList.addPermission("manager.translate");
		permissionList.addPermission("manager.translation.create");
		permissionList.addPermission("manager.translation.remove");
		permissionList.addPermission("notifications.push.user.new");
		permissionList.addPermission("notifications.email.user.new");
		permissionList.addPermission("notifications.push.record.new");
		permissionList.addPermission("notifications.email.record.new");
		permissionList.addPermission("mountain-range.add");
		permissionList.addPermission("mountain-range.reorder");
		permissionList.addPermission("mountain-range.update");
		permissionList.addPermission("mountain-range.remove");
		return permissionList;
	}

	public void addPermission(String permissionStr) {
		DotPath dotPath = new DotPath(permissionStr);
		// Duplicates are detected by comparing DotPath.toString forms, not the raw input strings.
		if (!dotPath.isEmpty() && !hasPermission(dotPath.toString(), true)) {
			this.add(dotPath);
		}
	}

	/**
	 * Returns true at the first path that matches, so an empty list always gives false. With
	 * exactMatch false, the test is delegated to DotPath.matches.
	 */
	public boolean hasPermission(String permission, boolean exactMatch) {
		for (DotPath p : this) {
			if (exactMatch) {
				if( p.toString().equals(permission)) {
					return true;
				}
			}
			else {
				if (p.matches(permission)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public String toString() {
		String permissionStr = "";
		for (DotPath p : this) {
			if (permissionStr.length() > 0) {
				permissionStr += ", ";
			}
			permissionStr += p.toString();
		}
		// The whole joined string is lowercased, so it can differ in case from the stored paths
		// that hasPermission compares against.
		return permissionStr.toLowerCase();
	}
}
