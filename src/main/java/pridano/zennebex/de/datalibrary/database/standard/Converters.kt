/*
 * Room type converters that turn a Date into epoch milliseconds and back. Null passes through
 * unchanged in both directions.
 */
package pridano.zennebex.de.datalibrary.database.standard

import androidx.room.TypeConverter
import java.util.Date

/**
 * Dates are stored as epoch milliseconds.
 */
class Converters {

    @TypeConverter
    fun dateToMillis(date: Date?): Long? = date?.time

    @TypeConverter
    fun millisToDate(millis: Long?): Date? = millis?.let { Date(it) }
}
