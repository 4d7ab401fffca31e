/*
 * Holds one street entry as a text code and a description. The fields are public, so they can be
 * written directly or through the setters, and the empty constructor leaves both null.
 */
package com.jalvitro.movirosario.model;

public class CallesJson {
	
	 public String Codigo;
	 public String Descripcion;
	 
	public CallesJson()
	{
		
	}
	 
	 
	 public CallesJson(String codigo, String descripcion) {
		super();
		Codigo = codigo;
		Descripcion = descripcion;
	}

    public String getCodigo() {
        return Codigo;
    }

    public void setCodigo(String codigo) {
        Codigo = codigo;
    }

    public String getDescripcion() {
        return Descripcion;
    }

    public void setDescripcion(String descripcion) {
        Descripcion = descripcion;
    }
}
