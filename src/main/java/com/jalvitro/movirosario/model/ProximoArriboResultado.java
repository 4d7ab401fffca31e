/*
 * Holds the result for one line and flag: the next arrival and the one after it, each paired with
 * its own accessibility text. The single constructor sets all six fields, and the setters can
 * change any of them afterward.
 */
package com.jalvitro.movirosario.model;

public class ProximoArriboResultado {
	private String bandera;
	private String linea;
	private String arribo;
	private String adaptado;
	private String arriboSiguiente;
	private String adaptadoSiguiente;

	/**
	 * The order is line, flag, then the arrival and accessibility pair for the first bus, then the
	 * same pair for the following bus.
	 */
	public ProximoArriboResultado(String linea, String bandera,	String arribo, String adaptado, String arriboSiguiente, String adaptadoSiguiente) {
		super();
		this.linea = linea;
		this.bandera = bandera;
		this.arribo = arribo;
		this.adaptado = adaptado;
		this.arriboSiguiente=arriboSiguiente;
		this.adaptadoSiguiente=adaptadoSiguiente;
	}
	public String getLinea() {
		return linea;
	}
	public void setLinea(String linea) {
		this.linea = linea;
	}
	public String getBandera() {
		return bandera;
	}
	public void setBandera(String bandera) {
		this.bandera = bandera;
	}
	public String getArribo() {
		return arribo;
	}
	public void setArribo(String arribo) {
		this.arribo = arribo;
	}

    public String getAdaptado() {
        return adaptado;
    }

    /**
     * Writes the adaptado field even though the parameter is named esAdaptado.
     */
    public void setAdaptado(String esAdaptado) {
        this.adaptado = esAdaptado;
    }

	public String getArriboSiguiente() {
		return arriboSiguiente;
	}

	public void setArriboSiguiente(String arriboSiguiente) {
		this.arriboSiguiente = arriboSiguiente;
	}

	public String getAdaptadoSiguiente() {
		return adaptadoSiguiente;
	}

	public void setAdaptadoSiguiente(String adaptadoSiguiente) {
		this.adaptadoSiguiente = adaptadoSiguiente;
	}
}
