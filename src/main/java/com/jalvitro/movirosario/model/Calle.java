/*
 * Holds one street record: an integer code, a name, an abbreviation and a modification date kept
 * as text. The two-argument constructor leaves the abbreviation and the date null. Only the name
 * getter changes its value on the way out.
 */
package com.jalvitro.movirosario.model;

public class Calle {
	int codigoCalle;
	String nombreCalle;
	String abrevCalle;
	String fechaUltimaModificacion;
	
	public Calle(int codigoCalle,String nombreCalle, String abrevCalle,String fechaUltimaModificacion){
		this.codigoCalle= codigoCalle;
		this.nombreCalle= nombreCalle;
		this.abrevCalle = abrevCalle;
		this.fechaUltimaModificacion = fechaUltimaModificacion;
		
	}
	
	public Calle(int codigoCalle,String nombreCalle){
		this.codigoCalle= codigoCalle;
		this.nombreCalle= nombreCalle;
	}

	public int getCodigoCalle() {
		return codigoCalle;
	}

	public void setCodigoCalle(int codigoCalle) {
		this.codigoCalle = codigoCalle;
	}

	public String getNombreCalle() {
		// Removes every occurrence of " - ROSARIO" from the stored name, so "CORDOBA - ROSARIO"
		// comes back as "CORDOBA". If the name was set to null, this throws NullPointerException.
		return nombreCalle.replace(" - ROSARIO"	, "") ;
	}

	public void setNombreCalle(String nombreCalle) {
		this.nombreCalle = nombreCalle;
	}

	public String getAbrevCalle() {
		return abrevCalle;
	}

	public void setAbrevCalle(String abrevCalle) {
		this.abrevCalle = abrevCalle;
	}

	public String getFechaUltimaModificacion() {
		return fechaUltimaModificacion;
	}

	public void setFechaUltimaModificacion(String fechaUltimaModificacion) {
		this.fechaUltimaModificacion = fechaUltimaModificacion;
	} 
	
	
	
}
