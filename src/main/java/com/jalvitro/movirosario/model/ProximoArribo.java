/*
 * Describes one upcoming arrival, with every value kept as text, including the coordinates, so
 * they must be parsed before any numeric use. Three constructors cover different sets of data: a
 * short form with the line, flag, flag abbreviation, arrival text and accessibility; a position
 * form with bus and stop coordinates; and a full form with all of these plus interno. Fields a
 * constructor does not take stay null, and all of them can be changed later through the setters.
 */
package com.jalvitro.movirosario.model;

public class ProximoArribo
{
	
	private String bandera;
	private String linea;
	private String arribo;
	private String latitud;
	private String longitud;
	private String latParada;
	private String longParada;
    private String esAdaptado;
	private String abrevBandera;
	private String interno;


	/**
	 * The flag abbreviation comes before the full flag here. Swapping them stores each in the
	 * other's field without error. The coordinates and interno stay null.
	 */
	public ProximoArribo(String linea,
			String abrevBandera, String bandera, String arribo, String esAdaptado) {
		super();

		this.linea = linea;
		this.abrevBandera=abrevBandera;
		this.bandera = bandera;
		this.arribo = arribo;
		this.esAdaptado = esAdaptado;

	}

	/**
	 * Has no abbreviation, accessibility or interno, so those three fields stay null. Here the bus
	 * position comes before the stop position.
	 */
	public ProximoArribo(String linea, String bandera, String arribo, String latitud, String longitud,
			   String latParada, String longParada) {

		this.linea = linea;
		this.bandera = bandera;
		this.arribo = arribo;
		this.latitud = latitud;
		this.longitud = longitud;
		this.latParada = latParada;
		this.longParada = longParada;
	}

	/**
	 * The accessibility value sits between the arrival text and the coordinates, and interno comes
	 * last. Callers of the short form have to shift their arguments when switching to this one.
	 */
	public ProximoArribo(String linea, String abrevBandera,String bandera, String arribo,
 String esAdaptado, String latitud, String longitud, String latParada, String longParada, String interno) {
		this.linea = linea;
		this.bandera = bandera;
		this.abrevBandera=abrevBandera;
		this.arribo = arribo;
		this.esAdaptado = esAdaptado;
		this.latitud = latitud;
		this.longitud = longitud;
		this.latParada = latParada;
		this.longParada = longParada;
		this.interno=interno;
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

	public String getLatitud() {
		return latitud;
	}

	public void setLatitud(String latitud) {
		this.latitud = latitud;
	}

	public String getLongitud() {
		return longitud;
	}

	public void setLongitud(String longitud) {
		this.longitud = longitud;
	}


	public String getLatParada() {
		return latParada;
	}

	public void setLatParada(String latParada) {
		this.latParada = latParada;
	}

	public String getLongParada() {
		return longParada;
	}

	public void setLongParada(String longParada) {
		this.longParada = longParada;
	}

    public String getEsAdaptado() {
        return esAdaptado;
    }

    public void setEsAdaptado(String esAdaptado) {
        this.esAdaptado = esAdaptado;
    }
	public String getAbrevBandera() {
		return abrevBandera;
	}

	public void setAbrevBandera(String abrevBandera) {
		this.abrevBandera = abrevBandera;
	}

	public String getInterno() {
		return interno;
	}

	public void setInterno(String interno) {
		this.interno = interno;
	}


}
