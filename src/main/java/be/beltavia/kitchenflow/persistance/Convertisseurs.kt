package be.beltavia.kitchenflow.persistance

import androidx.room.TypeConverter
import java.time.Duration
import java.time.Instant

/** Convertisseurs Room (temps en millisecondes et en ISO-8601, pour un stockage simple et lisible). */
class Convertisseurs {

    /**
     * toMillis truncates, so 1.5 ms is stored as 1 and read back as 1 ms.
     */
    @TypeConverter fun dureeVersMillis(duree: Duration?): Long? = duree?.toMillis()
    @TypeConverter fun millisVersDuree(millis: Long?): Duration? = millis?.let { Duration.ofMillis(it) }

    @TypeConverter fun instantVersIso(instant: Instant?): String? = instant?.toString()
    /**
     * A malformed string throws DateTimeParseException.
     */
    @TypeConverter fun isoVersInstant(iso: String?): Instant? = iso?.let { Instant.parse(it) }
}
