/*
 * Carries one stop entry. There are three constructors: the first takes three fields, the second
 * adds both street names, and the third adds both flag abbreviations too. Fields a constructor
 * does not take stay null. The code, identifier, description and street fields are
 * package-private, the two flag fields are private, and every field has a getter and a setter.
 */
package com.jalvitro.movirosario.model;

public class ParadaJson {


    int Codigo;
    String Identificador;
    String Descripcion;
    String CalleInterseccion;
    String CallePrincipal;
    private String AbreviaturaBandera;
    private String AbreviaturaAmpliadaBandera;

    public ParadaJson(int codigo, String identificador, String descripcion) {
        super();
        Codigo = codigo;
        Identificador = identificador;
        Descripcion = descripcion;

    }


    /**
     * The intersection street comes before the main street in the parameter list, the reverse of
     * how their getters are listed. A positional mix-up swaps the two names with no error.
     */
    public ParadaJson(int codigo, String identificador, String descripcion, String calleInterseccion, String callePrincipal, String abreviaturaBandera, String abreviaturaAmpliadaBandera)
    {
        Codigo = codigo;
        Identificador = identificador;
        Descripcion = descripcion;
        CalleInterseccion =  calleInterseccion;
        CallePrincipal =callePrincipal;
        AbreviaturaBandera = abreviaturaBandera;
        AbreviaturaAmpliadaBandera = abreviaturaAmpliadaBandera;

    }


    /**
     * Same street order as the seven-argument form. Both flag abbreviations stay null.
     */
    public ParadaJson(int codigo, String identificador, String descripcion, String calleInterseccion, String callePrincipal)
    {
        Codigo = codigo;
        Identificador = identificador;
        Descripcion = descripcion;
        CalleInterseccion =  calleInterseccion;
        CallePrincipal =callePrincipal;

    }

	public String getAbreviaturaBandera() {
		return AbreviaturaBandera;
	}

    public void setAbreviaturaBandera(String abreviaturaBandera) {
        AbreviaturaBandera = abreviaturaBandera;
    }

    public String getAbreviaturaAmpliadaBandera() {
        return AbreviaturaAmpliadaBandera;
    }

    public void setAbreviaturaAmpliadaBandera(String abreviaturaAmpliadaBandera) {
        AbreviaturaAmpliadaBandera = abreviaturaAmpliadaBandera;
    }

    public int getCodigo() {
        return Codigo;
    }

    public void setCodigo(int codigo) {
        Codigo = codigo;
    }

    public String getIdentificador() {
        return Identificador;
    }

    public void setIdentificador(String identificador) {
        Identificador = identificador;
    }

    public String getDescripcion() {
        return Descripcion;
    }

    public void setDescripcion(String descripcion) {
        Descripcion = descripcion;
    }

    public String getCallePrincipal() {
        return CallePrincipal;
    }

    public void setCallePrincipal(String callePrincipal) {
        CallePrincipal = callePrincipal;
    }

    public String getCalleInterseccion() {
        return CalleInterseccion;
    }

    public void setCalleInterseccion(String calleInterseccion) {
        CalleInterseccion = calleInterseccion;
    }
}
