/*
 * Plain holder for one update entry's name, alias, directory, version and update flag.
 */
package com.solvefen;

public class UpdateInfo {
	public String name = null;
	public String alias = null;
	public String dir = null;
	public String version = null;
	public String update = "yes";
}
