/*
 * Wraps a call to alertaGPSInactivo on the ComoLlegoOrigen instance given at construction, so the
 * call can be handed to anything that runs a Runnable.
 */
package com.jalvitro.movirosario.fragments;

class ComoLlegoOrigenRunnable implements Runnable{

	final ComoLlegoOrigen origen;

    ComoLlegoOrigenRunnable(ComoLlegoOrigen O){origen = O;}

	@Override
	public void run() {
		origen.alertaGPSInactivo();
	}

}
