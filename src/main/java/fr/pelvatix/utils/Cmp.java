/*
 * Fluent comparison, written as Cmp.test(a).is(">=").to(b): "===" and "!==" compare references,
 * the other operators rely on compareTo with null ordered below any value, and an unknown or
 * missing operator yields false.
 */
package fr.pelvatix.utils;

/**
 * Comparaison d'objets.
 */
public class Cmp {
	private Comparable gauche;
	/**
	 * Set by is and kept on the instance, so a later is call changes the operator for the next to.
	 */
	private String operateur;
	
	private Cmp(Comparable gauche) {
		this.gauche = gauche;
	}
	
	public static Cmp test(Comparable gauche) {
		return new Cmp(gauche);
	}
	
	public Cmp is(String operateur) {
		this.operateur = operateur;
		return this;
	}
	
	public boolean to(Comparable droite) {
		if ("===".equals(operateur)) {
			return gauche == droite;
		} else if ("!==".equals(operateur)) {
			return gauche != droite;			
		} else {
			int compareTo;
			if (gauche == null && droite == null) {
				compareTo = 0;
			} else if (gauche == null && droite != null) {
				// For example, test(null).is("<").to(5) gives -1 here and returns true.
				compareTo = -1;
			} else if (gauche != null && droite == null) {
				compareTo = 1;
			} else {
				compareTo = gauche.compareTo(droite);
			}
			
			boolean resultat = false;
			
			if ("==".equals(operateur)) {
				resultat = (compareTo == 0);
			} else if ("!=".equals(operateur)) {
				resultat = (compareTo != 0);
			} else if (">=".equals(operateur)) {
				resultat = (compareTo >= 0);
			} else if ("<=".equals(operateur)) {
				resultat = (compareTo <= 0);
			} else if (">".equals(operateur)) {
				resultat = (compareTo > 0);
			} else if ("<".equals(operateur)) {
				resultat = (compareTo < 0);
			}
			// Stays false for any operator not listed above, including null when is was never
			// called.
			return resultat;
		}
	}
}
