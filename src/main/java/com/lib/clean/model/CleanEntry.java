/*
 * A plain holder of two public, mutable strings with no behaviour.
 */
package com.lib.clean.model;

/**
 * One rule-list line: a display name and the path it names.
 */
public class CleanEntry {
	public String name;
	public String path;
}
