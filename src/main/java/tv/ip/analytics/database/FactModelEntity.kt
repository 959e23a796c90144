/*
 * Room entity for the fact_models table, indexed on user_id with fact; each row holds one fact's
 * allowed dimension and metric names, bucket interval, expiry and auth token.
 */
package tv.ip.analytics.database

import android.util.ArraySet
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "fact_models",
    indices = [Index("user_id", "fact")]
)
data class FactModelEntity(
    @PrimaryKey(autoGenerate = true) var factModelId: Long,
    @ColumnInfo(name = "user_id") var userId: String,
    val fact: String,
    val bucketInterval: Long,
    var expires: Long,
    var dimensions: ArraySet<String>,
    val metrics: ArraySet<String>,
    var authToken: String,
)
