package com.jalvitro.movirosario.fragments;

/**
 * University franchise: the same data check as FranquiciasDatos, for the "tipoFranquicia" argument that
 * Franquicias sets ("8"); the city's service answers it with the students' codes.
 */
public class FranquiciasDatosUniv extends FranquiciasDatos {
}
