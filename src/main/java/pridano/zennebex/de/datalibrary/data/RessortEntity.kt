package pridano.zennebex.de.datalibrary.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A ressort (news section) in the user's order; [active] marks the ones the user picked.
 */
@Entity(tableName = "ressort_entity")
class RessortEntity(
    @PrimaryKey val ressortId: String,
    var label: String,
    var active: Boolean
)
