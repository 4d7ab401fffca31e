/*
 * Carries one line entry as four public text fields, which can also be reached through the getters
 * and setters.
 */
package com.jalvitro.movirosario.model;

public class JsonLineas {
	public String Descripcion;
	public String CodigoEntidad;
	public String CodigoEmpresa;
	
	public String CodigoLineaParada;
	
	/**
	 * The parameters do not follow the field declaration order. The line-stop code comes first,
	 * then the description, the entity code and the company code, so positional callers must match
	 * this order.
	 */
	public JsonLineas(  String codigoLineaParada, String descripcion,
			String codigoEntidad, String codigoEmpresa) {
		super();

		CodigoLineaParada = codigoLineaParada;
		Descripcion = descripcion;
		CodigoEntidad = codigoEntidad;
		CodigoEmpresa = codigoEmpresa;
	}
	
	public String getDescripcion() {
		return Descripcion;
	}
	public void setDescripcion(String descripcion) {
		Descripcion = descripcion;
	}
	public String getCodigoEntidad() {
		return CodigoEntidad;
	}
	public void setCodigoEntidad(String codigoEntidad) {
		CodigoEntidad = codigoEntidad;
	}
	public String getCodigoEmpresa() {
		return CodigoEmpresa;
	}
	public void setCodigoEmpresa(String codigoEmpresa) {
		CodigoEmpresa = codigoEmpresa;
	}
	

	public String getCodigoLineaParada() {
		return CodigoLineaParada;
	}
	
	public void setCodigoLineaParada(String codigoLineaParada) {
		CodigoLineaParada = codigoLineaParada;
	}
	
	
}
