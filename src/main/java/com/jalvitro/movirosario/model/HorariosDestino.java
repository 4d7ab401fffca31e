/*
 * Mutable holder for two text values, idpto and desc, with only the default constructor.
 */
package com.jalvitro.movirosario.model;

public class HorariosDestino {
	private String idpto;
    private String desc;
	public String getIdpto() {
		return idpto;
	}
	public void setIdpto(String idpto) {
		this.idpto = idpto;
	};	
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	
}
