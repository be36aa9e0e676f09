/*
 * Stand-in for WinRun4J's AbstractService (the Windows service host is not served by any registry
 * here). Only what FussService uses: the shutdown flag its loop reads, serviceMain, and a stop
 * request for the host.
 */
package org.boris.winrun4j;

public abstract class AbstractService {
	/** Passe a vrai quand l'hote demande l'arret du service. */
	protected volatile boolean shutdown = false;

	public abstract int serviceMain(String[] args) throws ServiceException;

	/** Demande d'arret envoyee par l'hote ; serviceMain la voit a son prochain tour de boucle. */
	public void demandeArret() {
		shutdown = true;
	}
}
