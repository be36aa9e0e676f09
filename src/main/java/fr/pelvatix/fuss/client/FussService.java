/*
 * Runs as a winrun4j Windows service. It reads one or two "H:MM" times from its arguments and
 * schedules a daily RunClient at the first time and, if given, a daily RunClient(true) at the
 * second. It then waits in a polling loop until the service is stopped or RunClient.restartFuss
 * becomes true. It returns 0, or 1 when the first time is missing or either time is invalid.
 */
package fr.pelvatix.fuss.client;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.boris.winrun4j.AbstractService;
import org.boris.winrun4j.EventLog;
import org.boris.winrun4j.ServiceException;

public class FussService extends AbstractService {
    private static Log log = LogFactory.getLog(FussService.class);
    public int serviceMain(String[] args) throws ServiceException {
        int codeRetour = 0;
        int count = 0;
        EventLog.report("FussClient 1.2.9 \"Restarter\" demarrage service...", 
                EventLog.INFORMATION, ""); //$NON-NLS-1$
        try {
            if (args==null || args.length==0) {
                throw new IllegalArgumentException("Pas d'heure d'exécution définie dans service.ini !"); //$NON-NLS-1$
            }
            // timer
            Date dateDebut = premiereExecution(args[0]);
            if (dateDebut==null) {
                throw new IllegalArgumentException("Heure d'exécution incorrecte :" + args[0]);
            }
            // Daemon timers do not keep the JVM running after serviceMain returns.
            Timer timer = new Timer(true);
            // une execution par jour
            timer.scheduleAtFixedRate(new RunClient(), dateDebut, 86400000L);
            if (args.length>1) {
                dateDebut = premiereExecution(args[1]);
                if (dateDebut==null) {
                    throw new IllegalArgumentException("Heure de téléchargement incorrecte :" + args[1]);
                }
                Timer timer2 = new Timer(true);
                timer2.scheduleAtFixedRate(new RunClient(true), dateDebut, 86400000L);
            }
        
            // Sleeps 5 s per pass; 720 passes are 3600 s, so the echo event is logged about once
            // an hour.
            while (!shutdown && !RunClient.restartFuss) {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    // osef d'autant qu'on ne l'utilise pas
                }
                count++;
                if (count%720==0) {
                    EventLog.report("FussClient echo test", EventLog.INFORMATION, "Coin!");
                }
            }
        } catch (IllegalArgumentException e) {
            log.error("Erreur de préparation du service", e);
            codeRetour = 1;
        }
        return codeRetour;
    }

    /**
     * Returns the next time the given hour and minute occur: today if still ahead, otherwise
     * tomorrow; "7:30" at 09:00 gives 07:30 tomorrow. Text that does not match, or values like
     * "24:00" or "7:60", give null. Seconds and milliseconds keep their current values.
     */
    private Date premiereExecution(String heureDeb) {
        Date retour = null;
        Pattern motifHeure = Pattern.compile("([0-9]{1,2}):([0-9]{1,2})");
        Matcher match = motifHeure.matcher(heureDeb);
        if (match.matches()) {
            String h = match.group(1);
            String m = match.group(2);
            try {
                int heure = Integer.parseInt(h, 10);
                int min = Integer.parseInt(m, 10);
                if (heure>=0 && heure<24 && min>=0 && min<60) {
                    Calendar cal = GregorianCalendar.getInstance();
                    cal.set(Calendar.HOUR_OF_DAY, heure);
                    cal.set(Calendar.MINUTE, min);
                    if (cal.getTime().before(new Date())) {
                        cal.add(Calendar.DATE, 1);
                    }
                    retour = cal.getTime();
                }
            } catch (Exception e) {
            }            
        }
        return retour;
    }

}
