/*
 * Models one stop with several constructors, and each fills a different subset of fields, leaving
 * the rest null or 0. Display and ordering both rest on the identifier. toString returns it and
 * compareTo compares it as text, so sorting a list of Parada orders the stops by identifier string
 * rather than by code.
 */
package com.jalvitro.movirosario.model;

public class Parada implements Comparable<Parada>  {
	
	
	private int _codigo;	
	private String _identificador;
	private String _descripcion;
	private String abreviaturaBandera;
	private String abreviaturaAmpliadaBandera;
	private String _interseccionCalle;
	private String _nombreCalle;
	private String _fechaUltimaGeneracion;
	private int _codigoLinea;
	private String lineaBanderaYbanAmpliada;
	
	/**
	 * This signature takes the description before the identifier, while every other constructor
	 * takes the identifier before the description. Swapping them silently stores the values in the
	 * wrong fields. The flag abbreviation fields and the combined line-flag text stay null here.
	 */
	public Parada (int codigo, String descripcion, String identificador, String nombreCalle, String interseccionCalle, String fechaUltimaGeneracion, int codigoLinea){
		_codigo = codigo;
		_identificador = identificador;
		_descripcion = descripcion;
		_interseccionCalle= interseccionCalle;
		_nombreCalle = nombreCalle;
		_fechaUltimaGeneracion = fechaUltimaGeneracion;
		_codigoLinea = codigoLinea;
	}
	
	/**
	 * Sets only the code, identifier and description. The street, intersection, flag and date
	 * fields stay null, and _codigoLinea stays 0.
	 */
	public Parada (int codigo, String identificador, String descripcion){
		_codigo = codigo;
		_identificador = identificador;
		_descripcion = descripcion;
	}
	
	public Parada (int codigo, String identificador, String descripcion, String abreviaturaBandera, String AbreviaturaAmpliadaBandera){
		_codigo = codigo;
		_identificador = identificador;
		_descripcion = descripcion;
		this.abreviaturaBandera = abreviaturaBandera;
		this.abreviaturaAmpliadaBandera = AbreviaturaAmpliadaBandera;

	}
	/**
	 * Adds the street name and the combined line-flag text to the flag constructor. The
	 * intersection, the date and _codigoLinea are still left unset.
	 */
	public Parada (int codigo, String identificador, String descripcion, String abreviaturaBandera, String AbreviaturaAmpliadaBandera, String nombreCalle, String banderaYbanderaAmpliada){
		_codigo = codigo;
		_identificador = identificador;
		_descripcion = descripcion;
		this.abreviaturaBandera = abreviaturaBandera;
		this.abreviaturaAmpliadaBandera = AbreviaturaAmpliadaBandera;
		_nombreCalle = nombreCalle;
		this.lineaBanderaYbanAmpliada = banderaYbanderaAmpliada;
	}


    public int get_codigoLinea() {
		return _codigoLinea;
	}


	public void set_codigoLinea(int _codigoLinea) {
		this._codigoLinea = _codigoLinea;
	}


	@Override
    public String toString() {
        return _identificador;
    }

	public int get_codigo() {
		return _codigo;
	}


	public void set_codigo(int _codigo) {
		this._codigo = _codigo;
	}


	public String get_identificador() {
		return _identificador;
	}


	public void set_identificador(String _identificador) {
		this._identificador = _identificador;
	}


	public String get_descripcion() {
		return _descripcion;
	}


	public void set_descripcion(String _descripcion) {
		this._descripcion = _descripcion;
	}


	public String get_nombreCalle() {
		return _nombreCalle;
	}


	public void set_nombreCalle(String _nombreCalle) {
		this._nombreCalle = _nombreCalle;
	}


	public String get_interseccionCalle() {
		return _interseccionCalle;
	}


	public void set_interseccionCalle(String _interseccionCalle) {
		this._interseccionCalle = _interseccionCalle;
	}


	public String get_fechaUltimaGeneracion() {
		return _fechaUltimaGeneracion;
	}


	public void set_fechaUltimaGeneracion(String _fechaUltimaGeneracion) {
		this._fechaUltimaGeneracion = _fechaUltimaGeneracion;
	}
	
	
	public String getAbreviaturaBandera() {
		return abreviaturaBandera;
	}

	public void setAbreviaturaBandera(String abreviaturaBandera) {
		this.abreviaturaBandera = abreviaturaBandera;
	}

	public String getAbreviaturaAmpliadaBandera() {
		return abreviaturaAmpliadaBandera;
	}

	public void setAbreviaturaAmpliadaBandera(String abreviaturaAmpliadaBandera) {
		this.abreviaturaAmpliadaBandera = abreviaturaAmpliadaBandera;
	}


	public String getLineaBanderaYbanampliada()
	{
		return  lineaBanderaYbanAmpliada;
	}

    public void setLineaBanderaYbanampliada(String banderaBanAmpliada){
        lineaBanderaYbanAmpliada = banderaBanAmpliada;
    }


	@Override
	public int compareTo(Parada parada) {
		  // String.valueOf turns a null identifier into the text "null", so a stop without an
		  // identifier compares as that word instead of throwing. The comparison is lexicographic,
		  // so "10" sorts before "9". A null argument still throws when parada.get_identificador()
		  // is called.
		  return new String(String.valueOf(get_identificador()))
          .compareTo(new String(String.valueOf(parada.get_identificador())));		
	}
	
	 
}
