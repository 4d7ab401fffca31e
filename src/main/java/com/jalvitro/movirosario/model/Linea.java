/*
 * Represents a transit line by its integer code, description, last-generation date kept as text,
 * and entity number. The plain accessors read and write these fields.
 */
package com.jalvitro.movirosario.model;

public class Linea {
	
	private int _codigo;
	private String _descripcion;
	private String _fechaUltimaGeneracion;
	private int _entidad;
	
	/**
	 * Any view that shows objects through toString displays the description, or the text "null" if
	 * it was never set.
	 */
	@Override
    public String toString() {
      return _descripcion;
    }
	
	public Linea(int codigo, String descripcion, String fechaUltimaGeneracion, int entidad){
		_codigo=codigo;
		_descripcion = descripcion;
		_fechaUltimaGeneracion= fechaUltimaGeneracion;
		_entidad = entidad;	
	}
	
	/**
	 * _entidad stays 0 with this constructor.
	 */
	public Linea(int codigo, String descripcion, String fechaUltimaGeneracion){
		_codigo=codigo;
		_descripcion = descripcion;
		_fechaUltimaGeneracion= fechaUltimaGeneracion;		
	}
	
	/**
	 * All fields keep their defaults, 0 or null, until the setters run.
	 */
	public Linea(){		
		
	}
	public int get_codigo() {
		return _codigo;
	}

	public void set_codigo(int _codigo) {
		this._codigo = _codigo;
	}

	public String get_descripcion() {
		return _descripcion;
	}

	public void set_descripcion(String _descripcion) {
		this._descripcion = _descripcion;
	}

	public String get_fechaUltimaGeneracion() {
		return _fechaUltimaGeneracion;
	}

	public void set_fechaUltimaGeneracion(String _fechaUltimaGeneracion) {
		this._fechaUltimaGeneracion = _fechaUltimaGeneracion;
	}

	public int get_entidad() {
		return _entidad;
	}

	public void set_entidad(int _entidad) {
		this._entidad = _entidad;
	}
	
	
}
