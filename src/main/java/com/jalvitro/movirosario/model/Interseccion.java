/*
 * Holds one intersecting street the same way Calle holds a street: an integer code, a name and an
 * abbreviation. The two-argument constructor leaves the abbreviation null.
 */
package com.jalvitro.movirosario.model;

public class Interseccion {
	int codigoInterseccion;
	String nombreInterseccion;
	String abrevInterseccion;

	public Interseccion(int codigoInterseccion, String nombreInterseccion, String abrevInterseccion){
		this.codigoInterseccion = codigoInterseccion;
		this.nombreInterseccion =nombreInterseccion;
		this.abrevInterseccion =abrevInterseccion;
	}	
		
	public Interseccion(int codigoInterseccion, String nombreInterseccion){		
		this.codigoInterseccion = codigoInterseccion;
		this.nombreInterseccion =nombreInterseccion;
	}

	public int getCodigoInterseccion() {
		return codigoInterseccion;
	}

	public void setCodigoInterseccion(int codigoInterseccion) {
		this.codigoInterseccion = codigoInterseccion;
	}

	public String getNombreInterseccion() {
		// Removes every " - ROSARIO" occurrence, so "OROÑO - ROSARIO" reads "OROÑO". A name set to
		// null makes this throw NullPointerException.
		return nombreInterseccion.replace(" - ROSARIO"	, "") ;
	}

	public void setNombreInterseccion(String nombreInterseccion) {
		this.nombreInterseccion = nombreInterseccion;
	}

	public String getAbrevInterseccion() {
		return abrevInterseccion;
	}

	public void setAbrevInterseccion(String abrevInterseccion) {
		this.abrevInterseccion = abrevInterseccion;
	}
	
	
	

}
