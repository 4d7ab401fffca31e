/*
 * A described place: a description with latitude and longitude, set only by the constructor and
 * read through getters.
 */
package com.jalvitro.movirosario.model;

public class ObjetoRecorrido {
	private String desc;
	private double lat;
	private double lon;

	public ObjetoRecorrido(String desc, double lat, double lon) {
		this.desc = desc;
		this.lat = lat;
		this.lon = lon;
	}

	public String getDesc() {
		return desc;
	}

	public double getLat() {
		return lat;
	}

	public double getLon() {
		return lon;
	}
}
