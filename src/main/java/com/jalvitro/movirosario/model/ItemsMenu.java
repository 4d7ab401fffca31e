package com.jalvitro.movirosario.model;

/**
 * An item of the navigation menu: its title and its icon.
 */
public class ItemsMenu {
	/**
	 * Set only by the constructor, since there are no setters.
	 */
	private String titulo;
	private int icono;

	public ItemsMenu(String titulo, int icono) {
		this.titulo = titulo;
		this.icono = icono;
	}
	public String getTitulo() {
		return titulo;
	}
	public int getIcono() {
		return icono;
	}
}
