/*
 * Room row for the plats table, keyed by plat_id, with position setting the list order.
 */
package be.beltavia.kitchenflow.persistance

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.time.Duration
import java.time.Instant

/**
 * The unique index means two plats can never share a position.
 */
@Entity(
    tableName = "plats",
    indices = [Index(value = ["position"], unique = true)],
)
/**
 * Only id, position, nom and transitionService have no default; offset starts at zero.
 */
data class PlatEntity(
    @PrimaryKey @ColumnInfo(name = "plat_id") val id: String,
    val position: Int,
    val nom: String,
    val description: String? = null,
    @ColumnInfo(name = "transition_service") val transitionService: String,
    @ColumnInfo(name = "marge_service") val margeService: Duration? = null,
    val offset: Duration = Duration.ZERO,
    @ColumnInfo(name = "date_creation") val dateCreation: Instant? = null,
    @ColumnInfo(name = "date_modification") val dateModification: Instant? = null,
)
