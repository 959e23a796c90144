/*
 * Keeps one fact model's current dimension values and turns metric updates into increments on the
 * fact DAO, run on the given coroutine scope. updateMetric stamps the time dimensions through
 * setBucketTime and then calls incrementMetric. incrementMetric snapshots the dimensions and
 * launches the DAO write with a bucket end time. The duration metric gets its value from time
 * elapsed since lastUpdate, advancing in collectInterval steps. Metrics and dimensions the model
 * does not list are ignored.
 */
package tv.ip.analytics.model

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TreeMap
import tv.ip.analytics.Clock
import tv.ip.analytics.database.FactDatabase
import tv.ip.analytics.database.FactModelEntity
import tv.ip.analytics.logging.log

class Fact(
    internal val model: FactModelEntity,
    private val database: FactDatabase,
    private val scope: CoroutineScope,
    collectInterval: Long,
    lastUpdate: Long,
) {

    /**
     * Step by which updateMetric advances lastUpdate for the duration metric.
     */
    internal var collectInterval: Long = collectInterval
    set(value) {
        log.i { "setCollectInterval: $field to $value" }
        field = value
    }

    /**
     * Time up to which duration has been counted; 0 makes the next duration update restart from
     * the current time.
     */
    private var lastUpdate: Long = lastUpdate

    /**
     * The fact entry is seeded in init; every other entry comes only through setDimension.
     */
    private val dimensions = TreeMap<String, String>()

    init {
        log.i { "init: ${model.fact}, lastUpdate: $lastUpdate, collectInterval: $collectInterval" }
        dimensions["fact"] = model.fact
    }

    fun incrementMetric(metric: String, value: Any) {
        if (!model.metrics.contains(metric)) {
            return
        }
        // A value that is not a Number throws here instead of being skipped.
        val m: Double = (value as Number).toDouble()
        // Copied before launching, so setDimension calls made after this point do not change the
        // dimensions this write uses.
        val d = TreeMap(dimensions)
        log.i { "incrementMetric $metric + $m : $d" }
        scope.launch {
            database.getFactDao().apply {
                // Rounds up to the end of the current bucket when buckets are used
                val bucketTime = if (model.bucketInterval > 0) {
                    val bucketTime = Clock.now()
                    // With bucketInterval 300 and now 1000, this gives 1000 - 100 + 300 = 1200.
                    bucketTime - bucketTime % model.bucketInterval + model.bucketInterval
                } else
                    Clock.now()
                incrementMetric(
                    model.factModelId,
                    d,
                    metric,
                    m,
                    bucketTime
                )
            }
        }
    }

    fun setBucketTime(time: Long) {
        if (model.dimensions.contains("bucket_time")) {
            // The time is treated as seconds, since it is multiplied by 1000 for Calendar; this
            // floors it to the bucket start.
            val bucketTime = time - time % model.bucketInterval
            val cal = Calendar.getInstance().apply {
                // Subtracting the local offset makes the local-zone formatter print the UTC clock
                // reading.
                timeInMillis = bucketTime * 1000 - timeZone.getOffset(bucketTime * 1000)
            }
            val bucketTimeStr = SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss",
                Locale.ENGLISH
            ).format(cal.time)
            log.i { "setBucketTime $bucketTimeStr" }
            setDimension("bucket_time", bucketTimeStr)
        }
        if (model.dimensions.contains("time")) {
            setDimension("time", time.toString())
        }
    }

    internal fun getDimension(name: String): String? {
        return dimensions[name]
    }

    internal fun setDimension(name: String, value: String) {
        log.i { "setDimension:${model.fact}: $name = $value" }
        // Names missing from the model's dimensions are logged but not stored.
        if (model.dimensions.contains(name)) {
            dimensions[name] = value
        }
    }

    internal fun updateMetric(metric: String, value: Any = 0.0) {
        if (!model.metrics.contains(metric)) {
            return
        }
        if (metric == "duration") {
            if (model.metrics.contains("duration")) {
                val ts = Clock.now()
                var newLastUpdate = lastUpdate + collectInterval
                if (ts >= newLastUpdate) {
                    // After the first update or a long gap, start counting from now
                    if (lastUpdate == 0L || ts > lastUpdate + 2 * collectInterval) {
                        lastUpdate = ts
                        newLastUpdate = ts
                    }
                    // With collectInterval 10 and lastUpdate 100, ts 115 gives diff 10 and
                    // lastUpdate 110; ts 125 is past 120, so counting restarts at 125 with diff 0.
                    var diff = (newLastUpdate - lastUpdate).toDouble()
                    if (diff > 60) {
                        diff = 60.0
                    }
                    setBucketTime(newLastUpdate)
                    log.i {
                        "update: ${model.fact}, diff: $diff, ts=$ts, \n" +
                                "                        lastUpdate=$lastUpdate,newLastUpdate=$newLastUpdate, \n" +
                                "                        bucketTime=${getDimension("bucket_time")}"
                    }
                    lastUpdate = newLastUpdate
                    incrementMetric(metric, diff)
                }
            }
        } else {
            setBucketTime(Clock.now())
            incrementMetric(metric, value)
        }
    }

}
