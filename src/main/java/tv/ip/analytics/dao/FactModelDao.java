package tv.ip.analytics.dao;

// The fact models table (fact_model_entity): what is collected for each user.
public interface FactModelDao {

    /**
     * Delete the user's facts first, because FactDao finds them through these rows.
     */
    void deleteUserModels(String userId);
}
