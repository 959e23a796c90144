package tv.ip.analytics.dao;

import java.util.Map;

// The facts table (fact_entity): one value per metric and set of dimensions of a fact model.
public interface FactDao {

    // adds value to the metric of these dimensions, creating the row (next seq of the model) when it is new
    void incrementMetric(long modelId, Map<String, String> dimensions, String metric, double value, long finishAt);

    // the facts of every model of this user
    void deleteUserFacts(String userId);
}
