/*
 * Builds a tree of permission scopes in which each node holds one path segment and its child
 * nodes, so paths sharing a prefix share nodes. buildFullScope starts from an unnamed root and
 * passes each default permission path to add, which walks down with findChild and creates any
 * missing node. contains and containsBelow walk the same way without changing the tree. insert
 * calls one of them first, so a path that already exists, or is a prefix of an existing path, is
 * not added again.
 */
package eu.branevex.peakfinder.model;

import java.util.ArrayList;

/**
 * AdminScope tree.
 * <p/>
 * Access scope graph config tree.
 * <p/>
 * e.g. [user.view, user.update, user.remove]
 * results in a node `user` with children [view, update, remove]
 */

public class AdminScope {
	/**
	 * Segment name of this node; the root built by the no-argument constructor has an empty name.
	 */
	public String scope;
	public ArrayList<AdminScope> children;

	public AdminScope(String _scope) {
		scope = _scope;
		children = new ArrayList<AdminScope>();
	}

	public AdminScope() {
		scope = "";
		children = new ArrayList<AdminScope>();
	}

	public static AdminScope buildFullScope(boolean excluePemissions) {
		AdminScope rootNode = new AdminScope();
		PermissionList permissionList = PermissionList.createDefaultPermissions();
		for (DotPath p : permissionList) {
			rootNode.add(p);
		}
		return rootNode;
	}

	/**
	 * The path is taken as relative to this node, so its first segment becomes a direct child:
	 * adding user.view to the root gives root → user → view.
	 */
	public boolean add(DotPath dotPath) {
		return insert(dotPath, false);
	}

	// includesRoot: the path starts with this node's own scope, so its first segment must match and is skipped
	public boolean insert(DotPath dotPath, boolean includesRoot) {
		// With includesRoot the first segment names this node itself and is skipped while walking
		// down.
		int startingIndex = includesRoot ? 1 : 0;
		// If the path is already in the tree, this returns false and changes nothing.
		if (includesRoot ? contains(dotPath) : containsBelow(dotPath)) {
			return false;
		}
		// Here the first segment must equal this node's name exactly, while contains compares
		// trimmed and lowercased.
		if (startingIndex != 0 && !dotPath.get(0).equals(scope)) {
			return false;
		}
		AdminScope cursor = this;
		// Existing nodes are reused: after user.view, adding user.update creates only the update
		// node under the same user node.
		for (int i = startingIndex; i < dotPath.size(); i++) {
			String segment = dotPath.get(i);
			AdminScope child = cursor.findChild(segment);
			if (child == null) {
				child = new AdminScope(segment);
				cursor.children.add(child);
			}
			cursor = child;
		}
		return true;
	}

	public boolean contains(DotPath dotPath) {
		if (dotPath == null) {
			return false;
		}
		if (dotPath.size() == 0) {
			return false;
		}
		// Segment 0 is matched against this node and later segments against descendants, all
		// trimmed and lowercased before comparing.
		if (!dotPath.get(0).trim().toLowerCase().equals(scope.trim().toLowerCase())) {
			return false;
		}
		AdminScope cursor = this;
		for (int i = 1; i < dotPath.size(); i++) {
			cursor = cursor.findChild(dotPath.get(i).trim().toLowerCase());
			if (cursor == null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A prefix counts as contained: once user.view exists, containsBelow(user) is true, so
	 * add(user) returns false.
	 */
	private boolean containsBelow(DotPath dotPath) {
		if (dotPath == null || dotPath.size() == 0) {
			return false;
		}
		AdminScope cursor = this;
		for (int i = 0; i < dotPath.size(); i++) {
			cursor = cursor.findChild(dotPath.get(i).trim().toLowerCase());
			if (cursor == null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Linear scan comparing trimmed names case-sensitively; the first match wins, and null means
	 * no child has that name.
	 */
	public AdminScope findChild(String scope) {
		for (AdminScope adminScopeGroup : children) {
			if (adminScopeGroup.scope.trim().equals(scope.trim())) {
				return adminScopeGroup;
			}
		}
		return null;
	}

	public ArrayList<String> getChildNames() {
		ArrayList<String> childNames = new ArrayList<>();
		for (AdminScope adminScopeGroup : children) {
			childNames.add(adminScopeGroup.scope);
		}
		return childNames;
	}

	@Override
	public String toString() {
		// Lists only the names of direct children, not deeper levels.
		String childNames = "";
		for (AdminScope adminScopeGroup : children) {
			if (childNames.length() > 0) {
				childNames += ",";
			}
			childNames += adminScopeGroup.scope;
		}
		return "AdminScopeGroup{" +
				"scope='" + scope + '\'' +
				", children=" + childNames +
				'}';
	}
}
