/*
 * Holds one side-menu entry's title, which the drawer adapter shows as its row text.
 */
package com.dordalia.bean;

/**
 * One entry of the side menu.
 */
public class NavDrawerItem {

	private String title;

	public NavDrawerItem(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}
}
