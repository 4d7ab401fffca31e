/*
 * Wraps one response: a status code, a status message and one of four arrays holding lines,
 * streets, intersections or stops. Each typed constructor fills the status and exactly one array,
 * leaving the other three null. Callers must read the array that matches what was requested.
 */
package com.jalvitro.movirosario.model;

public class PrincipalJson {
	
	 int CodigoEstado;
	 String MensajeEstado;
	 /**
	  * The array fields are package-private and have no setters beyond the ones below, so code
	  * outside the package reaches them only through the accessors.
	  */
	 JsonLineas[] lineas;
	 CallesJson[] calles ;
     InterseccionJson[] interseccion;

     ParadaJson[] paradas;


	/**
	 * Leaves the status code 0 and every array null.
	 */
	public PrincipalJson() {
		 
	 }
	 
	
	public PrincipalJson(int codigoEstado, String mensajeEstado,
			JsonLineas[] lineas) {
		super();
		CodigoEstado = codigoEstado;
		MensajeEstado = mensajeEstado;
		this.lineas = lineas;
	}
	
	

    public int getCodigoEstado() {
        return CodigoEstado;
    }

    public void setCodigoEstado(int codigoEstado) {
        CodigoEstado = codigoEstado;
    }

    public String getMensajeEstado() {
        return MensajeEstado;
    }

    public void setMensajeEstado(String mensajeEstado) {
        MensajeEstado = mensajeEstado;
    }

    public JsonLineas[] getLineas() {
        return lineas;
    }

    public void setLineas(JsonLineas[] lineas) {
        this.lineas = lineas;
    }
	
	
	public PrincipalJson(int codigoEstado, String mensajeEstado,
			CallesJson[] calles) {
		super();
		CodigoEstado = codigoEstado;
		MensajeEstado = mensajeEstado;
		this.calles = calles;
	}

    public PrincipalJson(int codigoEstado, String mensajeEstado,
                         InterseccionJson[] interseccion) {
        super();
        CodigoEstado = codigoEstado;
        MensajeEstado = mensajeEstado;
        this.interseccion = interseccion;
    }

    public CallesJson[] getCalles() {
        return calles;
    }

    public void setCalles(CallesJson[] calles) {
        this.calles = calles;
    }

    public InterseccionJson[] getInterseccion() {
        return interseccion;
    }

    public void setInterseccion(InterseccionJson[] interseccion) {
        this.interseccion = interseccion;
    }
    public PrincipalJson(int codigoEstado, String mensajeEstado,
                         ParadaJson[] paradas) {
        super();
        CodigoEstado = codigoEstado;
        MensajeEstado = mensajeEstado;
        this.paradas = paradas;
    }

    /**
     * getParada and getParadas return the same array, and setParada and setParadas write the same
     * field, so either pair gives the same result.
     */
    public ParadaJson[] getParada() {
        return paradas;
    }

    public void setParada(ParadaJson[] paradas) {
        this.paradas= paradas;
    }

    public ParadaJson[] getParadas() {
        return paradas;
    }

    public void setParadas(ParadaJson[] paradas) {
        this.paradas= paradas;
    }
}
