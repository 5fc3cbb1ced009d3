/*
 * Holds a server's id, path and login, plus a temporary flag that starts false and, once set,
 * cannot be cleared here.
 */
package com.elrelia.component.general;

public class Server {
	private int id;
	private String path;
	private String user;
	private String password;
	private boolean temporary = false;

	public Server(int id, String path, String user, String password) {
		this.id = id;
		this.path = path;
		this.user = user;
		this.password = password;
	}

	public int getId() {
		return id;
	}

	public String getPath() {
		return path;
	}
	
	public String getUsername() {
		return user;
	}
	
	public String getPassword() {
		return password;
	}
	
	public boolean hasCreditentals() {
		return (user != null && user.length() > 0);
	}
	
	public void setTemporary() {
		temporary = true;
	}
	
	public boolean isTemporary() {
		return temporary;
	}
	
	/**
	 * With user "guest" and path "host/share" this gives "guest@host/share"; a null or empty user
	 * gives the path alone.
	 */
	public String getGUIString() {
		return ((user == null || user.equals("")) ? getPath() : user + "@" + getPath());
	}
}
