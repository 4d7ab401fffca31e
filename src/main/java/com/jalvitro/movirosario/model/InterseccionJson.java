/*
 * Pairs an integer code with a description for one intersection entry. Unlike CallesJson, the code
 * is an int and there is no no-argument constructor.
 */
package com.jalvitro.movirosario.model;

public class InterseccionJson {

	 int Codigo;
	 String Descripcion;
	 
	 public InterseccionJson(int codigo, String descripcion) {
		super();
		Codigo = codigo;
		Descripcion = descripcion;
	}

    public int getCodigo() {
        return Codigo;
    }

    public void setCodigo(int codigo) {
        Codigo = codigo;
    }

    public String getDescripcion() {
        return Descripcion;
    }

    public void setDescripcion(String descripcion) {
        Descripcion = descripcion;
    }
}
