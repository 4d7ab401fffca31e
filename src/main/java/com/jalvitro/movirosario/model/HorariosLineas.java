package com.jalvitro.movirosario.model;

/**
 * A line of the timetables: its id and name.
 */
public class HorariosLineas {
	/**
	 * Both fields stay null until their setters are called.
	 */
	private String id;
	private String name;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
}
