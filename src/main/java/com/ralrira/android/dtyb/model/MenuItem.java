/*
 * Holds one menu entry's display name, icon and key, as built by MenuRepository from the plist
 * arrays. Equality and hash code depend only on key. Two items with the same key but a different
 * name or icon therefore count as the same item in maps and sets.
 */
package com.ralrira.android.dtyb.model;

public class MenuItem {
	private String name;
	private String icon;
	private String key;
	
	public String getName() {
		return name;
	}

	public String getIcon() {
		return icon;
	}

	public String getKey() {
		return key;
	}

	public MenuItem(){}
	
	public MenuItem(String name, String icon, String key) {
		super();
		this.name = name;
		this.icon = icon;
		this.key = key;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// With a null key the hash is 31, so all items with a null key hash alike and compare
		// equal.
		result = prime * result + ((key == null) ? 0 : key.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MenuItem other = (MenuItem) obj;
		if (key == null) {
			if (other.key != null)
				return false;
		} else if (!key.equals(other.key))
			return false;
		return true;
	}
	
	
}
