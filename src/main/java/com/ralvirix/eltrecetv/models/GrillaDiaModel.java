/*
 * Serializable schedule day holding inicio, fin, titulo, dia and its list of GrillaDiaEventoModel
 * entries.
 */
package com.ralvirix.eltrecetv.models;

import java.io.Serializable;
import java.util.List;

public class GrillaDiaModel implements Serializable {
        public int inicio;
        public String titulo;
        public int fin;
        public int dia;
        public  List<GrillaDiaEventoModel> Eventos;
}
